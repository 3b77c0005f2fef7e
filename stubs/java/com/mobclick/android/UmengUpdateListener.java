// Stand-in for the Umeng SDK (com.mobclick.android): the update check's callback.
package com.mobclick.android;

public interface UmengUpdateListener {

	/** 0 an update is offered, 1 no update, 2 no Wi-Fi, 3 timed out. */
	void onUpdateReturned(int updateStatus);
}
