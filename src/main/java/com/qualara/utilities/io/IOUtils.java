/*
 * Closes a stream and swallows any IOException that close throws, recording it only at debug
 * level.
 */
package com.qualara.utilities.io;

import java.io.Closeable;
import java.io.IOException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stream helpers.
 */
public final class IOUtils {

  private static final Logger log = LogManager.getLogger(IOUtils.class);

  private IOUtils() {
  }

  /**
   * Close the stream, ignoring an error in closing.
   */
  public static void close(Closeable closeable) {
    try {
      // A null argument is not checked and throws NullPointerException; only IOException is
      // caught, so other runtime errors still reach the caller.
      closeable.close();
    } catch (IOException e) {
      if (log.isEnabled(Level.DEBUG)) {
        log.debug("Error ignored while closing a stream.", e);
      }
    }
  }
}
