// Stand-in for the ERP framework's configuration factory (the host program is not served here).
// It parses a file of the form
//   <configuration><section name="..."><property name="...">value</property></section></configuration>
package dravedor.erp.framework.configuration;

import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class ConfigurationFactory {

    @SuppressWarnings("unchecked")
    public Configuration buildConfiguration(File file) {
        Map<String, ConfigurationSection> sections = new HashMap<>();
        for (Element section : (List<Element>) FileUtils.readFileToDocument(file).getRootElement().elements("section")) {
            Map<String, String> properties = new HashMap<>();
            for (Element property : (List<Element>) section.elements("property")) {
                properties.put(property.attributeValue("name"), property.getTextTrim());
            }
            sections.put(section.attributeValue("name"), new ConfigurationSection(properties));
        }
        return new Configuration(sections);
    }
}
