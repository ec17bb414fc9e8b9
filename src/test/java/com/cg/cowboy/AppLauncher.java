/*
 * Runs one scripted session and prints each step. It sets up MainActivity and reports the activity
 * it started and the notch helper's screen size. After 2 s of looper time it shows each ad and
 * presses its dialog's positive button, then broadcasts to MyReceiver and reads notification 7
 * back. Finally it pauses, stops and destroys the activity. Time only moves through idle, which
 * advances the main looper's clock, so every delayed load, dialog and reload waits on those calls.
 */
package com.cg.cowboy;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Starts the app on Robolectric's phone and plays the phone's and the game's part: it is the
 * README's start command (mvn -q test -Dtest=AppLauncher), not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /**
     * Runs every main-looper task that falls due within the given milliseconds.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * idle(0) first lets the dialog posted by show appear. The message is printed with newlines
     * turned into spaces, and the final second gives the closed slot time to reload.
     */
    private static void answerMockAd(int button) {
        idle(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("  dialog: " + ((TextView) dialog.findViewById(android.R.id.message))
                .getText().toString().replace('\n', ' '));
        dialog.getButton(button).performClick();
        idle(1000);
    }

    @Test
    public void run() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // getNextStartedActivity pops the intent MainActivity started, which is
        // OrientationFixActivity.
        System.out.println("started MainActivity; it started "
                + shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
        System.out.println("screen " + activity.notchScreenHelper.screenWidth + "x"
                + activity.notchScreenHelper.screenHeight);
        idle(2000);
        System.out.println("interstitial ready: " + activity.interstitialEngine.isAdReady()
                + ", video ready: " + activity.videoEngine.isAdReady());

        // show returns whether an ad was dispatched; the mock ad then shows a dialog that
        // answerMockAd closes.
        System.out.println("show interstitial: " + activity.interstitialEngine.show());
        answerMockAd(DialogInterface.BUTTON_POSITIVE);
        System.out.println("show video: " + activity.videoEngine.show());
        answerMockAd(DialogInterface.BUTTON_POSITIVE);
        // Both should print true again, since each closed slot reloads within the second
        // answerMockAd waits.
        System.out.println("after closing, interstitial ready: " + activity.interstitialEngine.isAdReady()
                + ", video ready: " + activity.videoEngine.isAdReady());

        Context app = RuntimeEnvironment.getApplication();
        // MyReceiver takes the notification id, title and content from these extras.
        app.sendBroadcast(new Intent(app, MyReceiver.class)
                .putExtra("id", 7).putExtra("title", "Cowboy").putExtra("content", "Your bonus is ready"));
        idle(0);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(7);
        System.out.println("notification 7: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        // destroy runs MainActivity.onDestroy, which destroys both engines.
        controller.pause().stop().destroy();
        System.out.println("MainActivity destroyed");
    }
}
