// Stand-in for the ERP framework's configuration section (the host program is not served here).
package dravedor.erp.framework.configuration;

import java.util.Map;

public class ConfigurationSection {

    private final Map<String, String> properties;

    ConfigurationSection(Map<String, String> properties) {
        this.properties = properties;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }
}
