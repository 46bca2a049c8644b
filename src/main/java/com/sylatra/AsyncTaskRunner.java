/*
 * Runs Runnables and AsyncTasks on the shared AsyncTask thread pool, so submitted tasks may run in
 * parallel instead of one after another.
 */
package com.sylatra;

import android.os.AsyncTask;

public class AsyncTaskRunner {

  private static AsyncTaskRunner instance;

  public AsyncTaskRunner() {
  }

  public static void executeRunnable(Runnable runnable) {
    AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
  }

  public static AsyncTask execute(AsyncTask task, Object ... params) {
    return getInstance().executeTask(task, params);
  }

  /**
   * Synchronized so that concurrent first calls still create only one shared instance.
   */
  public static synchronized AsyncTaskRunner getInstance() {
    if (instance == null) {
      instance = new AsyncTaskRunner();
    }
    return instance;
  }

  public AsyncTask executeTask(AsyncTask task, Object ... params) {
    return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
  }

}
