/*
 * Sends explicit broadcasts to MyReceiver and reads the posted notification back from the shadow
 * NotificationManager by id. One test checks title, text, channel and that the content intent
 * opens MainActivity. The other shows that an intent without an id extra posts under id 0.
 */
package com.cg.cowboy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private Notification broadcast(Intent intent, int expectedId) {
        app.sendBroadcast(intent);
        // idle runs the receiver, which Robolectric delivers through the main looper. A
        // notification that was never posted comes back as null and fails the caller's first
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(expectedId);
    }

    @Test
    public void broadcastPostsNotificationThatOpensMainActivity() {
        Notification n = broadcast(new Intent(app, MyReceiver.class)
                .putExtra("id", 5).putExtra("title", "Bonus").putExtra("content", "Come back"), 5);

        assertEquals("Bonus", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("cowboy_channel_id", n.getChannelId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void broadcastWithoutIdPostsUnderZero() {
        // Carries neither id nor title, so only the text is checked.
        Notification n = broadcast(new Intent(app, MyReceiver.class).putExtra("content", "Hello"), 0);

        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
