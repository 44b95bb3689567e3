package com.lantevel.lagutiktok;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(), for blinking. */
public class BlinkController {
  private static final long PERIOD_MS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private boolean running;

  private final Runnable repeat = new Runnable() {
    @Override
    public void run() {
      tick.run();
      handler.postDelayed(this, PERIOD_MS);
    }
  };

  public BlinkController(Runnable tick) {
    this.tick = tick;
  }

  /** Starts ticking, the first tick one period from now; does nothing while already running. */
  public void start() {
    if (!running) {
      running = true;
      handler.postDelayed(repeat, PERIOD_MS);
    }
  }

  /** Drops pending ticks; leaves the views as the last tick left them. */
  public void stop() {
    running = false;
    handler.removeCallbacks(repeat);
  }
}
