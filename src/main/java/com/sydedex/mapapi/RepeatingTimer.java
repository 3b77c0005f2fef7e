/*
 * Runs onTick() once per interval on the Looper of the thread that calls start(), until duration
 * has passed or stop() is called, then runs onFinish() once. Subclasses supply the two callbacks.
 * start() creates the Handler and posts the shared RepeatingTimerTick, which updates elapsed and
 * running here and posts itself again for each tick.
 */
package com.sydedex.mapapi;

import android.os.Handler;

/**
 * A counter object that simplifies the task of running repeating operations.
 * 
 */
abstract class RepeatingTimer
{
    /**
     * 总时间 (-1 为无限循环)
     */
    protected int duration;
    /**
     * 循环时间间隔
     */
    protected int interval;

    /**
     * Package-private, like elapsed and running, so RepeatingTimerTick can update them. handler is
     * null before start() and again after the finish, and RepeatingTimerTick relies on that null
     * to run onFinish() only once.
     */
    Handler handler = null;
    int elapsed = 0;
    boolean running = false;

    /**
     * 创建一个定时器,duration为总持续时间(-1为无限循环),interval为时间间隔
     * 
     * @param duration
     * @param interval
     */
    public RepeatingTimer( int duration, int interval )
    {
        this.duration = duration;
        this.interval = interval;
    }

    /**
     * The same Runnable is used for every post, so one removeCallbacks(tick) clears all of them.
     */
    private Runnable tick = new RepeatingTimerTick( this );

    /**
     * Start or resume the timer.
     */
    public final void start()
    {

        if ( !running )
        {
            // The Handler is created on the thread that starts the timer, so that thread needs a
            // Looper. elapsed is reset only on a fresh start; calling start() while running keeps
            // it and posts one more tick.
            handler = new Handler();
            running = true;
            elapsed = 0;
        }

        scheduleTick();
    }

    /**
     * Stop the timer.
     */
    public final void stop()
    {
        // The flag is cleared first, so the immediate run() sees it stopped and calls onFinish()
        // on this thread.
        running = false;
        tick.run();
    }

    /**
     * Returns if running.
     */
    public final boolean isRunning()
    {
        return running;
    }

    /**
     * Schedule the next tick event.
     */
    protected final void scheduleTick()
    {
        // Needs start() first, because handler is null before it. The first tick is posted with no
        // delay, so the first onTick() already sees one interval in elapsed.
        handler.post( tick );
    }

    /**
     * Event to call on each tick.
     */
    protected abstract void onTick();

    /**
     * Override this method to handle the timer finished event.
     */
    protected abstract void onFinish();
}
