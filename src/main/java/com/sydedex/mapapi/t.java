package com.sydedex.mapapi;

final class t implements Runnable
{
    private aH a;

    t( aH timer )
    {
        this.a = timer;
    }

    @Override
    public final void run()
    {
    	// Elapsed time grows by one interval before the check. With a=1000 and b=300, c() runs at
    	// 300, 600 and 900, and the tick at 1200 stops the timer.
    	a.d += a.b;
        
        if ( a.a != -1 && a.d > a.a )
        {
        	a.e = false;
        }
        
        if ( !a.g() )
        {
        	// Stopped once already, or never started: there is no handler and nothing to finish.
        	if ( a.c_3 == null )
        		return;
        	a.c_3.removeCallbacks( this );
        	a.c_3 = null;
        	a.d();
            return;
        }
        else
        {
        	// The next tick is posted before c() runs. When GlobalStore.issIsRuning() is false,
        	// nothing is posted, so ticks stop while e stays true.
        	if(GlobalStore.issIsRuning()){
	        	// The interval is the post's delay, so the looper thread never waits it out.
	        	a.c_3.postDelayed( this, a.b );
	        	a.c();
        	}
        }
    }
}
