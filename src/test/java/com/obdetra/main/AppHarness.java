package com.obdetra.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.obdetra.common.BaseActivity;
import com.obdetra.common.CommonUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** What the tests share: the backend stand-in on this machine, and waiting for the app's background work. */
abstract class AppHarness {
    static final File DATA = new File("stubs/server");
    static final String HOST = "http://127.0.0.1:18080/";
    static BackendServer backend;

    /** Records what the page's WebView POSTs, and whether it may be debugged, which Robolectric's WebView drops. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        String postedUrl;
        String postedData;
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = new String(postData);
        }
    }

    /** The device's geocoder, which knows the places a test gives it. */
    @Implements(Geocoder.class)
    public static class KnownPlaces {
        static final List<Address> places = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return places;
        }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Has the backend answer name with body, and the rest as its own data files do. */
    void serve(String name, String body) throws Exception {
        if (backend.folder == DATA) {
            for (File file : DATA.listFiles()) if (file.isFile()) Files.copy(file.toPath(), new File(temp.getRoot(), file.getName()).toPath());
            backend.folder = temp.getRoot();
        }
        Files.write(new File(backend.folder, name).toPath(), body.getBytes("UTF-8"));
    }

    /** Gives the app's requests under way time to be answered. */
    static void settle() throws InterruptedException {
        Thread.sleep(300);
        idle();
    }

    @Before
    public void resetBackend() throws Exception {
        if (backend == null) backend = new BackendServer(BackendServer.PORT, DATA);
        backend.folder = DATA;
        backend.requests.clear();
        BaseActivity.actList.clear(); // a new process starts with no activity open
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the dialog on screen, as a user would. */
    static AlertDialog press(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void saveConfig() throws Exception {
        CommonUtil.setLocalDataString(context(), "config", new String(Files.readAllBytes(new File(DATA, "config.json").toPath()), "UTF-8"));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    static BackendServer.Request waitForRequest(String path) throws InterruptedException {
        waitFor(() -> find(path) != null);
        return find(path);
    }

    static BackendServer.Request find(String path) {
        synchronized (backend.requests) {
            for (BackendServer.Request request : backend.requests) if (request.path.equals(path)) return request;
        }
        return null;
    }

    /** WebViewActivity as Main2ViewActivity starts it, with the saved config; the terms were agreed before. */
    static WebViewActivity startWebView(Intent intent) throws Exception {
        saveConfig();
        CommonUtil.setLocalDataString(context(), "firstLoading", "y");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        waitForRequest("/push_count.json");
        waitForRequest("/launched.json");
        return activity;
    }

    static String loadedUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }
}
