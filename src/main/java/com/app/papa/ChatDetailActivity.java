package com.app.papa;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

/**
 * One conversation, oldest first, in the chat list's rows: "我" for what this user sent, the other
 * user's name for what they sent.
 */
public class ChatDetailActivity extends ChatMainActivity {
	private String chat_name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		chat_name = getIntent().getStringExtra("chat_name");
		super.onCreate(savedInstanceState);
		setTitle(chat_name);
	}

	@Override
	protected Cursor queryChats() {
		String sql = "SELECT CASE is_from WHEN 0 THEN '我' ELSE chat_user END AS chat_user,chat_content,chat_time "
				+ "FROM tbchat WHERE chat_user=? ORDER BY id";
		return AppConfig.db.rawQuery(sql, new String[] { chat_name });
	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
	}
}
