package weltavia.router;

/**
 * Timer for any operation or need
 */
public class MyTimer implements Runnable {
  private boolean running = true;
  private IMyTimer callback;
  private long interval;
  private boolean started;
  
  private volatile int callbackDepth;

  private Thread thread;
  
  /**
   * @param r - callback object
   * @param interval - interval between events in milliseconds
   */
  public MyTimer (IMyTimer r, long interval)
  {
      this(r, interval, null);
  }
  
  /**
   * @param r - callback object
   * @param interval - interval between events in milliseconds
   * @param name - name of the Thread
   */
  public MyTimer (IMyTimer r, long interval, String name)
  {
      this.callback  = r;
      this.interval  = interval;
      
      // Without a name the thread is named after the callback's own string form.
      String id = name != null ? name : "Timer for " + callback;
      this.thread = new Thread(this, id);
    
    // Daemon, so a pending timer never keeps the JVM alive; the thread starts here, before the
    // constructor returns.
    this.thread.setDaemon(true);
    this.thread.start();
  }

    /** cancel this timer */
  public synchronized void cancel()
  {
      // The loop only sees this flag after its current wait ends, which notify cuts short.
      this.running = false;
      if (thread != null)
      {
          thread = null;
          this.notify();
      }
    callback = null;
  }

    /**
     * The first run drives the timer loop, later runs deliver the callback
     */
    public void run()
  {
    // The same Runnable serves both threads: the constructor's thread finds started false and
    // loops, every later thread finds it true and runs one callback.
    if (!started)
    {
        started = true;

        while (running)
        {
            if (interval > 0)
            {
                try
                {
                  synchronized (this)
                  {
                    wait(interval);
                  }
                }
                catch (Exception e)
                {
                }
            }

            // A tick is dropped while a callback is still running, so callbacks never overlap; only
            // this loop raises the depth counter, before the callback thread starts.
            if (running && callbackDepth == 0)
            {
                callbackDepth++;
                new Thread(this, "Timer callback").start();
            }
        }
    }
    else
    {
        // The counter, raised by the loop, stays raised until onTimer returns or throws, so the
        // loop holds back new ticks meanwhile.
        try
        {
            callback.onTimer(this);
        }
        catch (Exception e)
        {
        }

        callbackDepth--;
    }
  }
}
