/*
 * The Runnable that drives a RepeatingTimer. Each run adds one interval to the timer's elapsed
 * count and decides whether the timer ends. It then either finishes the timer, or posts itself
 * again and calls onTick().
 */
package com.sydedex.mapapi;

final class RepeatingTimerTick implements Runnable
{
    private RepeatingTimer timer;

    RepeatingTimerTick( RepeatingTimer timer )
    {
        this.timer = timer;
    }

    @Override
    public final void run()
    {
    	// elapsed grows by interval before the check. With duration 1000, interval 300, onTick() runs at
    	// 300, 600 and 900, and the tick at 1200 stops the timer.
    	timer.elapsed += timer.interval;
        
        // A duration of -1 skips this check, so only stop() ends an endless timer.
        if ( timer.duration != -1 && timer.elapsed > timer.duration )
        {
        	timer.running = false;
        }
        
        if ( !timer.isRunning() )
        {
        	// Stopped once already, or never started: there is no handler and nothing to finish.
        	if ( timer.handler == null )
        		return;
        	// Drops any tick still queued, for example one pending when stop() runs, so no
        	// onTick() follows onFinish().
        	timer.handler.removeCallbacks( this );
        	timer.handler = null;
        	timer.onFinish();
            return;
        }
        else
        {
        	// The next tick is posted before onTick() runs. When GlobalStore.issIsRuning() is false,
        	// nothing is posted, so ticks stop while running stays true.
        	if(GlobalStore.issIsRuning()){
	        	// The interval is the post's delay, so the looper thread never waits it out.
	        	timer.handler.postDelayed( this, timer.interval );
	        	timer.onTick();
        	}
        }
    }
}
