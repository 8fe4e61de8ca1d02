// Stand-in for the ERP framework's environment (the host program is not served here): the web
// container's root folder comes from the system property dravedor.container.dir.
package dravedor.erp.framework.core;

public class DravedorEnvironment {

    public static final String CONTAINER_DIR_PROPERTY = "dravedor.container.dir";

    public String getContainerDir() {
        return System.getProperty(CONTAINER_DIR_PROPERTY, ".");
    }
}
