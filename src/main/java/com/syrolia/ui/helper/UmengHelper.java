/*
 * Wraps MobclickAgent analytics and update calls so each one runs only when the app's
 * umeng_enabled string resource parses as true; otherwise every method does nothing.
 */
package com.syrolia.ui.helper;

import android.content.Context;

import com.syrolia.chengchebao.R;
import com.syrolia.ui.base.CloudApp;
import com.mobclick.android.MobclickAgent;
import com.mobclick.android.UmengUpdateListener;

public class UmengHelper {
  /**
   * Read once when the class loads, so a change to the resource takes effect only after a restart.
   */
  public static final boolean statEnabled;
  
  static{
    // Boolean.valueOf yields true only for "true" in any case; any other text disables every call.
    String enabled = CloudApp.getContext().getString(R.string.umeng_enabled);
    statEnabled = Boolean.valueOf(enabled).booleanValue();
  }
  public static void onError(Context context) {
    if(statEnabled){
      MobclickAgent.onError(context);
    }
  }

  public static void update(Context context) {
    if(statEnabled){
      MobclickAgent.update(context);
    }
  }

  public static void setUpdateListener(UmengUpdateListener listener) {
    if(statEnabled){
      MobclickAgent.setUpdateListener(listener);
    }
  }

  public static void onPause(Context context) {
    if(statEnabled){
      MobclickAgent.onPause(context);
    }
  }

  public static void onResume(Context context) {
    if(statEnabled){
      MobclickAgent.onResume(context);
    }
  }

  public static void onEvent(Context context, String eventId) {
    if(statEnabled){
      MobclickAgent.onEvent(context, eventId);
    }
  }

  public static void onEvent(Context context, String eventId, String label) {
    if(statEnabled){
      MobclickAgent.onEvent(context, eventId, label);
    }
  }

  public static void setUpdateOnlyWifi(boolean onlyWifi) {
    if(statEnabled){
      MobclickAgent.setUpdateOnlyWifi(onlyWifi);
    }
  }
}
