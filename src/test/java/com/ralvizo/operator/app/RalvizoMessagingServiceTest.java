/*
 * Drives RalvizoMessagingService directly with built RemoteMessage objects, alongside the activity
 * AppHost launches. deliverClear posts four tagged notifications and one untagged one, sends a
 * data message of type "clear" with an optional "clear" value, and returns the tags still shown,
 * so each test compares which tags a given value removes. The last test registers a
 * pushNotificationReceived listener through the bridge and checks that a message of another type
 * reaches the WebView's JavaScript.
 */
package com.ralvizo.operator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class RalvizoMessagingServiceTest extends AppHost {

    @Test
    public void clearCancelsTheChatsNotificationsOnly() {
        // "42" removes both tags that start with "chat-42", while "4" leaves all five, so a
        // partial chat id does not match a longer one.
        assertEquals(Set.of("chat-7", "repeat_ping-1", "untagged"), deliverClear("42"));
        assertEquals(Set.of("chat-42", "chat-42-b", "chat-7", "repeat_ping-1", "untagged"), deliverClear("4"));
    }

    @Test
    public void clearMatchesRepeatPingByItsOwnPrefixAndNothingWithoutAValue() {
        // "repeat_ping" removes only "repeat_ping-1"; with no value at all, nothing is removed.
        assertEquals(Set.of("chat-42", "chat-42-b", "chat-7", "untagged"), deliverClear("repeat_ping"));
        assertEquals(Set.of("chat-42", "chat-42-b", "chat-7", "repeat_ping-1", "untagged"), deliverClear(null));
    }

    @Test
    public void otherMessagesReachTheWebLayer() throws Exception {
        call("PushNotifications", "addListener", "{\"eventName\":\"pushNotificationReceived\"}");

        service().onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").addData("chat", "42").build());
        // Runs the work queued on the main looper so the JavaScript evaluation has happened before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(bridge.getWebView()).getLastEvaluatedJavascript().contains("\"data\":{\"chat\":\"42\"}"));
    }

    /** Posts a set of notifications, delivers a clear message and returns the tags still shown. */
    private Set<String> deliverClear(String chatId) {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Each call starts from an empty shade, since one test calls this twice and would
        // otherwise see the first call's leftovers.
        manager.cancelAll();
        Notification notification = new Notification.Builder(activity, "chat").setSmallIcon(android.R.drawable.ic_dialog_email).build();
        int id = 0;
        for (String tag : Arrays.asList("chat-42", "chat-42-b", "chat-7", "repeat_ping-1")) {
            manager.notify(tag, ++id, notification);
        }
        // The fifth notification has no tag and is reported as "untagged".
        manager.notify(++id, notification);

        RemoteMessage.Builder message = new RemoteMessage.Builder("app@fcm.googleapis.com").addData("type", "clear");
        if (chatId != null) {
            message.addData("clear", chatId);
        }
        service().onMessageReceived(message.build());

        Set<String> shown = new TreeSet<>();
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            shown.add(active.getTag() == null ? "untagged" : active.getTag());
        }
        return shown;
    }

    private RalvizoMessagingService service() {
        return Robolectric.buildService(RalvizoMessagingService.class).create().get();
    }
}
