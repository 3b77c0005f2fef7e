/*
 * Shows toasts through the application context, each built from a message followed by a full-width
 * "！", and for the JSON variants extended with an error text or an earned score read from a reply.
 */
package com.syrolia.chengchebao.helper;

import android.widget.Toast;

import com.syrolia.ui.base.CloudApp;

import org.json.JSONException;
import org.json.JSONObject;

public class ToastHelper {
	public static void showToastWithErrorFromJSON(JSONObject jsonObj,String basicMessage){
		StringBuilder messageSb = new StringBuilder();
		messageSb.append(basicMessage);
		messageSb.append("！");
		if (jsonObj !=null) {
			try {
				// If the key is missing, the JSONException is swallowed and only the base message
				// with its "！" is shown.
				messageSb.append(jsonObj.getString("error_message"));
				messageSb.append("！");
			} catch (JSONException e) {
			}
		}
		Toast.makeText(CloudApp.getContext(), messageSb.toString(),
				Toast.LENGTH_SHORT).show();
		
	}
	public static void showToastWithScoreFromJSON(JSONObject jsonObj,String basicMessage){
		StringBuilder messageSb = new StringBuilder();
		messageSb.append(basicMessage);
		messageSb.append("！");
		if (jsonObj !=null) {
			try {
				// The score line is added only for a positive value; a missing key shows just the
				// base message.
				int addedScore = jsonObj.getInt("added_score");
				if (addedScore > 0) {
					messageSb.append("您获得");
					messageSb.append(addedScore);
					messageSb.append("个积分！");
				}
			} catch (JSONException e) {
			}
		}
		Toast.makeText(CloudApp.getContext(), messageSb.toString(),
				Toast.LENGTH_SHORT).show();
		
	}
	
	public static void showError(String message){
		Toast.makeText(CloudApp.getContext(), message+"！",
				Toast.LENGTH_SHORT).show();
	}
	
	public static void showMessage(String message){
		Toast.makeText(CloudApp.getContext(), message+"！",
				Toast.LENGTH_SHORT).show();
	}
	/**
	 * Unlike showMessage and showError, this appends no "！" and uses the long duration.
	 */
	public static void showLongMessage(String message){
		Toast.makeText(CloudApp.getContext(), message,
				Toast.LENGTH_LONG).show();
	}

}
