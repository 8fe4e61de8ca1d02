// Stand-in for the ERP framework's configuration (the host program is not served here).
package dravedor.erp.framework.configuration;

import java.util.Map;

public class Configuration {

    private final Map<String, ConfigurationSection> sections;

    Configuration(Map<String, ConfigurationSection> sections) {
        this.sections = sections;
    }

    /** Null when the file has no section of that name. */
    public ConfigurationSection getSection(String name) {
        return sections.get(name);
    }
}
