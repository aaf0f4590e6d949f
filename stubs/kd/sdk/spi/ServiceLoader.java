package kd.sdk.spi;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's kd.sdk.spi.ServiceLoader: it hands on to java.util.ServiceLoader,
 * so a META-INF/services entry on the classpath registers an implementation.
 */
public class ServiceLoader {
    public static <T> List<T> load(Class<T> service) {
        List<T> services = new ArrayList<>();
        java.util.ServiceLoader.load(service).forEach(services::add);
        return services;
    }
}
