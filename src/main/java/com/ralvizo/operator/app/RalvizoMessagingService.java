/*
 * Intercepts incoming FCM messages before the Capacitor push plugin sees them. Data messages typed
 * "clear" cancel active notifications whose tag starts with a chat-based prefix followed by no
 * letter or digit. Every other message goes to the parent service for normal delivery.
 */
package com.ralvizo.operator.app;

import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class RalvizoMessagingService extends MessagingService {

    private static final String CHAT_TAG_PREFIX = "chat-";
    private static final String REPEAT_PING_KEY = "repeat_ping";
    private static final String TYPE_CLEAR = "clear";

    // Data messages of type "clear" cancel matching active notifications instead of
    // being handed to the plugin.
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // A missing type returns null here and falls through to the parent.
        if (TYPE_CLEAR.equals(data.get("type"))) {
            clear(data.get("clear"));
            return;
        }
        super.onMessageReceived(message);
    }

    private void clear(String chatId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (chatId == null || manager == null) {
            return;
        }
        // The special value repeat_ping clears tags starting with "repeat_ping". Any other id, for
        // example "42", clears every tag starting with "chat-42". A letter or digit right after the
        // prefix means another id, so "chat-420" stays.
        String prefix = REPEAT_PING_KEY.equals(chatId) ? REPEAT_PING_KEY : CHAT_TAG_PREFIX + chatId;
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            String tag = active.getTag();
            // Untagged notifications never match. cancel needs both the tag and the id to target
            // the right one.
            if (tag != null && tag.startsWith(prefix)
                    && (tag.length() == prefix.length() || !Character.isLetterOrDigit(tag.charAt(prefix.length())))) {
                manager.cancel(tag, active.getId());
            }
        }
    }
}
