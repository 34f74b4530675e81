/*
 * Starts the Capacitor bridge activity with the custom plugin registered before super.onCreate
 * builds the bridge.
 */
package com.ralvizo.operator.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(RalvizoAndroidPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
