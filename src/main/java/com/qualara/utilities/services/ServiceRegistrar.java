package com.qualara.utilities.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of the services of the application, one for each type.
 */
public final class ServiceRegistrar {

  private static final ServiceRegistrar INSTANCE = new ServiceRegistrar();

  private final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

  private ServiceRegistrar() {
  }

  /**
   * @return The registrar.
   */
  public static ServiceRegistrar get() {
    return INSTANCE;
  }

  /**
   * Register the service for the given type, replacing any earlier one.
   */
  public <T> void registerService(Class<T> type, T service) {
    services.put(type, service);
  }

  /**
   * @return The service registered for the given type, or null.
   */
  public <T> T getService(Class<T> type) {
    return type.cast(services.get(type));
  }
}
