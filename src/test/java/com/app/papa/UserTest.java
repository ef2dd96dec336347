/*
 * Exercises the profile, user detail, message board and profile-edit screens against the test
 * server. Other users are driven over HTTP through session and call, as other devices would, while
 * the device user logs in through loginHere. State set up on the server is read back through the
 * screens, and what the screens send is checked on the server or in the local tbchat table.
 * Background requests make many steps asynchronous, so the tests wait on a visible result rather
 * than on timing.
 */
package com.app.papa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UserTest extends PapaTestBase {

    /**
     * is_self is 1 for the device user's own profile and 0 for anyone else. A non-empty online
     * label is taken as the sign that the profile request finished and filled the screen.
     */
    private UserInfoActivity profile(String target, int isSelf) {
        UserInfoActivity u = start(UserInfoActivity.class,
                new Intent("PaPaUserInfo").putExtra("target", target).putExtra("is_self", isSelf));
        waitFor("profile", () -> text(u, R.id.tv_user_info_online).length() > 0);
        return u;
    }

    /**
     * Assumes the chat click showed a dialog, since the latest dialog is returned and filled.
     */
    private Dialog chatDialog(UserInfoActivity u, String content) {
        u.onClick(u.findViewById(R.id.tv_user_info_chat));
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.send_dialog_content)).setText(content);
        return d;
    }

    @Test
    public void profileShowsInfoHeadAndChats() throws Exception {
        // Bob logs in from another device so that his profile shows him online; his key is needed
        // for the update and fetch calls.
        long bob = session("bob");
        call("papa_update_self", "UserName", "bob", "SessionKey", "" + bob, "Sex", "2", "City", "深圳", "Email", "b@x.cn",
                "Desc", "lizards");
        server.addArticle("bob", "Bob's story", "a long story about a lizard", 0, 1400000000L);
        // Storing head/bob_0 on the server lets the profile download the head and cache it under
        // the name bob, as waited for below.
        putImage("head/bob_0");
        // The device user must be logged in before chatting, because a sent chat is written to
        // AppConfig.db, which loginHere opens.
        loginHere("me");
        UserInfoActivity u = profile("bob", 0);
        assertEquals("在线", text(u, R.id.tv_user_info_online));
        assertEquals("发表文章 1", text(u, R.id.tv_user_info_posted));
        assertEquals("获得留言 0", text(u, R.id.tv_user_info_msg));
        assertEquals("收藏文章 0", text(u, R.id.tv_user_info_saved));
        // Sex 2, set above, selects the female icon.
        assertEquals(R.drawable.female,
                shadowOf(((ImageView) u.findViewById(R.id.iv_user_info_sex)).getBackground()).getCreatedFromResId());
        waitFor("head cached", () -> new File(AppConfig.USER_HEAD_DIR_PATH, "bob").isFile());

        Dialog d = chatDialog(u, "");
        d.findViewById(R.id.send_dialog_ok).performClick();
        assertEquals("发送内容不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.send_dialog_content)).setText(new String(new char[120]).replace('\0', 'x'));
        d.findViewById(R.id.send_dialog_ok).performClick();
        assertEquals("您的输入超出120字", ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.send_dialog_content)).setText("hi ");
        // The face three ids after face 001 appends "_2_", so the text becomes "hi " + "_2_".
        d.findViewById(R.id.iv_send_dialog_face_001 + 2).performClick();
        assertEquals("hi _2_", ((EditText) d.findViewById(R.id.send_dialog_content)).getText().toString());
        d.findViewById(R.id.send_dialog_ok).performClick();
        waitForToast("发送成功");
        // The sent chat is kept locally with is_from 0, and the face marker is stored as typed.
        Cursor c = AppConfig.db.rawQuery("SELECT is_from, chat_content FROM tbchat WHERE chat_user=?", new String[] { "bob" });
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getInt(0));
        assertEquals("hi _2_", c.getString(1));
        c.close();
        // Bob fetching the same text from his own session shows the message went through the
        // server.
        JSONArray got = call("papa_fetch_chat", "UserName", "bob", "SessionKey", "" + bob).getJSONArray("item_list");
        assertEquals("hi _2_", got.getJSONObject(0).getString("content"));

        call("papa_logout", "UserName", "bob", "SessionKey", "" + bob);
        // After Bob logs out, the profile shows him offline and hides his saved count. A chat to
        // him is still sent, but with a warning.
        UserInfoActivity off = profile("bob", 0);
        assertEquals("离线", text(off, R.id.tv_user_info_online));
        assertEquals("收藏文章--离线不可见", text(off, R.id.tv_user_info_saved));
        chatDialog(off, "are you there").findViewById(R.id.send_dialog_ok).performClick();
        waitForToast("对方处于离线状态，可能会收不到您的信息");

        // Posted opens Bob's article list and msg opens his board, while saved is refused for
        // anyone but the device user.
        off.onClick(off.findViewById(R.id.tv_user_info_posted));
        assertEquals("bob", nextStarted(off).getStringExtra("target"));
        off.onClick(off.findViewById(R.id.tv_user_info_msg));
        assertEquals("PaPaFetchMsg", nextStarted(off).getAction());
        off.onClick(off.findViewById(R.id.tv_user_info_saved));
        assertEquals("当前无法查看他人的收藏！", ShadowToast.getTextOfLatestToast());
        shadowOf(off).clickMenuItem(R.id.only_home_home);
        assertEquals("PaPaMain", nextStarted(off).getAction());

        // On the device user's own profile, chat is refused and saved opens the saved-article
        // screen.
        UserInfoActivity self = profile("me", 1);
        self.onClick(self.findViewById(R.id.tv_user_info_chat));
        assertEquals("不能与自己聊天!", ShadowToast.getTextOfLatestToast());
        self.onClick(self.findViewById(R.id.tv_user_info_saved));
        assertEquals("PaPaSavedArt", nextStarted(self).getAction());

        server.stop();
        // With the server gone, sending fails, and the progress dialog, the latest one shown, must
        // be dismissed.
        chatDialog(off, "still there?").findViewById(R.id.send_dialog_ok).performClick();
        waitForToast("发送失败");
        assertFalse("the spinner goes", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void detailShowsProfileAndHead() throws Exception {
        long bob = session("bob");
        call("papa_update_self", "UserName", "bob", "SessionKey", "" + bob, "Sex", "2", "City", "深圳", "Email", "b@x.cn",
                "Desc", "lizards");
        UserInfoActivity u = profile("bob", 0);
        u.onClick(u.findViewById(R.id.tv_user_info_show_info));
        UserDetailActivity detail = start(UserDetailActivity.class, nextStarted(u));
        assertEquals("性别:女", text(detail, R.id.tv_user_detail_sex));
        assertEquals("深圳", text(detail, R.id.tv_user_detail_city));
        assertEquals("b@x.cn", text(detail, R.id.tv_user_detail_email));
        assertEquals("lizards", text(detail, R.id.tv_user_detail_desc));
        // The detail screen's date must be the server's reg_time formatted by
        // AppConfig.ConverUnixTime2Str.
        long regTime = call("papa_user_info", "TargetName", "bob").getLong("reg_time");
        assertEquals(AppConfig.ConverUnixTime2Str(regTime), text(detail, R.id.tv_user_detail_reg_time));
        // Without a cached head, tapping the picture gives a notice; once the head is cached, it
        // opens the large-photo dialog.
        detail.onImgClick(null);
        assertEquals("还没有头像", ShadowToast.getTextOfLatestToast());

        putImage("head/bob_0");
        // The profile is opened only to download and cache Bob's head, which the detail screen
        // then reads.
        profile("bob", 0);
        waitFor("head cached", () -> new File(AppConfig.USER_HEAD_DIR_PATH, "bob").isFile());
        UserDetailActivity withHead = start(UserDetailActivity.class, new Intent("PaPaUserDetail").putExtra("target", "bob"));
        withHead.onImgClick(null);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.iv_large_dig_photo_entry));
    }

    @Test
    public void messageBoardPagesAndTakesMessages() throws Exception {
        session("bob");
        long carol = session("carol");
        // Twelve messages fill a first page of 10. One scroll loads the last 2, and a further
        // scroll finds nothing and says so.
        for (int i = 1; i <= 12; i++) {
            call("papa_do_msg", "UserName", "carol", "SessionKey", "" + carol, "TargetName", "bob", "Content", "msg " + i);
        }
        FetchMsgActivity board = start(FetchMsgActivity.class, new Intent("PaPaFetchMsg").putExtra("target", "bob"));
        ListView list = (ListView) board.findViewById(android.R.id.list);
        waitFor("first page", () -> list.getCount() == 10);
        assertEquals("msg 1", rows(list).get(0).get("content"));
        // Messages are numbered by floor in posting order, so the first gets floor 1.
        assertEquals("1楼", rows(list).get(0).get("level"));
        scrollToBottom(list);
        waitFor("next page", () -> list.getCount() == 12);
        scrollToBottom(list);
        waitForToast("没有更多");
        // The board's click handler ignores the view it gets; without a logged-in user, leaving a
        // message is refused.
        board.onClick(null);
        assertEquals("对不起，登录用户才能留言！", ShadowToast.getTextOfLatestToast());

        long bobKey = session("bob");
        // Bob's new-info is read once before the device user posts, so the final call's count of 1
        // covers only the message posted after it.
        call("papa_get_new_info", "UserName", "bob", "SessionKey", "" + bobKey);
        loginHere("me");
        FetchMsgActivity mine = start(FetchMsgActivity.class, new Intent("PaPaFetchMsg").putExtra("target", "bob"));
        waitFor("board", () -> ((ListView) mine.findViewById(android.R.id.list)).getCount() == 10);
        mine.onClick(null);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.send_dialog_content)).setText("hello bob");
        d.findViewById(R.id.send_dialog_ok).performClick();
        waitForToast("留言成功");
        // Thirteen rows are the twelve earlier messages plus the new one at index 12, written by
        // "me".
        waitFor("it appears", () -> ((ListView) mine.findViewById(android.R.id.list)).getCount() == 13);
        assertEquals("me", rows(((ListView) mine.findViewById(android.R.id.list))).get(12).get("author"));
        assertEquals("获得留言 13", text(profile("bob", 0), R.id.tv_user_info_msg));
        assertEquals("您有1条新的状态",
                call("papa_get_new_info", "UserName", "bob", "SessionKey", "" + bobKey).getString("result"));
    }

    @Test
    public void updateOwnProfile() throws Exception {
        long me = loginHere("me");
        // Sex 1 makes the form open with the male button checked.
        call("papa_update_self", "UserName", "me", "SessionKey", "" + me, "Sex", "1", "City", "广州", "Email", "m@x.cn",
                "Desc", "old words");
        UserInfoActivity u = profile("me", 1);
        // On the device user's own profile, this label reads as the edit link and opens
        // UpdateSelfActivity filled from the profile.
        assertEquals("修改资料", text(u, R.id.tv_user_info_show_info));
        u.onClick(u.findViewById(R.id.tv_user_info_show_info));
        UpdateSelfActivity form = start(UpdateSelfActivity.class, nextStarted(u));
        assertEquals("广州", text(form, R.id.et_update_self_city));
        assertEquals("m@x.cn", text(form, R.id.et_update_self_email));
        assertEquals("old words", text(form, R.id.et_update_self_desc));
        assertTrue(((android.widget.RadioButton) form.findViewById(R.id.rb_update_self_male)).isChecked());

        type(form, R.id.et_update_self_city, "深圳");
        type(form, R.id.et_update_self_desc, "new words");
        // The click handler submits the form whatever view it gets; success shows a toast and
        // finishes the activity.
        form.onClick(null);
        waitForToast("修改成功");
        assertTrue(form.isFinishing());

        UserInfoActivity again = profile("me", 1);
        again.onClick(again.findViewById(R.id.tv_user_info_show_info));
        // The extras of the reopened form come from a fresh profile request, so they show the
        // saved city and description and the unchanged email.
        Intent next = nextStarted(again);
        assertEquals("深圳", next.getStringExtra("city"));
        assertEquals("new words", next.getStringExtra("desc"));
        assertEquals("m@x.cn", next.getStringExtra("email"));
    }
}
