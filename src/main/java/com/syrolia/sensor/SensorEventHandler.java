/*
 * Callback contract that receives sensor readings by type, and timestamped statistics.
 */
package com.syrolia.sensor;

import android.os.Bundle;

public interface SensorEventHandler {
	void onEvent(int type, float value, Bundle data);
	
	void onShowStat(int type, long timestamp, Bundle data);
	
}
