// Stand-in for the ERP framework's object container (the host program is not served here):
// one instance per class, made with its no-argument constructor.
package dravedor.erp.framework.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ObjectContainer {

    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    private ObjectContainer() {
    }

    public static Object getInstance(Class<?> type) {
        return INSTANCES.computeIfAbsent(type, t -> {
            try {
                return t.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + t.getName(), e);
            }
        });
    }
}
