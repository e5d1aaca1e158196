package weltavia.sip;

/**
* This simple timer class wakes up at a fixed interval, or when notify() is
* called on it, and then invokes the listener in a new thread. A new callback
* thread is only started while no other callback is running.
*/
public class MyTimer implements Runnable
{
	/**
	 * Set to null by cancel(); the loop itself is stopped only by running, which is volatile so the
	 * loop sees it even when it never waits.
	 */
	private Thread thread;
	private IMyTimer listener;
	private long intervalMillis;
	private volatile boolean running = true;
	private boolean callbackStarted;
	private volatile int callbackDepth;

	/**
	* Constructor.
	* Starts the timer thread with the given interval and a default thread name.
	*/
	public MyTimer(IMyTimer listener, long milliseconds)
	{
		// A null name makes the thread name "Timer for " plus the listener's toString().
		this(listener, milliseconds, null);
	}

	/**
	* Constructor.
	*/
	public MyTimer(IMyTimer listener, long milliseconds, String name)
	{
		this.listener = listener;
		this.intervalMillis = milliseconds;
		thread = new Thread(this,(name != null)
			? name
			: "Timer for " + listener);
		// This will allow the application to terminate gracefully
		// without waiting for the timer thread to be stopped by
		// a call to cancel().
		thread.setDaemon(true);
		thread.start();
	}

	/**
	* Destroys the timer.
	*/
	public synchronized void cancel()
	{
		// Clearing running before notify() lets the woken loop see false and exit without starting
		// another callback.
		running = false;
		if (thread != null) {
			thread = null;
			notify();
		}
		listener = null;
	}

	public void run()
	{
		// The first call runs the timer loop, which starts a new thread
		// for each callback. Later calls come from those callback threads
		// and invoke the listener.
		if (callbackStarted == false) {
			callbackStarted = true;
			while (running)
			{
				// Only wait when a positive interval was given.
				if (intervalMillis > 0) {
					try {
						// Wakeup every interval period.
						synchronized(this) {
							wait(intervalMillis);
						}
					} catch (Exception ex) { }
				}
				// The loop counts the callback before starting it, so a wakeup cannot start a
				// second one while the first is just starting.
				if (running && callbackDepth == 0) {
					callbackDepth++;
					Thread t = new Thread(this, "Timer callback");
					t.start();
				}
			}
		}
		else {
			// A callback thread reaches this branch because callbackStarted is already true once
			// the timer loop has begun; the loop has already counted it.
			// Call the timer event callback.
			try { listener.onTimer(this); } catch (Exception ex) { }
			callbackDepth--;
		}
	}
}
