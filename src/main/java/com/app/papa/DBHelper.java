package com.app.papa;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The per-user chat database: is_from 1 = received from chat_user, 0 = sent to chat_user. */
public class DBHelper extends SQLiteOpenHelper {
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE tbchat(id INTEGER PRIMARY KEY AUTOINCREMENT, is_from INTEGER, "
				+ "chat_user TEXT, chat_time TEXT, chat_content TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
