package com.qualara.ae.locking;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the named mutexes of the application.
 */
public class LockManager {

  private final Map<String, MutexLock> locks = new ConcurrentHashMap<String, MutexLock>();

  /**
   * @return The lock of the given name, the same one for each call.
   */
  public MutexLock getMutexLock(String name) {
    return locks.computeIfAbsent(name, key -> new MutexLock());
  }
}
