package com.qualara.utilities.logging;

import com.qualara.utilities.i18n.LocMsg;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The log of messages meant for the customer.
 */
public final class CustomerLog {

  private static final Logger log = LogManager.getLogger(CustomerLog.class);

  private CustomerLog() {
  }

  /**
   * Write the message as a warning.
   */
  public static void warn(LocMsg msg) {
    if (log.isEnabled(Level.WARN)) {
      log.warn(msg.toString());
    }
  }
}
