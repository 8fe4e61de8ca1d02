// Stand-in for the ERP framework's file helpers (the host program is not served here).
package dravedor.erp.framework.util;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

public final class FileUtils {

    private FileUtils() {
    }

    public static Document readFileToDocument(File file) {
        try {
            return new SAXReader().read(file);
        } catch (DocumentException e) {
            throw new IllegalArgumentException("Cannot read XML file " + file.getAbsolutePath(), e);
        }
    }
}
