/*
 * Posts wallet event notifications on one channel and reports whether posting is currently
 * possible; each notification reopens MainActivity when tapped and dismisses itself.
 */
package app.velvira.wallet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

final class WalletNotifications {
  private static final String CHANNEL = "wallet-events-v1";

  static boolean enabled(Context context) {
    // On Android 13 and later the runtime notification permission must be granted; the manager's
    // app-wide switch is checked on every version.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(
        android.Manifest.permission.POST_NOTIFICATIONS
    ) != PackageManager.PERMISSION_GRANTED) return false;
    NotificationManager manager =
        context.getSystemService(NotificationManager.class);
    return manager != null && manager.areNotificationsEnabled();
  }

  static void post(Context context, String title, String body) {
    if (!enabled(context)) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(
        android.Manifest.permission.POST_NOTIFICATIONS
    ) != PackageManager.PERMISSION_GRANTED) return;
    NotificationManager manager =
        context.getSystemService(NotificationManager.class);
    if (manager == null) return;
    // Creating a channel whose id already exists does not duplicate it, so this runs on every post
    // to make sure the channel exists before notify.
    manager.createNotificationChannel(new NotificationChannel(
        CHANNEL,
        "رویدادهای کیف پول",
        NotificationManager.IMPORTANCE_DEFAULT
    ));
    // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later, and SINGLE_TOP reuses
    // the activity if it is already on top.
    PendingIntent intent = PendingIntent.getActivity(
        context,
        0,
        new Intent(context, MainActivity.class).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP
        ),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    Notification notification =
        new Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_wallet)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(intent)
            .setAutoCancel(true)
            .build();
    // The id is the current time masked to a non-negative int, so posts in different milliseconds
    // show separately instead of replacing each other.
    manager.notify((int) (System.currentTimeMillis() & 0x7fffffff), notification);
  }
}
