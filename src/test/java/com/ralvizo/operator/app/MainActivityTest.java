/*
 * Checks that launching MainActivity through AppHost's setup leaves a bridge whose WebView is
 * attached to a window and which has both the RalvizoAndroid and PushNotifications plugins
 * registered, then prints the loaded URL and the plugin classes.
 */
package com.ralvizo.operator.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.PluginHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHost {

    @Test
    public void startsTheBridgeWithBothPlugins() {
        PluginHandle ralvizo = bridge.getPlugin("RalvizoAndroid");
        PluginHandle push = bridge.getPlugin("PushNotifications");
        assertNotNull(bridge.getWebView());
        // Being attached shows the activity placed the bridge's WebView in its window.
        assertTrue(bridge.getWebView().isAttachedToWindow());
        assertNotNull(ralvizo);
        assertNotNull(push);
        System.out.println("MainActivity up: WebView at " + bridge.getWebView().getUrl() + ", plugins RalvizoAndroid ("
            + ralvizo.getInstance().getClass().getSimpleName() + "), PushNotifications ("
            + push.getInstance().getClass().getSimpleName() + ")");
    }
}
