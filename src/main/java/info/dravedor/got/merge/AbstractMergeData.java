/*
 * Provides the shared base for merge steps. Name-to-version maps passed to setSourceVersion
 * accumulate in one map, which is read back by name. A static comparator for dotted version
 * strings lets subclasses act on the version a source came from.
 */
package info.dravedor.got.merge;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractMergeData implements MergeData {
    /**
     * Repeated setSourceVersion calls merge into this map. A later value for the same name
     * replaces the earlier one, and entries are never removed.
     */
    private Map<String, String> sourceVersions = new HashMap<>();

    @Override
    public final void setSourceVersion(Map<String, String> versionMap) {
        if (versionMap == null)
            return;
        this.sourceVersions.putAll(versionMap);
    }

    public final String getSourceVersion(String name) {
        // Returns null for a name that was never supplied.
        return this.sourceVersions.get(name);
    }

    /**
     * Returns -1, 0 or 1. A blank version ranks below any non-blank one, and two blanks are equal
     * before any format check runs.
     */
    protected static int versionCompare(String version1, String version2) {
        if (StringUtils.isBlank(version1) && StringUtils.isBlank(version2))
            return 0;
        if (StringUtils.isBlank(version1) && StringUtils.isNotBlank(version2))
            return -1;
        if (StringUtils.isNotBlank(version1) && StringUtils.isBlank(version2))
            return +1;

        if (version1.trim().equalsIgnoreCase(version2.trim()))
            return 0;

        String versionRegex = "^(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)(\\.Beta\\d+)?$";
        if (!version1.trim().matches(versionRegex))
            throw new IllegalArgumentException(String.format("版本号格式错误：%s", version1));

        if (!version2.trim().matches(versionRegex))
            throw new IllegalArgumentException(String.format("版本号格式错误：%s", version2));

        String[] v1Segments = version1.trim().split("\\.");
        String[] v2Segments = version2.trim().split("\\.");

        // Major, minor and patch are compared numerically, so 1.2.10 against 1.2.9 gives 1 at the
        // third segment.
        for (int i = 0; i < 3; i++) {
            if (Integer.parseInt(v1Segments[i]) - Integer.parseInt(v2Segments[i]) != 0)
                return Integer.parseInt(v1Segments[i]) - Integer.parseInt(v2Segments[i]) > 0 ? 1 : -1;
        }
        // a version without a Beta suffix ranks above any of its Beta builds
        if (v1Segments.length != v2Segments.length) // ^(0|[1-9]\d*)\.(0|[1-9]\d*)\.(0|[1-9]\d*)(\.Beta\d+)?$
            return v1Segments.length - v2Segments.length > 0 ? -1 : 1;
        // compare the numbers after the "Beta" prefix
        return Integer.valueOf(v1Segments[3].substring(4)).compareTo(Integer.valueOf(v2Segments[3].substring(4)));
    }
}
