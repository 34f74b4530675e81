package com.ralvizo.operator.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHost {

    @Test
    public void startsTheBridgeWithBothPlugins() {
        assertNotNull(bridge.getWebView());
        assertTrue(bridge.getWebView().isAttachedToWindow());
        assertNotNull(bridge.getPlugin("RalvizoAndroid"));
        assertNotNull(bridge.getPlugin("PushNotifications"));
        System.out.println("MainActivity up: WebView at " + bridge.getWebView().getUrl() + ", plugins RalvizoAndroid ("
            + bridge.getPlugin("RalvizoAndroid").getInstance().getClass().getSimpleName() + "), PushNotifications ("
            + bridge.getPlugin("PushNotifications").getInstance().getClass().getSimpleName() + ")");
    }
}
