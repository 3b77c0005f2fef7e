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
	        	long start = System.currentTimeMillis();
	        	a.h();
	        	a.c();
	        	long end = System.currentTimeMillis();
	        	if(end - start < a.b){
	        		try {
						Thread.sleep(a.b - (end - start));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	        	}
        	}
        }
    }
}
