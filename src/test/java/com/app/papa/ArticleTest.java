/*
 * Drives the article screens under Robolectric against the PapaServer test server held in
 * `server`: posting, viewing, comments, the posted and saved lists, and editing. Each test seeds
 * articles or sessions on the server and starts a screen with the intent action and extras it
 * reads. It then triggers clicks or activity results and checks the toast text, the next started
 * intent, the list rows or the server's stored state. Replies to requests arrive later, so checks
 * after a request use waitFor or waitForToast. Checks the screen makes by itself are read from the
 * latest toast at once.
 */
package com.app.papa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.InputStream;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import server.PapaServer;

public class ArticleTest extends PapaTestBase {
    /**
     * Unix seconds, the unit the server's post times use, so articles stamped with it count as
     * posted today.
     */
    final long now = System.currentTimeMillis() / 1000;

    /**
     * Opens a fresh post screen with both fields filled but sends nothing; callers click submit
     * themselves.
     */
    private PostArtActivity post(String title, String content) {
        PostArtActivity post = start(PostArtActivity.class, new Intent("PaPaPostArt"));
        type(post, R.id.et_post_art_title, title);
        type(post, R.id.et_post_art_content, content);
        return post;
    }

    private ViewArtActivity view(int art) {
        ViewArtActivity v = start(ViewArtActivity.class, new Intent("PaPaViewArt").putExtra("art_id", art));
        // An empty author field means the article reply has not been shown yet, so callers can
        // read the other fields right after this returns.
        waitFor("article", () -> !text(v, R.id.tv_view_art_author).isEmpty());
        return v;
    }

    @Test
    public void postChecksUploadsWithImagesAndLimits() throws Exception {
        loginHere("me");
        PostArtActivity post = post("abc", "sixteen characters at least");
        // "abc" has 3 characters, under the 4 to 20 the title rule allows, so this is refused
        // before any request.
        post.onClick(post.findViewById(R.id.btn_post_art_submit));
        assertEquals("标题必须4-20字", ShadowToast.getTextOfLatestToast());
        type(post, R.id.et_post_art_title, "My first post");
        type(post, R.id.et_post_art_content, "too short");
        post.onClick(post.findViewById(R.id.btn_post_art_submit));
        // "too short" has 9 characters, under the 16 the content rule needs.
        assertEquals("文章内容长度16-1000字", ShadowToast.getTextOfLatestToast());
        // No progress dialog was ever shown, which is how the test knows neither refusal reached
        // the server.
        assertNull("nothing sent", ShadowDialog.getLatestDialog());

        post.onClick(post.findViewById(R.id.tv_post_art_add_img));
        // With no image in the first slot yet, asking for another slot is refused.
        assertEquals("当前未选择图片", ShadowToast.getTextOfLatestToast());
        post.onClickImg(post.findViewById(R.id.iv_post_art_img_first));
        // Request code 2 with a result fills the slot picked just before via onClickImg.
        post.onActivityResult(2, Activity.RESULT_OK, cropped(Color.RED));
        post.onClick(post.findViewById(R.id.tv_post_art_add_img));
        // Slot image views are found by adding an offset to the first slot's id, so their ids must
        // stay consecutive.
        assertEquals(View.VISIBLE, post.findViewById(R.id.iv_post_art_img_first + 1).getVisibility());
        post.onClickImg(post.findViewById(R.id.iv_post_art_img_first + 1));
        post.onActivityResult(3, Activity.RESULT_OK, null);
        // The earlier null result for request 3 must add nothing; only this one counts, so the
        // label reads 2 of 6.
        post.onActivityResult(3, Activity.RESULT_OK, cropped(Color.BLUE)); // a camera photo, no uri
        assertEquals("添加图片 2/6", text(post, R.id.tv_post_art_add_img));
        type(post, R.id.et_post_art_content, "sixteen characters at least");
        post.onClick(post.findViewById(R.id.btn_post_art_submit));
        waitForToast("发表成功");
        assertTrue(post.isFinishing());

        // The first stored article has id 1, and its record shows both images were counted.
        PapaServer.Article a = server.article(1);
        assertEquals("My first post", a.title);
        assertEquals(2, a.imgCount);
        // Uploaded images are fetched by author, post time and zero-based index; index 1 is the
        // second slot, so a width of 20 shows that bitmap was sent.
        try (InputStream in = AppConfig.openHttpConnGet(AppConfig.ImgServerURL + "me/_" + a.postTime + "_1")) {
            assertEquals(20, BitmapFactory.decodeStream(in).getWidth());
        }
        PostedArtActivity posted = start(PostedArtActivity.class, new Intent("PaPaPostedArt").putExtra("target", "me"));
        waitFor("posted list", () -> posted.getListView().getCount() == 1);
        assertEquals("My first post", rows(posted.getListView()).get(0).get("title"));

        // Same title as the article already stored, with one image, to check that a refused post
        // keeps its image for the retry.
        PostArtActivity dup = post("My first post", "sixteen characters at least");
        dup.onClickImg(dup.findViewById(R.id.iv_post_art_img_first));
        dup.onActivityResult(2, Activity.RESULT_OK, cropped(Color.GREEN));
        dup.onClick(dup.findViewById(R.id.btn_post_art_submit));
        waitForToast("文章标题与已有的重复");
        type(dup, R.id.et_post_art_title, "My second post");
        ShadowToast.reset();
        dup.onClick(dup.findViewById(R.id.btn_post_art_submit));
        waitForToast("发表成功");
        // Image 0 of article 2 exists only if the second submit uploaded it again after the title
        // was refused.
        try (InputStream in = AppConfig.openHttpConnGet(AppConfig.ImgServerURL + "me/_" + server.article(2).postTime + "_0")) {
            assertEquals("the retry sends the image again", 20, BitmapFactory.decodeStream(in).getWidth());
        }
        // Two posts already exist today; four more make six, and the next submit is refused by the
        // daily limit.
        for (int i = 0; i < 4; i++) server.addArticle("me", "more " + i, "content", 0, now);
        post("The sixth one", "sixteen characters at least").onClick(post.findViewById(R.id.btn_post_art_submit));
        waitForToast("每日最多发布5篇文章");
    }

    @Test
    public void viewShowsArticleSavesReportsSharesAndLinks() throws Exception {
        ViewArtActivity none = start(ViewArtActivity.class, new Intent("PaPaViewArt"));
        // With no art_id extra the screen closes at once with a toast and never shows a request
        // dialog.
        assertTrue(none.isFinishing());
        assertEquals("获取文章错误，请重新进入", ShadowToast.getTextOfLatestToast());
        assertNull("no request for a missing id", ShadowDialog.getLatestDialog());

        session("bob");
        // Bob's article has one image, stored under the key built from author, post time and index
        // 0.
        int art = server.addArticle("bob", "Bob's story", "a long story about a lizard", 1, 1400000000L);
        putImage("bob/_1400000000_0");
        loginHere("me");
        ViewArtActivity v = view(art);
        assertEquals("Bob's story", text(v, R.id.tv_view_art_title));
        assertEquals("爬爬用户,bob", text(v, R.id.tv_view_art_author));
        // One view is counted for this visit.
        assertEquals("浏览1", text(v, R.id.tv_view_art_viewed));
        assertEquals("a long story about a lizard", text(v, R.id.tv_view_art_content));
        assertNotNull(((TextView) v.findViewById(R.id.tv_view_art_content)).getTypeface());
        assertEquals(AppConfig.ConverUnixTime2Str(1400000000L), text(v, R.id.tv_view_art_post_time));
        assertEquals("0", text(v, R.id.tv_view_art_comment_count));
        waitFor("image", () -> v.findViewById(R.id.iv_view_art_img_001).getVisibility() == View.VISIBLE);
        // A second visit by the same user still reads 1, so a repeat view is not counted.
        assertEquals("浏览1", text(view(art), R.id.tv_view_art_viewed));

        // The first save goes to the server and bumps the count shown on this screen to 1.
        v.onClick(v.findViewById(R.id.view_art_do_save));
        waitForToast("收藏成功!");
        assertEquals("收藏1", text(v, R.id.tv_view_art_saved));
        v.onClick(v.findViewById(R.id.view_art_do_save));
        // A second save from the same screen gets the already-saved reply with the exclamation
        // mark, and the count stays at 1.
        waitForToast("您已收藏!");
        assertEquals("收藏1", text(v, R.id.tv_view_art_saved));
        ViewArtActivity again = view(art);
        again.onClick(again.findViewById(R.id.view_art_do_save));
        // A new screen refuses at once: the toast has no exclamation mark and is read without
        // waiting, so the check is local.
        assertEquals("您已收藏", ShadowToast.getTextOfLatestToast());

        v.onClick(v.findViewById(R.id.tv_view_art_report));
        Dialog report = ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.send_dialog_content)).setText("bad");
        report.findViewById(R.id.send_dialog_ok).performClick();
        // "bad" is under 16 characters, so the report dialog refuses it before sending.
        assertEquals("发送内容不足16字", ShadowToast.getTextOfLatestToast());
        ((EditText) report.findViewById(R.id.send_dialog_content)).setText("this article is spam, please check");
        report.findViewById(R.id.send_dialog_ok).performClick();
        waitForToast("发送成功");
        // The server keeps exactly one report, so the refused attempt sent nothing.
        assertEquals(1, server.reports.size());

        // Share wraps an ACTION_SEND intent in a chooser.
        shadowOf(v).clickMenuItem(R.id.only_share_ishare);
        Intent chooser = shadowOf(v).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        v.onClick(v.findViewById(R.id.view_art_show_comment));
        // The comments screen gets the article id and its author, which it uses to mark the
        // author's floors.
        Intent comments = nextStarted(v);
        assertEquals(art, comments.getIntExtra("art_id", 0));
        assertEquals("bob", comments.getStringExtra("art_author"));
        v.onClick(v.findViewById(R.id.view_art_show_user_info));
        assertEquals("bob", nextStarted(v).getStringExtra("target"));

        // The own article has no images, yet the top view still gets a default drawable.
        int mine = server.addArticle("me", "Mine", "my own article text", 0, 1400000000L);
        ViewArtActivity own = view(mine);
        assertNotNull("default background", ((ImageView) own.findViewById(R.id.iv_view_art_top)).getDrawable());
        own.onClick(own.findViewById(R.id.view_art_do_save));
        // Saving one's own article is refused on the screen without a request.
        assertEquals("本人的文章无需收藏", ShadowToast.getTextOfLatestToast());
        ViewArtActivity gone = start(ViewArtActivity.class, new Intent("PaPaViewArt").putExtra("art_id", 999));
        // Id 999 is not on the server; waiting until the dialog closes means the failed reply was
        // handled before the clicks below.
        waitFor("failed load", () -> !ShadowDialog.getLatestDialog().isShowing());
        gone.onClick(gone.findViewById(R.id.view_art_do_save)); // no author: asks the server
        gone.onClick(gone.findViewById(R.id.view_art_show_user_info));
        // With no author loaded, the profile intent still starts with the user-info action.
        assertEquals("PaPaUserInfo", nextStarted(gone).getAction());

        // Removing the stored user name turns the screen into a guest view.
        prefs().edit().putString("user", null).commit();
        ViewArtActivity guest = view(mine);
        guest.onClick(guest.findViewById(R.id.view_art_do_save));
        assertEquals("您未登陆，无法收藏", ShadowToast.getTextOfLatestToast());

        // With the server stopped, the report request fails; the test expects a failure toast and
        // a closed progress dialog, not a spinner left open.
        server.stop();
        v.onClick(v.findViewById(R.id.tv_view_art_report));
        report = ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.send_dialog_content)).setText("this article is spam, please check");
        report.findViewById(R.id.send_dialog_ok).performClick();
        waitForToast("发送失败");
        assertFalse("the spinner goes", ShadowDialog.getLatestDialog().isShowing());

    }

    @Test
    public void commentsPageCommentAsGuestVoteAndOpenProfiles() throws Exception {
        // Two sessions: bob writes comment 1 as the article's author and carol writes the other
        // 11.
        long bob = session("bob");
        long carol = session("carol");
        int art = server.addArticle("bob", "Bob's story", "a long story about a lizard", 0, 1400000000L);
        for (int i = 1; i <= 12; i++) {
            boolean byAuthor = i == 1;
            call("papa_do_art_comment", "UserName", byAuthor ? "bob" : "carol", "SessionKey", "" + (byAuthor ? bob : carol),
                    "ArtId", "" + art, "CommentContent", "comment number " + i, "ArtAuthor", "bob");
        }
        // Carol's key stays in prefs while no user name is set, so the comment below must still be
        // sent as a guest.
        prefs().edit().putLong("session_key", carol).commit(); // a guest after logout keeps the stale key
        FetchCommentActivity fc = start(FetchCommentActivity.class,
                new Intent("PaPaFetchComment").putExtra("art_id", art).putExtra("art_author", "bob"));
        ListView list = fc.getListView();
        // Twelve comments load as a first page of 10.
        waitFor("first page", () -> list.getCount() == 10);
        // The default background is hidden once comments exist.
        assertEquals(View.GONE, fc.findViewById(R.id.iv_default_back).getVisibility());
        // Floors count from 1 in posting order, and bob's floor is labelled as the author's.
        assertEquals("1楼", rows(list).get(0).get("level"));
        assertEquals("作者", rows(list).get(0).get("author"));
        assertEquals("comment number 2", rows(list).get(1).get("content"));

        scrollToBottom(list);
        // Scrolling to the bottom loads the remaining 2.
        waitFor("next page", () -> list.getCount() == 12);
        layout(list, 10);
        // After the layout, the list sits on position 10, the first of the newly loaded floors.
        assertEquals("the first new floor shows", 10, list.getFirstVisiblePosition());
        scrollToBottom(list);
        // A further scroll finds nothing and says so.
        waitForToast("没有更多");

        fc.onClick(fc.findViewById(R.id.iv_do_comment));
        Dialog send = ShadowDialog.getLatestDialog();
        ((EditText) send.findViewById(R.id.send_dialog_content)).setText("abc");
        send.findViewById(R.id.send_dialog_ok).performClick();
        // "abc" is under the 4-character minimum for comments.
        assertEquals("评论字数不能少于4个字", ShadowToast.getTextOfLatestToast());
        ((EditText) send.findViewById(R.id.send_dialog_content)).setText("good");
        send.findViewById(R.id.send_dialog_ok).performClick();
        waitForToast("评论成功！,请稍后查看！");
        org.json.JSONArray page = call("papa_fetch_art_comment", "ArtId", "" + art, "LatestTime", "0").getJSONArray("item_list");
        // The server pages by time: the second page starts after the post time of item 9, the
        // tenth of the first page.
        page = call("papa_fetch_art_comment", "ArtId", "" + art, "LatestTime", "" + page.getJSONObject(9).getLong("post_time"))
                .getJSONArray("item_list");
        // Index 2 of the second page is the 13th comment, the one just sent; it is stored as the
        // guest name, not as carol.
        assertEquals("游客", page.getJSONObject(2).getString("commenter"));

        // Tapping a floor opens a dialog; its positive button votes the comment up.
        shadowOf(list).performItemClick(1);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("对不起，登录用户才能操作！", ShadowToast.getTextOfLatestToast());
        loginHere("dave");
        shadowOf(list).performItemClick(1);
        press(AlertDialog.BUTTON_POSITIVE);
        // Logged in as dave, the vote succeeds and the row's up count becomes 1.
        waitForToast("操作成功！");
        assertEquals(1, rows(list).get(1).get("up"));
        shadowOf(list).performItemClick(1);
        press(AlertDialog.BUTTON_POSITIVE);
        // A second vote on the same floor is refused by the server.
        waitForToast("您已处理过这条评论");

        shadowOf(list).performItemClick(1);
        // The negative button opens the commenter's profile; floor 1 is carol's comment 2.
        press(AlertDialog.BUTTON_NEGATIVE);
        Intent profile = nextStarted(fc);
        assertEquals("PaPaUserInfo", profile.getAction());
        assertEquals("carol", profile.getStringExtra("target"));
    }

    @Test
    public void postedListPagesDeletesEditsAndViews() throws Exception {
        loginHere("me");
        session("bob");
        // Post i is i days plus 60 seconds old, so the day labels read 0 and 3 for rows 0 and 3.
        for (int i = 0; i < 12; i++) server.addArticle("me", "post " + i, "content " + i, 0, now - 86400L * i - 60);
        int bobs = server.addArticle("bob", "bob's", "content of bob", 0, now);
        PostedArtActivity posted = start(PostedArtActivity.class, new Intent("PaPaPostedArt").putExtra("target", "me"));
        ListView list = posted.getListView();
        waitFor("first page", () -> list.getCount() == 10);
        // Row 0 is the newest post, so the list is newest first.
        assertEquals("0天前", rows(list).get(0).get("day"));
        assertEquals("3天前", rows(list).get(3).get("day"));
        scrollToBottom(list);
        waitFor("next page", () -> list.getCount() == 12);
        layout(list, 10);
        // After the page arrives, position 10, the first new row, is at the top.
        assertEquals("the first new row shows", 10, list.getFirstVisiblePosition());
        scrollToBottom(list);
        waitForToast("没有更多");

        shadowOf(list).performItemClick(0);
        press(AlertDialog.BUTTON_POSITIVE);
        // Positive views the tapped post; row 0 is post 0, stored with id 1.
        assertEquals(1, nextStarted(posted).getIntExtra("art_id", 0));
        shadowOf(list).performItemClick(0);
        // Neutral opens the edit screen for the same id.
        press(AlertDialog.BUTTON_NEUTRAL);
        Intent edit = nextStarted(posted);
        assertEquals("PaPaUpdateArt", edit.getAction());
        assertEquals(1, edit.getIntExtra("art_id", 0));
        shadowOf(list).performItemClick(0);
        press(AlertDialog.BUTTON_NEGATIVE);
        waitForToast("删除成功!");
        // Negative deletes it: the row leaves the list and the server flags the article deleted.
        assertEquals(11, list.getCount());
        assertTrue(server.article(1).deleted);

        PostedArtActivity others = start(PostedArtActivity.class, new Intent("PaPaPostedArt").putExtra("target", "bob"));
        waitFor("bob's list", () -> others.getListView().getCount() == 1);
        // On another user's list a tap opens the article directly, with no dialog.
        shadowOf(others.getListView()).performItemClick(0);
        Intent view = nextStarted(others);
        assertEquals("PaPaViewArt", view.getAction());
        assertEquals(bobs, view.getIntExtra("art_id", 0));
    }

    @Test
    public void savedListUnsavesViewsAndMarksDeleted() throws Exception {
        long bob = session("bob");
        int kept = server.addArticle("bob", "kept", "content", 0, now - 100);
        // "gone" is 50 seconds newer, so it heads the saved list.
        int gone = server.addArticle("bob", "gone", "content", 0, now - 50);
        long me = loginHere("me");
        for (int art : new int[] { kept, gone }) {
            call("papa_save_art", "UserName", "me", "SessionKey", "" + me, "ArtId", "" + art, "Opt", "1");
        }
        // Both saves happen before bob deletes "gone", so the list holds a deleted entry.
        call("papa_del_art", "UserName", "bob", "SessionKey", "" + bob, "ArtId", "" + gone);
        // kept goes in the local save list as well, so the unsave below can be seen removing it.
        AppConfig.AddToList(AppConfig.save_list, kept, 100);

        SavedArtActivity saved = start(SavedArtActivity.class, new Intent("PaPaSavedArt"));
        ListView list = saved.getListView();
        waitFor("saves", () -> list.getCount() == 2);
        assertEquals("gone", rows(list).get(0).get("title"));
        shadowOf(list).performItemClick(0);
        press(AlertDialog.BUTTON_POSITIVE);
        // A deleted article is not opened; the screen only shows a toast.
        assertEquals("该文已被作者删除", ShadowToast.getTextOfLatestToast());
        shadowOf(list).performItemClick(1);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(kept, nextStarted(saved).getIntExtra("art_id", 0));

        shadowOf(list).performItemClick(1);
        press(AlertDialog.BUTTON_NEGATIVE);
        waitForToast("成功!");
        // Negative unsaves: the row goes, the local list drops the id and the server's save count
        // falls to 0.
        assertEquals(1, list.getCount());
        assertFalse(AppConfig.save_list.contains(kept));
        assertEquals(0, server.article(kept).saved);
    }

    @Test
    public void updateLoadsSendsAndShowsTheNewVersion() throws Exception {
        loginHere("me");
        long t0 = now - 1000;
        // One image, stored under the key built from author, t0 and index 0.
        int art = server.addArticle("me", "Editable", "the original content", 1, t0);
        putImage("me/_" + t0 + "_0");
        UpdateArtActivity u = start(UpdateArtActivity.class, new Intent("PaPaUpdateArt").putExtra("art_id", art));
        // The image label only reads 1 of 6 once the article reply has filled the screen.
        waitFor("loaded", () -> text(u, R.id.tv_post_art_add_img).equals("添加图片 1/6"));
        assertEquals("the original content", text(u, R.id.et_post_art_content));
        // The title is shown in a TextView, not in an edit field.
        assertEquals("Editable", text(u, R.id.tv_post_art_title));

        type(u, R.id.et_post_art_content, "the content, edited later on");
        u.onClick(u.findViewById(R.id.tv_post_art_add_img));
        u.onClickImg(u.findViewById(R.id.iv_post_art_img_first + 1));
        u.onActivityResult(2, Activity.RESULT_OK, cropped(Color.GREEN));
        u.onClick(u.findViewById(R.id.tv_post_art_add_img));
        u.onClickImg(u.findViewById(R.id.iv_post_art_img_first + 2));
        // As on the post screen, a null result for request 3 adds nothing; with the green image
        // the count reaches 3 of 6.
        u.onActivityResult(3, Activity.RESULT_OK, null);
        u.onActivityResult(3, Activity.RESULT_OK, cropped(Color.BLUE)); // a camera photo, no uri
        assertEquals("添加图片 3/6", text(u, R.id.tv_post_art_add_img));
        u.onClick(u.findViewById(R.id.btn_post_art_submit));
        waitForToast("修改成功");
        assertTrue(u.isFinishing());
        // The server's update time moves past the post time t0.
        assertTrue(server.article(art).uptTime > t0);

        ViewArtActivity v = view(art);
        assertEquals("the content, edited later on", text(v, R.id.tv_view_art_content));
        assertEquals("图片展示 3/6", text(v, R.id.tv_view_art_show_img));
        // Past its first 6 characters, the last-update text must differ from the post time shown.
        assertNotEquals(text(v, R.id.tv_view_art_post_time), text(v, R.id.tv_view_art_last_update).substring(6));
        waitFor("new image", () -> v.findViewById(R.id.iv_view_art_img_001 + 1).getVisibility() == View.VISIBLE);
    }
}
