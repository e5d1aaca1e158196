package weltavia.snmp;

/** Simple java timer implementation */
public class MyTimer implements Runnable {
	/** Signals timer thread to finish and terminate or exit */
	private boolean running = true; // thread running or not
	/** Indication whether timer thread has actually run at least once */
	private boolean started = false; // timer thread started 

	/**
	 * Counts callbacks currently running, so the timer thread never starts a second callback while
	 * one is still in progress.
	 */
	private volatile int activeCallbacks;
	/** Thread object used for the timer thread */
	private Thread thread; // this thread object
	/** The object implementing the timer callback */
	private IMyTimer callback; // the host object to be notified
	/** The timer callback interval in [ms] */
	private long interval; // interval in milliseconds


	/**
	 * Constructor
	 * @param _timer - timer callback object
	 * @param _interval - timeout interval in [ms]
	 */
	public MyTimer(IMyTimer _timer, long _interval) {
		// With no thread name given, the name is built from the callback's toString().
		this(_timer, _interval, null);
	}


	/**
	 * Constructor
	 * @param _timer - timer callback object
	 * @param _interval - timeout interval in [ms]
	 * @param _threadInfo - timer thread name or null
	 */
	public MyTimer(IMyTimer _timer, long _interval, String _threadInfo) {
		callback = _timer;
		interval = _interval;
		
		// The thread starts from the constructor, so the first expiry comes one interval after
		// construction.
		thread = new Thread(this, _threadInfo != null ? _threadInfo : "Timer for " + callback);
		// Daemon thread, so a forgotten timer never keeps the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}
	

	/**
	 * Stops the Timer
	 */
	public synchronized void cancel() {
		running = false;
		if (thread != null) {
			thread = null;
			// Wakes the waiting timer thread at once, so it sees running == false and exits
			// without firing.
			notify();  // terminate thread
		}
		callback = null;
	}
	
	/**
	 * Main call back thread
	 */
	public void run() {
		// The same Runnable serves two roles: the first run() is the timer loop, and every later
		// run() is a callback thread it started.
		if (!started) {
			started = true;
			while (running) {
				// waiting for timer interval to expire
				if (interval > 0) {
					try {
						synchronized (this) {
							// An interval of zero or less skips the wait, so the loop spins and
							// starts callbacks back to back.
							wait(interval);
						}
					} catch (Exception e) {
					}
				}
				if (running) {
					// notify timer expired callback
					if (activeCallbacks == 0) {
						// Counted here, before the callback thread starts, so the next expiry
						// already sees it; only the callback thread counts it down.
						activeCallbacks++;
						// Each expiry fires on a new thread, so a slow callback does not shift the
						// timer schedule.
						Thread t = new Thread(this, "Timer callback");
						t.start();
					}
				}
			}
		} else {
			// timer expired notification 'started' after interval expired
			try {
				// Any exception from the callback is swallowed so activeCallbacks is still
				// decremented.
				callback.timerExpired(this);
			} catch (Exception e) {
			}
			activeCallbacks--;
		}		
	}	
}
