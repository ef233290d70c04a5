package com.qualara.ae.security;

/**
 * A user of a consumer.
 */
public class User {

  private final String name;

  private final Consumer consumer;

  /**
   * @param name
   *          The name of the user.
   * @param consumer
   *          The consumer that the user belongs to.
   */
  public User(String name, Consumer consumer) {
    this.name = name;
    this.consumer = consumer;
  }

  /**
   * @return The name of the user.
   */
  public String getName() {
    return name;
  }

  /**
   * @return The consumer that the user belongs to.
   */
  public Consumer getConsumer() {
    return consumer;
  }

  @Override
  public String toString() {
    return name;
  }
}
