/*
 * Drives SplashActivity through its startup paths against the per-test server that PapaTestBase
 * starts. A normal start downloads the default background, records its stamp, caches the picture
 * and hands off to MainActivity, and a second start with the same stamp reuses the cache. Three
 * failure starts each show a notice and finish. A third test pins literal resource ids and view id
 * runs to the names the code expects.
 */
package com.app.papa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SplashActivityTest extends PapaTestBase {

    /**
     * setup() takes the activity through create, start and resume, so its startup work begins at
     * once; each call builds a fresh activity.
     */
    private SplashActivity runSplash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void startDownloadsBackgroundThenOpensMainWithFeed() throws Exception {
        SplashActivity splash = runSplash();
        // peekNextStartedActivity leaves the intent queued, so nextStarted below can still take it
        // and check that it resolves.
        waitFor("PaPaMain", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent main = nextStarted(splash);
        assertEquals("PaPaMain", main.getAction());
        assertTrue(splash.isFinishing());
        assertEquals("http://localhost:" + server.port() + "/cgi-bin/", AppConfig.ServerURL);
        assertNotNull(AppConfig.ABOUT_INS);
        // The stored stamp is the server file's modification time in whole seconds; a lastModified
        // of 5000 ms is stored as 5.
        assertEquals(new File(imgDir, "default_bak").lastModified() / 1000, prefs().getInt("last_bak", 0));
        File cached = new File(AppConfig.USER_HEAD_DIR_PATH, AppConfig.DEFAULT_NAME);
        assertTrue(cached.isFile());
        assertEquals(96, AppConfig.DEFAULT_BAK.getWidth());

        MainActivity home = start(MainActivity.class, main);
        assertNotNull(home.findViewById(R.id.ptrl_new_frag));

        // same stamp on the next start: the cached picture is used, nothing is downloaded
        Bitmap mark = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(cached)) {
            mark.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SplashActivity again = runSplash();
        waitFor("PaPaMain again", () -> shadowOf(again).peekNextStartedActivity() != null);
        // A width of 5 can only come from the overwritten cache file, so the unchanged stamp
        // stopped a second download.
        assertEquals(5, AppConfig.DEFAULT_BAK.getWidth());
    }

    @Test
    public void noNetworkNoSdCardOrNoServerShowsNoticeAndCloses() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network is kept so it can be restored; each case breaks one precondition
        // and restores it before the next.
        android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity offline = runSplash();
        // This notice appears during setup itself, so no waiting is needed, unlike the server-down
        // case.
        assertEquals("网络连接未打开，请连接网络重新进入应用", ShadowToast.getTextOfLatestToast());
        assertTrue(offline.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(connected);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        SplashActivity noCard = runSplash();
        assertEquals("该应用需要SD卡~", ShadowToast.getTextOfLatestToast());
        assertTrue(noCard.isFinishing());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server.stop();
        // With the server stopped, the failure only comes back from a background request, so the
        // toast must be awaited while the looper runs.
        SplashActivity serverDown = runSplash();
        waitForToast("出现网络错误，请检查网络重新打开APP");
        assertTrue(serverDown.isFinishing());
    }

    @Test
    public void literalResourceIdsAreTheFacesAndBackgrounds() {
        // Checks that the sixteen ids from the literal base are grin_face_001 to grin_face_016 in
        // order; n=0 gives 001, n=15 gives 016.
        for (int n = 0; n < 16; n++) {
            assertEquals(String.format("grin_face_%03d", n + 1), app().getResources().getResourceEntryName(2130837627 + n));
        }
        for (int n = 0; n < 3; n++) {
            assertEquals("art_list_bak_0" + n, app().getResources().getResourceEntryName(2130837574 + n));
        }
        // Each view id run must be contiguous: first+5 is last (six ids), and face 001+15 is face
        // 016. UserTest relies on this when it clicks iv_send_dialog_face_001 + 2.
        assertEquals(R.id.iv_post_art_img_first + 5, R.id.iv_post_art_img_last);
        assertEquals(R.id.iv_send_dialog_face_001 + 15, R.id.iv_send_dialog_face_016);
        assertEquals(R.id.iv_view_art_img_001 + 5, R.id.iv_view_art_img_006);
    }
}
