/*
 * Defines a before/after hook pair taking a Database, plus a setter for name-to-version source
 * data.
 */
package info.dravedor.got.merge;

import info.dravedor.got.database.Database;

import java.util.Map;

public interface MergeData {

    void before(Database sqlDatabase);

    void after(Database sqlDatabase);

    void setSourceVersion(Map<String, String> versionMap);
}
