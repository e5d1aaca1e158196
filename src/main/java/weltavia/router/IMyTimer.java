package weltavia.router;

/**
 * Callback interface of a MyTimer
 */
public interface IMyTimer{
    /** 
     * This function will be called by the timer on every tick
     * @param t - this timer 
     */
    public void onTimer(MyTimer t);
}
