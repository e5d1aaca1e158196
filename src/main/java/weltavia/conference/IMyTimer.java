/*
 * Callback interface whose single method receives a MyTimer instance.
 */
package weltavia.conference;

public interface IMyTimer {
	void onTimer(MyTimer timer);
}
