/*
 * Looks up a dictionary element's Property children by their name attribute, taking the first
 * match, and reads that Property's trimmed text or one of its attributes.
 */
package info.dravedor.got.utils;

import org.dom4j.Element;

/**
 * 读取数据字典实体的Property子节点：&lt;Property name="..."&gt;value&lt;/Property&gt;
 */
public final class GOTPropertyUtils {

	private GOTPropertyUtils() {
	}

	public static Element getProperty(Element element, String name) {
		for (Object child : element.elements("Property")) {
			Element property = (Element) child;
			if (name.equals(property.attributeValue("name"))) {
				return property;
			}
		}
		// Null when no Property matches; both readers pass this on as a null value instead of
		// throwing.
		return null;
	}

	public static String getPropertyValue(Element element, String name) {
		Element property = getProperty(element, name);
		return property == null ? null : property.getTextTrim();
	}

	public static String getPropertyAttributeValue(Element element, String name, String attributeName) {
		Element property = getProperty(element, name);
		return property == null ? null : property.attributeValue(attributeName);
	}
}
