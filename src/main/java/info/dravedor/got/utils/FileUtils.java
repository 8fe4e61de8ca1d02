/*
 * Extends the commons-io FileUtils with a dom4j XML reader that wraps parse failures in an
 * unchecked exception naming the file's absolute path.
 */
package info.dravedor.got.utils;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * commons-io的FileUtils，加上读取XML文档
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

	public static Document readFileToDocument(File file) {
		try {
			return new SAXReader().read(file);
		} catch (DocumentException e) {
			throw new RuntimeException(String.format("读取XML文件失败：%s", file.getAbsolutePath()), e);
		}
	}
}
