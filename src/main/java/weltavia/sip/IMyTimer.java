package weltavia.sip;

/**
 * Event callback for MyTimer.
 */
public interface IMyTimer
{
	/**
	 * Called from a spawned thread when your timer period expires.
	 */
	public void onTimer(MyTimer t);
}
