/*
 * Tests the home screen: the article feed in its pull-to-refresh list, the head tabs that change
 * what that feed lists, turning a location into area names, the menu and buttons that follow the
 * login, and the exit path. The helpers share the `home` field: openHome sets it and feed, list,
 * waitRows and tab read it, so openHome or a direct assignment must come first. twelveArticles
 * seeds the server, so feed order, page sizes and day labels can be checked by title. A shadow
 * Geocoder lets a test choose the address a location resolves to.
 */
package com.app.papa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends PapaTestBase {
    /**
     * Seconds in a day, matching the Unix-second post times.
     */
    static final long DAY = 86400;
    final long now = System.currentTimeMillis() / 1000;

    private MainActivity home;

    private MainActivity openHome() {
        home = start(MainActivity.class, new Intent("PaPaMain"));
        return home;
    }

    private NewFragment feed() {
        // Tests keep casting to NewFragment after switching tabs, so each tab must be served by
        // this one fragment in the container.
        return (NewFragment) home.getFragmentManager().findFragmentById(R.id.main_frag_container);
    }

    private ListView list() {
        // The ListView inside the pull-to-refresh wrapper; its items include header positions
        // besides the article rows.
        return ((PullToRefreshListView) home.findViewById(R.id.ptrl_new_frag)).getRefreshableView();
    }

    private List<HashMap<String, Object>> waitRows(int n) {
        waitFor(n + " rows", () -> rows(list()).size() == n);
        return rows(list());
    }

    private void tab(int id) {
        home.onClickHead(home.findViewById(id));
    }

    /** twelve articles, one a day, of three authors; article i has heat 3*i (i viewed) */
    private void twelveArticles() {
        for (int i = 0; i < 12; i++) {
            // Ids come out 1 to 12 in loop order, so article(1) is title0, the newest; authors
            // cycle author0, author1, author2.
            int id = server.addArticle("author" + i % 3, "title" + i, "content of article " + i, 0, now - DAY * i - 60);
            server.article(id).viewed = i;
        }
    }

    @Test
    public void feedShowsNewestPagesRefreshesLoadsImagesAndOpensArticle() throws Exception {
        twelveArticles();
        long newest = server.article(1).postTime;
        // Only the newest article gets an image, and only its author, author0, gets a head image.
        server.article(1).imgCount = 1;
        putImage("author0/_" + newest + "_0");
        putImage("head/author0_0");
        openHome();

        List<HashMap<String, Object>> rows = waitRows(10);
        assertEquals("title0", rows.get(0).get("title"));
        // Feed day labels carry a posted prefix; article 3 was posted 3 days and 60 seconds ago.
        assertEquals("发布0天前", rows.get(0).get("day"));
        assertEquals("发布3天前", rows.get(3).get("day"));
        assertEquals(3, rows.get(3).get("viewed"));
        assertEquals(0, rows.get(3).get("saved"));

        // head and first article image: downloaded, cached, shown
        File art = new File(AppConfig.ABSOLUTE_DATA_DIR_PATH, "author0/_" + newest + "_0");
        File head = new File(AppConfig.USER_HEAD_DIR_PATH, "author0");
        // Both downloads must end up as files under the data and head directories before the row
        // shows them.
        waitFor("images cached", () -> art.isFile() && head.isFile());
        waitFor("image shown", () -> rows(list()).get(0).get("back_img") instanceof Bitmap
                && rows(list()).get(0).get("author_img") != AppConfig.DEFAULT_ROUND_FACE);

        feed().onPullUpToRefresh(null);
        // Pulling up adds the remaining 2 of 12.
        rows = waitRows(12);
        assertEquals("title11", rows.get(11).get("title"));
        feed().onPullUpToRefresh(null);
        waitForToast("没有更多");

        server.addArticle("author1", "fresh", "a new article", 0, now);
        // Pulling down reloads just the first page, so the 13th article, "fresh", heads a list of
        // 10 again.
        feed().onPullDownToRefresh(null);
        waitFor("refreshed", () -> rows(list()).size() == 10 && "fresh".equals(rows(list()).get(0).get("title")));

        int pos = 0;
        while (!(list().getItemAtPosition(pos) instanceof HashMap)) pos++;
        feed().onItemClick(list(), null, pos, 0);
        Intent view = nextStarted(home);
        assertEquals("PaPaViewArt", view.getAction());
        // The clicked row is "fresh", the 13th article added.
        assertEquals(13, view.getIntExtra("art_id", 0));
    }

    @Test
    public void tabsRecommendedSameAreaAndUpdated() throws Exception {
        call("papa_reg", "UserName", "sz", "Password", "pw");
        // Logging in with area fields gives user sz an area for the same-area tab.
        call("papa_login", "UserName", "sz", "Password", "pw", "MainArea", "深圳", "SecondArea", "南山区",
                "Lat", "22.5", "Lng", "113.9");
        twelveArticles();
        int local = server.addArticle("sz", "local news", "from nanshan district", 0, now - 5 * DAY - 30);
        // Article 2 now has the newest update time, so it leads the updated tab.
        server.article(2).uptTime = now - 1;
        // After recreate the container must hold exactly one view, and the static new_frag must be
        // the fragment shown.
        home = Robolectric.buildActivity(MainActivity.class, new Intent("PaPaMain")).setup().recreate().get();
        assertEquals("one feed after a recreate", 1,
                ((android.view.ViewGroup) home.findViewById(R.id.main_frag_container)).getChildCount());
        assertSame(MainActivity.new_frag, feed());
        waitRows(10);

        tab(R.id.tv_main_head_rec);
        List<HashMap<String, Object>> rows = waitRows(10);
        assertEquals("title11", rows.get(0).get("title"));
        // Recommended rows put the author in the day field; title11 is by author2 because 11 mod 3
        // is 2.
        assertEquals("author2", rows.get(0).get("day"));
        assertEquals("title2", rows.get(9).get("title"));
        feed().onPullUpToRefresh(null);
        // The next page brings all 13 articles, the local one included.
        waitFor("next heat page", () -> rows(list()).size() == 13);
        assertEquals("title0", rows(list()).get(11).get("title"));

        Object dialog = ShadowDialog.getLatestDialog();
        tab(R.id.tv_main_head_rec);
        // Re-tapping the active tab shows no new dialog, so no request is made.
        assertSame("the active tab sends nothing", dialog, ShadowDialog.getLatestDialog());

        tab(R.id.tv_main_head_same_area);
        assertEquals("您未登陆！", ShadowToast.getTextOfLatestToast());
        prefs().edit().putString("user", "sz").commit();
        // With no area known yet, the same-area tab is refused with a toast.
        AppConfig.InitLocationInfo();
        tab(R.id.tv_main_head_same_area);
        assertEquals("暂未获得您的地址，请稍后再试", ShadowToast.getTextOfLatestToast());

        AppConfig.MAIN_AREA_NAME = "深圳";
        AppConfig.SECOND_AREA_NAME = "南山区";
        tab(R.id.tv_main_head_same_area);
        rows = waitRows(1);
        // Only sz's article matches both areas; the second area shows in the day field.
        assertEquals("tapped again once the address is known", local, rows.get(0).get("id"));
        assertEquals("南山区", rows.get(0).get("day"));
        feed().onPullDownToRefresh(null);
        rows = waitRows(1);
        // A pull-down keeps the same-area query instead of going back to the newest feed.
        assertEquals("the refresh keeps the area", local, rows.get(0).get("id"));

        tab(R.id.tv_main_head_upt);
        rows = waitRows(10);
        assertEquals("title1", rows.get(0).get("title"));
        // The updated tab labels rows by update time, so title1, updated a second ago, reads 0
        // days.
        assertEquals("更新0天前", rows.get(0).get("day"));
        assertEquals("更新2天前", rows.get(2).get("day"));
    }

    private void locate(String province, String city, String district) {
        // Sets a network fix and the address the shadow geocoder returns, then opens home and runs
        // the main looper so the location callback has run when this returns.
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(22.53);
        fix.setLongitude(113.93);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        Address a = new Address(Locale.CHINA);
        a.setAdminArea(province);
        a.setLocality(city);
        a.setSubLocality(district);
        AddressShadow.address = a;
        openHome();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The platform's geocoder, answering with the address a test gives. */
    @Implements(Geocoder.class)
    public static class AddressShadow {
        /**
         * Set by locate before the home screen asks for an address.
         */
        static Address address;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Gives the test's address whatever the coordinates or the maximum asked for.
            return List.of(address);
        }
    }

    @Test
    @Config(shadows = AddressShadow.class)
    public void locationSetsPositionAndAreas() {
        locate("广东省", "深圳市", "南山区");
        assertEquals(22.53, AppConfig.MY_POS_LAT, 1e-9);
        assertEquals(113.93, AppConfig.MY_POS_LNG, 1e-9);
        // For a city under a province, "深圳市" loses its suffix to become the main area, and the
        // district is the second area.
        assertEquals("深圳", AppConfig.MAIN_AREA_NAME);
        assertEquals("南山区", AppConfig.SECOND_AREA_NAME);

        locate("广东省", "佛山市", "禅城区");
        // Here the expected main area is the province, and the second area is the city with its
        // suffix kept.
        assertEquals("广东", AppConfig.MAIN_AREA_NAME);
        assertEquals("佛山市", AppConfig.SECOND_AREA_NAME);

        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class, new Intent("PaPaMain")).setup();
        closed.pause().stop().destroy();
        AppConfig.InitLocationInfo();
        closed.get().mLocationClient.requestLocation();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After the screen is destroyed, a requested fix must not set the areas that
        // InitLocationInfo cleared.
        assertNull("a closed screen takes no more locations", AppConfig.MAIN_AREA_NAME);

        locate("广东省", null, "禅城区");
        assertEquals(22.53, AppConfig.MY_POS_LAT, 1e-9);
        // Without a city the position is still stored, but no main area is set.
        assertNull("no city: no area", AppConfig.MAIN_AREA_NAME);
    }

    @Test
    public void aboutAndButtonsFollowTheLogin() throws Exception {
        // The about text comes from the server's global settings, and the about screen shows it
        // unchanged.
        AppConfig.ABOUT_INS = call("papa_global_set", "Version", "2").getString("about_ins");
        openHome();
        shadowOf(home).clickMenuItem(R.id.main_about);
        AboutActivity about = start(AboutActivity.class, nextStarted(home));
        assertEquals(AppConfig.ABOUT_INS, ((TextView) about.findViewById(R.id.tv_about)).getText().toString());

        home.onClickHead(home.findViewById(R.id.tv_main_head_post));
        assertEquals("PaPalogin", nextStarted(home).getAction());
        home.onClickBottom(home.findViewById(R.id.ll_main_bottom_user));
        assertEquals("PaPalogin", nextStarted(home).getAction());
        home.onClickBottom(home.findViewById(R.id.btn_main_bottom_post));
        // As a guest, the head post button and the user button open the login screen, while the
        // bottom post button only shows a toast.
        assertEquals("登陆用户才能发布文章", ShadowToast.getTextOfLatestToast());

        loginHere("me");
        home.onClickHead(home.findViewById(R.id.tv_main_head_post));
        assertEquals("PaPaPostArt", nextStarted(home).getAction());
        home.onClickBottom(home.findViewById(R.id.btn_main_bottom_post));
        assertEquals("PaPaPostArt", nextStarted(home).getAction());
        home.onClickBottom(home.findViewById(R.id.ll_main_bottom_user));
        // Once logged in, both post buttons open the post screen and the user button opens the
        // user space.
        assertEquals("PaPaSpace", nextStarted(home).getAction());
    }

    @Test
    public void backTwiceExitsAndDestroyStoresListsAndLogsOut() throws Exception {
        loginHere("me");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent("PaPaMain")).setup();
        home = c.get();
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first back press only warns; the second one finishes the screen.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());

        AppConfig.AddToList(AppConfig.view_list, 3, 100);
        AppConfig.AddToList(AppConfig.save_list, 5, 100);
        AppConfig.SaveArtStamp(3, 1400000000L);
        assertEquals(1, call("papa_user_info", "TargetName", "me").getInt("online"));
        // Destroying the screen clears the stored user name and ends the session on the server;
        // the lists and article stamp set just before must survive to the next start.
        c.pause().stop().destroy();
        assertNull(prefs().getString("user", null));
        waitFor("session ended", () -> {
            try {
                return call("papa_user_info", "TargetName", "me").getInt("online") == 0;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        openHome();
        // A fresh home screen loads back the lists and the stamp stored at teardown.
        assertEquals(List.of(3), AppConfig.view_list);
        assertEquals(List.of(5), AppConfig.save_list);
        assertEquals(1400000000L, AppConfig.GetArtStamp(3));
    }

    @Test
    public void recommendedFragmentListsAndPagesWhenAttached() {
        twelveArticles();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // RecFragment lists on its own once attached to a plain activity: first a page of 10 by
        // heat, then the remaining 2 on pull-up.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, new RecFragment()).commitNow();
        ListView rec = ((PullToRefreshListView) host.findViewById(R.id.ptrl_rec_frag)).getRefreshableView();
        waitFor("recommended", () -> rows(rec).size() == 10);
        assertEquals("title11", rows(rec).get(0).get("title"));
        ((RecFragment) host.getFragmentManager().findFragmentById(android.R.id.content)).onPullUpToRefresh(null);
        waitFor("next page", () -> rows(rec).size() == 12);

        // SameAreaFragment only needs to inflate its list here.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, new SameAreaFragment()).commitNow();
        assertNotNull(host.findViewById(R.id.ptrl_same_area_frag));
    }
}
