/*
 * Bridges the web layer to native Android services through a Capacitor plugin exposed as
 * "RalvizoAndroid". The web layer can check push setup, recolour the system bars, queue a
 * download, open a cached attachment, read the install source and open notification settings. Each
 * method reads its arguments from the PluginCall and finishes by resolving or rejecting it. No
 * state is kept between calls beyond constants. downloadFile sends files to the public Downloads
 * folder after cleaning the name with safeFilename, while openFile only accepts files already
 * under the cache's chat-downloads folder.
 */
package com.ralvizo.operator.app;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;

@CapacitorPlugin(name = "RalvizoAndroid")
public class RalvizoAndroidPlugin extends Plugin {

    private static final String CACHE_DOWNLOAD_DIR = "chat-downloads";
    private static final String DOWNLOAD_HOST = "app.example";
    private static final String DOWNLOAD_SUBFOLDER = "Ralvizo";
    private static final int MAX_FILENAME_LENGTH = 180;
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    // True only when the google_app_id string resource is defined.
    @PluginMethod
    public void pushConfigured(PluginCall call) {
        // getIdentifier returns 0 when no resource by that name exists, so the check works by name
        // at runtime instead of through a compiled R field.
        int id = getContext().getResources().getIdentifier("google_app_id", "string", getContext().getPackageName());

        JSObject ret = new JSObject();
        ret.put("configured", id != 0);
        call.resolve(ret);
    }

    @PluginMethod
    public void setSystemBarsBackground(PluginCall call) {
        int color;
        try {
            // A missing color leaves the empty default, which parseColor rejects with
            // StringIndexOutOfBoundsException, and a malformed one with IllegalArgumentException,
            // so the call is rejected.
            color = Color.parseColor(call.getString("color", ""));
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException ex) {
            call.reject("Invalid color");
            return;
        }

        // View changes must run on the UI thread.
        getActivity().runOnUiThread(() -> {
            // Paint both the web view's parent and the window's decor view.
            ((View) getBridge().getWebView().getParent()).setBackgroundColor(color);
            getActivity().getWindow().getDecorView().setBackgroundColor(color);
        });
        // Resolves right away, without waiting for the UI-thread task to paint.
        call.resolve();
    }

    // Queues the download through DownloadManager into the public Downloads/Ralvizo
    // folder; only available on API 29+.
    @PluginMethod
    public void downloadFile(PluginCall call) {
        // Older versions resolve with queued false instead of rejecting, so the caller can use
        // another path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            JSObject ret = new JSObject();
            ret.put("queued", false);
            call.resolve(ret);
            return;
        }

        Uri uri = Uri.parse(call.getString("url", ""));
        // Only https on exactly this host with no explicit port passes. getPort returns -1 only
        // when no port is written, so even ":443" is refused, and an empty url has a null scheme.
        if (!"https".equals(uri.getScheme()) || !DOWNLOAD_HOST.equals(uri.getHost()) || uri.getPort() != -1) {
            call.reject("Only app.example downloads are allowed");
            return;
        }

        // The name is cleaned before it becomes both the notification title and the path under
        // Downloads.
        String fileName = safeFilename(call.getString("filename", ""));

        DownloadManager.Request request = new DownloadManager.Request(uri)
            .setTitle(fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, DOWNLOAD_SUBFOLDER + "/" + fileName);

        String mimeType = call.getString("mimeType", "");
        // When no type is given, DownloadManager is left to work out the type itself.
        if (mimeType != null && !mimeType.isEmpty()) {
            request.setMimeType(mimeType);
        }

        // Any failure to get the service or to enqueue becomes a rejection carrying the cause.
        try {
            DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
        } catch (Exception error) {
            call.reject("Unable to start the download", error);
            return;
        }

        JSObject ret = new JSObject();
        ret.put("queued", true);
        call.resolve(ret);
    }

    // Opens a cached chat attachment in an app that handles its MIME type. The path is
    // canonicalized and accepted only inside chat-downloads before it is handed to the provider.
    @PluginMethod
    public void openFile(PluginCall call) {
        String mimeType = call.getString("mimeType", "");
        if (mimeType == null || mimeType.isEmpty()) {
            call.reject("mimeType is required");
            return;
        }

        File file;
        try {
            // Both paths are made canonical so that ".." segments and symlinks are resolved before
            // the prefix comparison.
            File cacheRoot = new File(getContext().getCacheDir(), CACHE_DOWNLOAD_DIR).getCanonicalFile();
            String path = Uri.parse(call.getString("uri", "")).getPath();
            file = new File(path != null ? path : "").getCanonicalFile();
            // The added separator stops a sibling such as "chat-downloads2/x" from matching, and
            // the root itself fails because it lacks the trailing separator. isFile also rules out
            // directories.
            if (!file.getPath().startsWith(cacheRoot.getPath() + File.separator) || !file.isFile()) {
                call.reject("Not a downloaded attachment");
                return;
            }
        } catch (IOException error) {
            call.reject("Not a downloaded attachment", error);
            return;
        }

        // The file is handed over as a content URI under the package name plus ".fileprovider", so
        // the viewer reads it through the read grant below and not by raw path.
        Uri contentUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(contentUri, mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        boolean opened = false;
        try {
            // When no app handles the MIME type, the call resolves with opened false instead of
            // rejecting.
            getActivity().startActivity(intent);
            opened = true;
        } catch (ActivityNotFoundException ignored) {}

        JSObject ret = new JSObject();
        ret.put("opened", opened);
        call.resolve(ret);
    }

    // Replaces path separators and control characters, strips leading dots and caps
    // the length so the name stays inside Downloads/Ralvizo.
    static String safeFilename(String filename) {
        // Slashes, backslashes, colons and control characters become "_", then whitespace is
        // trimmed and leading dots removed. For example "../a/b.pdf" becomes ".._a_b.pdf" and then
        // "_a_b.pdf".
        String name = (filename == null ? "" : filename)
            .replaceAll("[/\\\\:\\p{Cntrl}]", "_")
            .trim()
            .replaceAll("^\\.+", "");
        // The cut counts UTF-16 chars, keeping the first 180.
        if (name.length() > MAX_FILENAME_LENGTH) {
            name = name.substring(0, MAX_FILENAME_LENGTH);
        }
        // Null, blank or all-dot input such as "..." ends up empty and falls back to "file".
        return name.isEmpty() ? "file" : name;
    }

    // Whether this build was installed from Google Play.
    @PluginMethod
    public void installSource(PluginCall call) {
        JSObject ret = new JSObject();
        // An unknown or null installer makes fromStore false.
        ret.put("fromStore", PLAY_STORE_PACKAGE.equals(installingPackage()));
        call.resolve(ret);
    }

    private String installingPackage() {
        PackageManager pm = getContext().getPackageManager();
        String packageName = getContext().getPackageName();
        try {
            // getInstallSourceInfo exists from API 30; older versions use getInstallerPackageName.
            // Either lookup failing returns null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return pm.getInstallSourceInfo(packageName).getInstallingPackageName();
            }
            return pm.getInstallerPackageName(packageName);
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
            return null;
        }
    }

    // Opens the app's notification settings, or the app details screen before API 26.
    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        String packageName = getContext().getPackageName();
        Intent intent;
        // The per-app notification screen exists from API 26 and needs the package passed as an
        // extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null));
        }
        // NEW_TASK starts the settings screen in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception error) {
            call.reject("Unable to open notification settings", error);
        }
    }
}
