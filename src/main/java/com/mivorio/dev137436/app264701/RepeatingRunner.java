/*
 * Wraps a task in a Runnable that reposts itself on a Handler bound to the Looper of the thread
 * that created the runner.
 */
package com.mivorio.dev137436.app264701;

import android.os.Handler;

/**
 * Runs a task on a Handler every delay milliseconds. Posting runnable on handler starts it; it
 * reposts itself while running is set, and removing its callbacks stops it.
 */
public class RepeatingRunner
{
  Handler  handler = new Handler();
  Runnable runnable;
  long     delay = 500;
  boolean  running;

  public RepeatingRunner(final Runnable task)
  {
    runnable = new Runnable()
    {
      @Override
      public void run()
      {
        task.run();
        // Checked after each run, so clearing running lets the pending run finish and then stops.
        if (running)
          handler.postDelayed(this, delay);
      }
    };
  }
}
