package com.app.papa;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import server.PapaServer;

/** A fresh server stand-in for each test, on port 0 with its own image folder; helpers the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class PapaTestBase {
    static PapaServer server;
    static File imgDir;

    @After
    public void stopServer() {
        server.stop();
        if (AppConfig.db != null) AppConfig.db.close();
        AppConfig.db = null;
    }

    /** The server, and what SplashActivity and MainActivity set up before any other screen runs. */
    @Before
    public void setUpApp() throws Exception {
        imgDir = Files.createTempDirectory("papa-img").toFile();
        Files.copy(new File("stubs/server/img/default_bak").toPath(), new File(imgDir, "default_bak").toPath());
        server = new PapaServer(0, imgDir);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String host = "localhost:" + server.port();
        AppConfig.DirServerURL = "http://" + host + "/cgi-bin/";
        AppConfig.ServerURL = AppConfig.DirServerURL;
        AppConfig.ImgServerURL = "http://" + host + "/img/";
        AppConfig.UserHeadURL = AppConfig.ImgServerURL + "/head";
        File data = new File(Environment.getExternalStorageDirectory(), "papa");
        AppConfig.ABSOLUTE_DATA_DIR_PATH = data.getPath();
        AppConfig.USER_HEAD_DIR_PATH = new File(data, "head").getPath();
        new File(data, "head").mkdirs();
        AppConfig.view_list = new ArrayList<Integer>();
        AppConfig.save_list = new ArrayList<Integer>();
        AppConfig.art_stamp_map = new HashMap<String, String>();
        AppConfig.NEW_INFO_DETAIL_CONTENT = null;
        AppConfig.MAX_POST_A_DAY = 5;
        AppConfig.FETCH_THREAD_RUN = false;
        ShadowToast.reset();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("papa", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until `done` holds (background tasks do real HTTP on real threads). */
    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void waitForToast(String text) {
        waitFor("toast " + text, () -> ShadowToast.showedToast(text));
    }

    /** POSTs a form straight to the server, as another device would; returns the reply's JSON. */
    static JSONObject call(String endpoint, String... kv) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.ServerURL + endpoint).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(FormPostTask.form(kv).getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(AppConfig.ReadInputStream(in).substring(1));
        }
    }

    /** Registers `name` (if new) and logs in from another device; returns the session key. */
    static long session(String name) throws Exception {
        call("papa_reg", "UserName", name, "Password", "pw");
        return call("papa_login", "UserName", name, "Password", "pw").getLong("session_key");
    }

    /** Logs `name` in on this device the way LoginActivity stores it. */
    static long loginHere(String name) throws Exception {
        long key = session(name);
        prefs().edit().putString("user", name).putLong("session_key", key).commit();
        AppConfig.db = new DBHelper(app(), "_" + name + "_papa.db", null, 1).getWritableDatabase();
        return key;
    }

    /** The screen the activity started next, checked to resolve through the manifest. */
    static Intent nextStarted(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        if (next == null) fail("no activity started");
        if (next.getComponent() == null
                && app().getPackageManager().resolveActivity(next, 0) == null) {
            fail("intent does not resolve: " + next);
        }
        return next;
    }

    /** A small picture, stored as the server keeps an uploaded image or a head. */
    static void putImage(String path) throws Exception {
        File f = new File(imgDir, path);
        f.getParentFile().mkdirs();
        try (OutputStream out = new java.io.FileOutputStream(f)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The rows a list shows (the library's header and footer left out). */
    @SuppressWarnings("unchecked")
    static java.util.List<HashMap<String, Object>> rows(android.widget.ListView list) {
        java.util.List<HashMap<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof HashMap) rows.add((HashMap<String, Object>) list.getItemAtPosition(i));
        }
        return rows;
    }

    /** The text a screen's TextView `id` shows. */
    static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    /** Types `s` into the screen's EditText `id`. */
    static void type(Activity a, int id, String s) {
        ((android.widget.EditText) a.findViewById(id)).setText(s);
    }

    /** Lays the list out `height` pixels high. */
    static void layout(android.widget.AbsListView list, int height) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
    }

    /** Shows every row and lets the list come to rest there, as a user scrolling to the bottom. */
    static void scrollToBottom(android.widget.AbsListView list) throws Exception {
        layout(list, 20000);
        java.lang.reflect.Field f = android.widget.AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        ((android.widget.AbsListView.OnScrollListener) f.get(list))
                .onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Presses a button of the dialog shown last. */
    static void press(int which) {
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The result a cropper gives: a small picture in the "data" extra. */
    static Intent cropped(int color) {
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        return new Intent().putExtra("data", bmp);
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
