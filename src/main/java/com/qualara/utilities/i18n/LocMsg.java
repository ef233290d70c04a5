package com.qualara.utilities.i18n;

import com.qualara.ae.codes.ApplicationCode;

import java.text.MessageFormat;

/**
 * The message of an application code with its arguments filled in.
 */
public class LocMsg {

  private final ApplicationCode code;

  private final Object[] args;

  /**
   * @param code
   *          The code whose message is used.
   * @param args
   *          The arguments for {0}, {1}... of the message.
   */
  public LocMsg(ApplicationCode code, Object... args) {
    this.code = code;
    this.args = args;
  }

  @Override
  public String toString() {
    return MessageFormat.format(code.getMessage(), args);
  }
}
