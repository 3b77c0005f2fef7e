/*
 * Plays the user's default notification sound once, resolving its URI through RingtoneManager and
 * playing it with the application context.
 */
package com.syrolia.ui.helper;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.syrolia.ui.base.CloudApp;

public class SoundHelper {
  /***
   * 系统提示声音实现代码
   */
  public static void notifySound() {
    Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);// 通知声音
    ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);// 默认系统通知声音
    Ringtone rt =
        RingtoneManager.getRingtone(CloudApp.getContext().getApplicationContext(), ringtoneUri);
    rt.play();
  }
}
