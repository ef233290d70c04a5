package com.qualara.ae.projectversioning.exception;

import com.qualara.ae.codes.ApplicationCode;
import com.qualara.utilities.i18n.LocMsg;

/**
 * An error of a project versioning operation.
 */
public class ProjectVersioningException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final ApplicationCode error;

  /**
   * @param error
   *          The code of the error.
   * @param args
   *          The arguments of the code's message.
   */
  public ProjectVersioningException(ApplicationCode error, Object... args) {
    super(new LocMsg(error, args).toString());
    this.error = error;
  }

  /**
   * @return The code of the error.
   */
  public ApplicationCode getError() {
    return error;
  }
}
