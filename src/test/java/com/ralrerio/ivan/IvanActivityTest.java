/*
 * Robolectric tests check that the launcher opens IvanActivity, and that a package-replaced
 * broadcast posts one "new levels" notification only for version name 1.1. sendPackageReplaced is
 * shared by both broadcast tests.
 */
package com.ralrerio.ivan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class IvanActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Delivers the broadcast only to this app's own package and returns the notification shadow,
     * so the test can read what the receiver posted.
     */
    private ShadowNotificationManager sendPackageReplaced() {
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        // The broadcast is only queued until the main looper runs, so without this idle no
        // receiver would have run yet.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void startsFromLauncher() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(IvanActivity.class.getName(), launch.getComponent().getClassName());
        // setup() drives the activity through create, start and resume; isFinishing false means it
        // did not close itself.
        assertFalse(Robolectric.buildActivity(IvanActivity.class, launch).setup().get().isFinishing());
    }

    @Test
    public void updateTo11PostsNewLevelsNotification() throws Exception {
        // Index 0 is the first posted notification.
        Notification n = sendPackageReplaced().getNotification(0);
        assertEquals("New story levels", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Version 1.1 brings new levels.", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Version 1.1 brings new story levels to play.",
                n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertTrue(n.icon != 0 && (n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Tapping is simulated by sending the content intent, which records the activity start
        // read next.
        n.contentIntent.send();
        assertEquals(IvanActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherVersionPostsNothing() {
        // Changes the version name in the package info before the broadcast, so the 1.1
        // notification is not posted.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.2";
        assertEquals(0, sendPackageReplaced().size());
    }
}
