package com.qualara.ae.locking;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A named mutex. It is not reentrant: while held, every further acquire fails,
 * including one by the holding thread.
 */
public class MutexLock {

  private final Semaphore semaphore = new Semaphore(1);

  /**
   * @return True when the lock was free and is now held.
   */
  public boolean tryAcquire() {
    return semaphore.tryAcquire();
  }

  /**
   * Wait for the lock.
   * 
   * @param timeoutMillis
   *          How long to wait at most.
   * @return True when the lock is now held, false when the time ran out.
   */
  public boolean acquire(long timeoutMillis) {
    try {
      return semaphore.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  /**
   * Release the held lock.
   */
  public void release() {
    semaphore.release();
  }
}
