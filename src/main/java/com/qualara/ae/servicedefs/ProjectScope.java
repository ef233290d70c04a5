package com.qualara.ae.servicedefs;

/**
 * The project that the current thread works on.
 */
public class ProjectScope {

  private static final ThreadLocal<ProjectScope> SCOPE = ThreadLocal
      .withInitial(ProjectScope::new);

  private Object value;

  /**
   * @return The scope of the current thread.
   */
  public static ProjectScope get() {
    return SCOPE.get();
  }

  /**
   * @return The project of this scope, or null when none is set.
   */
  public Object getValue() {
    return value;
  }

  /**
   * Set the project of this scope; null clears it.
   */
  public void setValue(Object value) {
    this.value = value;
  }
}
