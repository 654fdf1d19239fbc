/*
 * Extends the Unity player activity with a nested broadcast receiver that posts a one-off "new
 * levels" notification after an app update. The notification appears only when the
 * package-replaced broadcast arrives and the installed version name equals a fixed value. The
 * notification's text and icon are found by resource name at runtime, and tapping it opens
 * IvanActivity on top of a rebuilt back stack.
 */
package com.ralrerio.ivan;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class IvanActivity extends UnityPlayerActivity {

    /**
     * Static so the system can create the receiver without an enclosing activity instance.
     */
    public static class AppUpdatedReceiver extends BroadcastReceiver {
        private static final String TAG = "Ivan";
        private static final String APP_VERSION = "1.1";

        private void showNewLevelsNotification(Context context) {
            // A name absent from the package resolves to id 0, and getString(0) then throws
            // Resources.NotFoundException.
            String title = context.getString(context.getResources().
                    getIdentifier("story_levels_1_1_notification_title", "string", context.getPackageName()));
            String message = context.getString(context.getResources().
                    getIdentifier("story_levels_1_1_notification_desc", "string", context.getPackageName()));
            String messageFull = context.getString(context.getResources().
                    getIdentifier("story_levels_1_1_notification_desc_full", "string", context.getPackageName()));

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(context.getResources().getIdentifier("ic_notification_game", "drawable", context.getPackageName()))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageFull));

            Intent resultIntent = new Intent(context, IvanActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // Adds the parent activities declared for IvanActivity, so Back from the opened screen
            // walks that chain instead of leaving the app.
            stackBuilder.addParentStack(IvanActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
            // replaces its extras.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.setContentIntent(resultPendingIntent);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Fixed id 0, so posting again replaces the earlier notification instead of adding
            // another.
            mNotificationManager.notify(0, notificationBuilder.build());
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Both checks must pass: the action must be ACTION_MY_PACKAGE_REPLACED, and
                // versionName must equal "1.1" exactly, so an update to "1.1.1" shows nothing.
                if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())
                        && APP_VERSION.equals(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName)) {
                    // Show "you have new levels" notification
                    showNewLevelsNotification(context);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Only a failed lookup of the app's own package info lands here, and the
                // notification is skipped.
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }
}
