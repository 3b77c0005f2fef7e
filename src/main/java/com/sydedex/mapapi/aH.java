package com.sydedex.mapapi;

import android.os.Handler;

/**
 * A counter object that simplifies the task of running repeating operations.
 * 
 */
abstract class aH
{
    /**
     * 总时间 (-1 为无限循环)
     */
    protected int a;
    /**
     * 循环时间间隔
     */
    protected int b;

    Handler c_3 = null;
    int d = 0;
    boolean e = false;

    /**
     * 创建一个定时器,duration为总持续时间(-1为无限循环),interval为时间间隔
     * 
     * @param duration
     * @param interval
     */
    public aH( int duration, int interval )
    {
        this.a = duration;
        this.b = interval;
    }

    private Runnable f = new t( this );

    /**
     * Start or resume the timer.
     */
    public final void e()
    {

        if ( !e )
        {
            // The Handler is created on the thread that starts the timer, so that thread needs a
            // Looper. The count d is reset only on a fresh start; calling e() while running keeps
            // it and posts one more tick.
            c_3 = new Handler();
            e = true;
            d = 0;
        }

        h();
    }

    /**
     * Stop the timer.
     */
    public final void f()
    {
        // The flag is cleared first, so the immediate run() sees the timer stopped and calls d()
        // on this thread.
        e = false;
        f.run();
    }

    /**
     * Returns if running.
     */
    public final boolean g()
    {
        return e;
    }

    /**
     * Schedule the next tick event.
     */
    protected final void h()
    {
        c_3.post( f );
    }

    /**
     * Event to call on each tick.
     */
    protected abstract void c();

    /**
     * Override this method to handle the timer finished event.
     */
    protected abstract void d();
}
