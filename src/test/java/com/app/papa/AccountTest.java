package com.app.papa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends PapaTestBase {

    private static void fill(android.app.Activity a, int user, String name, int pass, String password) {
        type(a, user, name);
        type(a, pass, password);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The text a list row shows in the TextView `id`. */
    private static CharSequence rowText(ListView list, int row, int id) {
        View v = list.getAdapter().getView(row, null, list);
        return ((TextView) v.findViewById(id)).getText();
    }

    @Test
    public void loginChecksResultsAndSuccess() throws Exception {
        session("alice");
        LoginActivity login = start(LoginActivity.class, new Intent("PaPalogin"));
        String[][] bad = { { "", "pw", "请输入您的用户名" }, { "abcdefghijk", "pw", "用户名最长为 10" },
                { "alice", "", "请输入您的密码" }, { "alice", "1234567890123", "密码最长为 12" } };
        for (String[] b : bad) {
            fill(login, R.id.login_user, b[0], R.id.login_pass, b[1]);
            login.onClick(null);
            assertEquals(b[2], ShadowToast.getTextOfLatestToast());
        }
        assertNull("nothing sent", ShadowDialog.getLatestDialog());

        fill(login, R.id.login_user, "alice", R.id.login_pass, "wrong");
        login.onClick(null);
        waitForToast("您的密码错误");
        assertEquals("", text(login, R.id.login_pass));
        fill(login, R.id.login_user, "nobody", R.id.login_pass, "pw");
        login.onClick(null);
        waitForToast("没有这个用户");

        fill(login, R.id.login_user, "alice", R.id.login_pass, "pw");
        login.onClick(null);
        waitForToast("欢迎您,alice");
        assertEquals("alice", prefs().getString("user", null));
        long key = prefs().getLong("session_key", 0);
        assertTrue(key > 0);
        assertNotNull(AppConfig.db);
        Intent service = shadowOf(login).getNextStartedService();
        assertEquals(NewInfoService.class.getName(), service.getComponent().getClassName());
        assertEquals("alice", service.getStringExtra("user_name"));
        assertEquals(key, service.getLongExtra("session_key", 0));
        assertEquals("PaPaSpace", nextStarted(login).getAction());

        // the password is kept only when the user chose a time, and only for that time
        assertNull(prefs().getString("saved_pass", null));
        LoginActivity next = start(LoginActivity.class, new Intent("PaPalogin"));
        assertEquals("alice", text(next, R.id.login_user));
        assertEquals("", text(next, R.id.login_pass));
        ((android.widget.RadioGroup) next.findViewById(R.id.login_saved_passwd)).check(R.id.login_save_1h);
        type(next, R.id.login_pass, "pw");
        ShadowToast.reset();
        next.onClick(null);
        waitForToast("欢迎您,alice");
        assertEquals("pw", text(start(LoginActivity.class, new Intent("PaPalogin")), R.id.login_pass));
        prefs().edit().putLong("validate_time", System.currentTimeMillis() / 1000 - 3601).commit();
        assertEquals("", text(start(LoginActivity.class, new Intent("PaPalogin")), R.id.login_pass));
        assertNull(prefs().getString("saved_pass", null));
    }

    @Test
    public void registerThenLogIn() throws Exception {
        session("taken");
        LoginActivity login = start(LoginActivity.class, new Intent("PaPalogin"));
        login.onClickReg(null);
        RegActivity reg = start(RegActivity.class, nextStarted(login));
        fill(reg, R.id.reg_user, "abcdefghijk", R.id.reg_pass, "pw");
        reg.onClick(null);
        assertEquals("用户名最长为 10", ShadowToast.getTextOfLatestToast());
        fill(reg, R.id.reg_user, "taken", R.id.reg_pass, "pw");
        reg.onClick(null);
        waitForToast("用户名已存在");

        fill(reg, R.id.reg_user, "newbie", R.id.reg_pass, "secret");
        reg.onClick(null);
        waitForToast("注册成功");
        assertTrue(reg.isFinishing());
        LoginActivity again = start(LoginActivity.class, nextStarted(reg));
        fill(again, R.id.login_user, "newbie", R.id.login_pass, "secret");
        again.onClick(null);
        waitForToast("欢迎您,newbie");
    }

    @Test
    public void spacePollsChatsAndNewInfoAndOpensItsScreens() throws Exception {
        long bob = session("bob");
        long me = loginHere("me");
        int art = server.addArticle("me", "my post", "some text of mine", 0, 1400000000L);
        call("papa_send_chat", "UserName", "bob", "SessionKey", "" + bob, "RecverName", "me", "ChatContent", "hello _2_",
                "SendTime", "1400000100");
        call("papa_do_art_comment", "UserName", "bob", "SessionKey", "" + bob, "ArtId", "" + art,
                "CommentContent", "nice one", "ArtAuthor", "me");

        prefs().edit().putLong("session_key", 0).commit();
        start(SpaceActivity.class, new Intent());
        assertEquals("您的用户信息错误，请重新登录", ShadowToast.getTextOfLatestToast());
        prefs().edit().putLong("session_key", me).commit();

        ActivityController<SpaceActivity> c = Robolectric.buildActivity(SpaceActivity.class).setup();
        SpaceActivity space = c.get();
        waitFor("chat stored", () -> {
            android.database.Cursor cur = AppConfig.db.rawQuery(
                    "SELECT is_from, chat_content FROM tbchat WHERE chat_user=?", new String[] { "bob" });
            boolean found = cur.moveToFirst() && cur.getInt(0) == 1 && cur.getString(1).equals("hello _2_");
            cur.close();
            return found;
        });
        waitFor("notification", () -> shadowOf(notifications()).getNotification(0) != null);
        Notification n = shadowOf(notifications()).getNotification(0);
        assertEquals("爬爬私信", shadowOf(n).getContentTitle().toString());
        assertEquals(1, AppConfig.HAS_NEW_INFO_DETAIL);
        c.pause().resume();
        assertEquals(View.VISIBLE, space.findViewById(R.id.iv_space_new_info_warn).getVisibility());
        AppConfig.FETCH_THREAD_RUN = false;

        int[] ids = { R.id.ll_space_modify_self, R.id.ll_space_show_chat, R.id.ll_space_posted_art,
                R.id.ll_space_my_circle, R.id.ll_space_my_message, R.id.ll_space_new_info_detail };
        String[] actions = { "PaPaUserInfo", "PaPaChatMain", "PaPaPostedArt", "PaPaSavedArt", "PaPaFetchMsg",
                "PaPaNewInfoDetail" };
        for (int i = 0; i < ids.length; i++) {
            space.onClick(space.findViewById(ids[i]));
            assertEquals(actions[i], nextStarted(space).getAction());
        }
        space.onClickBottom(space.findViewById(R.id.ll_main_bottom_home));
        assertEquals("PaPaMain", nextStarted(space).getAction());
        space.onClickBottom(space.findViewById(R.id.btn_main_bottom_post));
        assertEquals("PaPaPostArt", nextStarted(space).getAction());
    }

    @Test
    public void chatListAndConversation() throws Exception {
        loginHere("me");
        String sql = "insert into tbchat(is_from,chat_user,chat_time,chat_content) values(?,?,?,?)";
        AppConfig.db.execSQL(sql, new Object[] { 1, "bob", "2014-05-13 10:00:00", "hi" });
        AppConfig.db.execSQL(sql, new Object[] { 0, "bob", "2014-05-13 10:01:00", "yo _1_" });
        AppConfig.db.execSQL(sql, new Object[] { 1, "carol", "2014-05-13 09:00:00", "_3_" });

        ChatMainActivity chats = start(ChatMainActivity.class, new Intent("PaPaChatMain"));
        ListView list = chats.getListView();
        assertEquals(2, list.getCount());
        int carol = rowText(list, 0, R.id.user_chat_main_list).toString().equals("carol") ? 0 : 1;
        Spanned face = (Spanned) rowText(list, carol, R.id.first_chat_main_list);
        assertEquals(1, face.getSpans(0, face.length(), ImageSpan.class).length);

        shadowOf(list).performItemClick(1 - carol);
        Intent detail = nextStarted(chats);
        assertEquals("bob", detail.getStringExtra("chat_name"));
        ListView talk = start(ChatDetailActivity.class, detail).getListView();
        assertEquals(2, talk.getCount());
        assertEquals("bob", rowText(talk, 0, R.id.user_chat_main_list).toString());
        assertEquals("hi", rowText(talk, 0, R.id.first_chat_main_list).toString());
        assertEquals("我", rowText(talk, 1, R.id.user_chat_main_list).toString());
        assertEquals("2014-05-13 10:01:00", rowText(talk, 1, R.id.time_chat_main_list).toString());
    }

    /** The service's polling thread. */
    private static Thread poller(NewInfoService s) throws Exception {
        java.lang.reflect.Field f = NewInfoService.class.getDeclaredField("get_thread");
        f.setAccessible(true);
        return (Thread) f.get(s);
    }

    @Test
    public void newInfoServiceNotifiesOncePerEvent() throws Exception {
        ServiceController<NewInfoService> none = Robolectric.buildService(NewInfoService.class, new Intent()).create()
                .startCommand(0, 1);
        assertNull("no poller without a login", poller(none.get()));
        none.destroy();
        assertNull("nor a restart", shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService());

        long me = session("me");
        long bob = session("bob");
        int art = server.addArticle("me", "my post", "some text of mine", 0, 1400000000L);
        Intent stale = new Intent(app(), NewInfoService.class).putExtra("user_name", "me").putExtra("session_key", me + 1);
        ServiceController<NewInfoService> service = Robolectric.buildService(NewInfoService.class, stale).create()
                .startCommand(0, 1);
        poller(service.get()).join(5000);
        Intent start = new Intent(app(), NewInfoService.class).putExtra("user_name", "me").putExtra("session_key", me);
        service.get().onStartCommand(start, 0, 2); // a new login after the stale session ended the poller
        call("papa_do_art_comment", "UserName", "bob", "SessionKey", "" + bob, "ArtId", "" + art,
                "CommentContent", "nice one", "ArtAuthor", "me");
        waitFor("notification", () -> shadowOf(notifications()).getNotification(0) != null);
        Notification n = shadowOf(notifications()).getNotification(0);
        assertEquals("爬爬通知", shadowOf(n).getContentTitle().toString());
        assertEquals("您有1条新的状态", shadowOf(n).getContentText().toString());

        notifications().cancelAll();
        Thread.sleep(11000); // the next poll
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull("not again for the same event", shadowOf(notifications()).getNotification(0));

        Thread old = poller(service.get());
        service.destroy();
        ServiceController<NewInfoService> again = Robolectric.buildService(NewInfoService.class, start).create()
                .startCommand(0, 1);
        old.join(2000);
        assertFalse("the destroyed service's poller ends", old.isAlive());
        again.destroy();
    }

    @Test
    public void newInfoDetailGroupsShowsFacesAndOpensMentions() throws Exception {
        long bob = session("bob");
        loginHere("me");
        AppConfig.HAS_NEW_INFO_DETAIL = 1;
        int art = server.addArticle("me", "my post", "some text of mine", 0, 1400000000L);
        for (int i = 0; i < 2; i++) {
            call("papa_do_art_comment", "UserName", "bob", "SessionKey", "" + bob, "ArtId", "" + art,
                    "CommentContent", "nice one", "ArtAuthor", "me");
        }
        call("papa_do_art_comment", "UserName", "me", "SessionKey", "" + prefs().getLong("session_key", 0),
                "ArtId", "" + art, "CommentContent", "a_b_3_ thanks", "ArtAuthor", "me");
        call("papa_opt_comment", "UserName", "bob", "SessionKey", "" + bob, "CommentId", "3", "Opt", "1",
                "Author", "me", "Short", "a_b_3_ thanks");

        NewInfoDetailActivity detail = start(NewInfoDetailActivity.class, new Intent("PaPaNewInfoDetail"));
        assertEquals(0, AppConfig.HAS_NEW_INFO_DETAIL);
        ListView list = detail.getListView();
        waitFor("events", () -> list.getCount() == 2);
        List<java.util.HashMap<String, Object>> rows = AppConfig.NEW_INFO_DETAIL_CONTENT;
        assertEquals("@bob 赞了你的评论：a_b_3_ thanks", rows.get(0).get("content"));
        assertEquals("@bob 评论了你的文章《my post》", rows.get(1).get("content"));
        assertEquals(2, rows.get(1).get("floor"));
        Spanned vote = (Spanned) rowText(list, 0, R.id.tv_content_new_info_detail_list);
        ImageSpan[] faces = vote.getSpans(0, vote.length(), ImageSpan.class);
        assertEquals("the face after a stray underscore", 1, faces.length);
        assertEquals("@bob 赞了你的评论：a_b".length(), vote.getSpanStart(faces[0]));

        shadowOf(list).performItemClick(1);
        Intent profile = nextStarted(detail);
        assertEquals("PaPaUserInfo", profile.getAction());
        assertEquals("bob", profile.getStringExtra("target"));

        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
            AppConfig.ServerURL = "http://localhost:" + silent.getLocalPort() + "/cgi-bin/";
            ActivityController<NewInfoDetailActivity> left = Robolectric.buildActivity(NewInfoDetailActivity.class,
                    new Intent("PaPaNewInfoDetail")).setup();
            left.pause().stop().destroy();
            assertFalse("left while loading: no spinner stays", ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
