package com.qualara.ae.filesystem.exception;

import com.qualara.ae.codes.ApplicationCode;
import com.qualara.utilities.i18n.LocMsg;

/**
 * An error of a file system operation.
 */
public class FileSystemException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final ApplicationCode error;

  /**
   * @param error
   *          The code of the error.
   * @param args
   *          The arguments of the code's message.
   */
  public FileSystemException(ApplicationCode error, Object... args) {
    super(new LocMsg(error, args).toString());
    this.error = error;
  }

  /**
   * @param error
   *          The code of the error.
   * @param cause
   *          The error that caused this one.
   */
  public FileSystemException(ApplicationCode error, Throwable cause) {
    super(new LocMsg(error, cause).toString(), cause);
    this.error = error;
  }

  /**
   * @return The code of the error.
   */
  public ApplicationCode getError() {
    return error;
  }
}
