/*
 * Posts a status-bar notice that shows the app icon, the given title and text, and opens the app's
 * launch activity when tapped. Sound and vibration follow the user's message settings.
 */
package com.syrolia.ui.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.ui.base.CloudApp;

public class NotificationHelper {

  /**
   * Posting again with the same id replaces the earlier notice instead of adding a second one.
   */
  public static void sendNotice(int id, String title, String content) {

    NotificationManager notificationManager =
        (NotificationManager) CloudApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

    int icon = R.drawable.icon;

    // Tapping the notice brings the app up as its launcher icon does.
    Intent intent = CloudApp.getContext().getPackageManager()
        .getLaunchIntentForPackage(CloudApp.getContext().getPackageName());
    PendingIntent pendingIntent = PendingIntent.getActivity(CloudApp.getContext(), 0, intent, 0);

    Notification notification = new Notification(icon, content, System.currentTimeMillis());

    // Both settings on give DEFAULT_ALL; with both off, only the lights default remains.
    if (UserHelper.isMsgSound() && UserHelper.isMsgVibrate()) {
      notification.defaults = Notification.DEFAULT_ALL;
    } else if (UserHelper.isMsgSound()) {
      notification.defaults = Notification.DEFAULT_SOUND;
    } else if (UserHelper.isMsgVibrate()) {
      notification.defaults = Notification.DEFAULT_VIBRATE;
    } else {
      notification.defaults = Notification.DEFAULT_LIGHTS;
    }

    // Auto-cancel removes the notice once the user taps it.
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    notification.setLatestEventInfo(CloudApp.getContext(), title, content, pendingIntent);

    notificationManager.notify(id, notification);
  }

}
