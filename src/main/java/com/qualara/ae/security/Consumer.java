package com.qualara.ae.security;

/**
 * A consumer (tenant) whose projects are kept in a folder of its own under the
 * root.
 */
public class Consumer {

  private final String name;

  /**
   * @param name
   *          The name of the consumer, also its folder name.
   */
  public Consumer(String name) {
    this.name = name;
  }

  /**
   * @return The name of the consumer.
   */
  public String getName() {
    return name;
  }
}
