package com.ralvizo.operator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RalvizoAndroidPluginTest extends AppHost {

    @Test
    public void pushConfiguredFindsTheShippedGoogleAppId() throws Exception {
        assertTrue(call("pushConfigured", "{}").contains("\"configured\":true"));
    }

    @Test
    public void setSystemBarsBackgroundPaintsTheWebViewParentAndTheDecorView() throws Exception {
        assertTrue(call("setSystemBarsBackground", "{\"color\":\"#123456\"}").contains("\"success\":true"));

        View parent = (View) bridge.getWebView().getParent();
        assertEquals(0xFF123456, ((ColorDrawable) parent.getBackground()).getColor());
        assertEquals(0xFF123456, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
    }

    @Test
    public void setSystemBarsBackgroundRejectsAMissingOrMalformedColor() throws Exception {
        assertTrue(call("setSystemBarsBackground", "{}").contains("Invalid color"));
        assertTrue(call("setSystemBarsBackground", "{\"color\":\"bluish\"}").contains("Invalid color"));
    }

    @Test
    public void downloadFileQueuesACleanedNameIntoDownloadsRalvizo() throws Exception {
        String answer = call("downloadFile",
            "{\"url\":\"https://app.example/files/7\",\"filename\":\"../report.pdf\",\"mimeType\":\"application/pdf\"}");
        assertTrue(answer.contains("\"queued\":true"));
        call("downloadFile", "{\"url\":\"https://app.example/files/8\",\"filename\":\"notes\"}");

        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals(2, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("https://app.example/files/7", request.getUri().toString());
        assertEquals("_report.pdf", request.getTitle());
        assertTrue(request.getDestination().getPath().endsWith("/Download/Ralvizo/_report.pdf"));
        assertEquals("application/pdf", request.getMimeType());
        assertNull(shadowOf(downloads.getRequest(1)).getMimeType());
    }

    @Test
    public void downloadFileRejectsOtherSchemesHostsAndPorts() throws Exception {
        for (String url : new String[] {"http://app.example/f", "https://app.example.evil/f", "https://app.example:443/f"}) {
            assertTrue(url, call("downloadFile", "{\"url\":\"" + url + "\"}").contains("Only app.example downloads are allowed"));
        }
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void safeFilenameKeepsTheNameInsideItsFolder() {
        assertEquals("_a_b.pdf", RalvizoAndroidPlugin.safeFilename("../a/b.pdf"));
        assertEquals("a_b_c_d", RalvizoAndroidPlugin.safeFilename("a\\b:c\u0007d"));
        assertEquals(180, RalvizoAndroidPlugin.safeFilename("x".repeat(200)).length());
        assertEquals("file", RalvizoAndroidPlugin.safeFilename("..."));
        assertEquals("file", RalvizoAndroidPlugin.safeFilename(null));
    }

    @Test
    public void openFileHandsACachedAttachmentToAViewer() throws Exception {
        File file = cached("chat-downloads/photo.png");
        assertTrue(call("openFile", "{\"uri\":\"file://" + file + "\",\"mimeType\":\"image/png\"}").contains("\"opened\":true"));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content://com.ralvizo.operator.app.fileprovider/chat_downloads/photo.png", intent.getDataString());
        assertEquals("image/png", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(call("openFile", "{\"uri\":\"file://" + file + "\",\"mimeType\":\"image/png\"}").contains("\"opened\":false"));
    }

    @Test
    public void openFileRejectsAnythingButAFileUnderChatDownloads() throws Exception {
        File folder = cached("chat-downloads/a.pdf").getParentFile();
        cached("secret.pdf");
        cached("chat-downloads2/b.pdf");
        assertTrue(call("openFile", "{\"uri\":\"" + folder + "/a.pdf\"}").contains("mimeType is required"));
        for (String path : new String[] {folder + "/../secret.pdf", folder + "2/b.pdf", folder.getPath(), folder + "/gone.pdf"}) {
            assertTrue(path, call("openFile", "{\"uri\":\"" + path + "\",\"mimeType\":\"application/pdf\"}")
                .contains("Not a downloaded attachment"));
        }
    }

    @Test
    public void installSourceIsTheStoreOnlyForPlay() throws Exception {
        assertTrue(call("installSource", "{}").contains("\"fromStore\":false"));
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), null, "com.android.vending");
        assertTrue(call("installSource", "{}").contains("\"fromStore\":true"));
    }

    @Test
    public void openNotificationSettingsStartsTheAppScreenInANewTask() throws Exception {
        assertTrue(call("openNotificationSettings", "{}").contains("\"success\":true"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(activity.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(call("openNotificationSettings", "{}").contains("Unable to open notification settings"));
    }

    private File cached(String path) throws Exception {
        File file = new File(activity.getCacheDir(), path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }
}
