// Stand-in for the map SDK (com.sydedex.mapapi): the SDK's global state, which its timer (RepeatingTimerTick.java) reads.
package com.sydedex.mapapi;

public class GlobalStore {

	/** Whether the SDK is running; the stand-in never shuts down. */
	public static boolean issIsRuning() {
		return true;
	}
}
