/*
 * Pairs a reentrant lock with one condition; waiters must call await on c_var while holding
 * locker, and signal wakes them all.
 */
package com.ralreren.utilities;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ThreadLocker {

  public Condition c_var;
  public ReentrantLock locker;

  public ThreadLocker() {
    locker  = new ReentrantLock();
    c_var   = locker.newCondition();
  }


  public final void signal(){
    try{
      locker.lock();
      // Wakes every thread currently awaiting c_var; each one must reacquire locker before its
      // await returns.
      c_var.signalAll();
    }
    finally{
      locker.unlock();
    }
  }

}
