package com.qualara.utilities.config;

/**
 * The settings of the application, read from the Java system properties.
 */
public final class Config {

  private Config() {
  }

  /**
   * @return The value of the setting, or null when it is not set.
   */
  public static String getString(String key) {
    return System.getProperty(key);
  }
}
