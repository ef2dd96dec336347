/*
 * Shows the signed-in user's new activity items fetched from the server, merging repeated items
 * into one row. onCreate checks the stored login and binds the adapter to the static list
 * AppConfig.NEW_INFO_DETAIL_CONTENT, so any earlier result appears at once, then starts
 * NewInfoDetailTask with a GET request. When the reply arrives, the task rebuilds that shared list
 * through the private storage list and refreshes the adapter. getView turns numbered underscore
 * tags into face images and highlights the first @name. Tapping a row opens the user screen for
 * that @name.
 */
package com.app.papa;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NewInfoDetailActivity extends ListActivity {

	private ListView lv_self;
	private TextView tv_last_get;
	/**
	 * Working list used only while parsing a reply: each distinct content string appears once in
	 * it, and its "floor" value counts how many times that content came back.
	 */
	private ArrayList<HashMap<String, Object>> storage;
	private MyAdapter adpater;
	private ProgressDialog progress_dialog;
	private String user_name = null;
	private long session_key;
	int floor;
	private SharedPreferences shared_data;
	private SharedPreferences.Editor editor;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		setContentView(R.layout.new_info_detail);

		// Login state is read from the private "papa" preferences. Both a non-empty user name and
		// a positive session key are required, otherwise the screen closes before any view or
		// request is set up.
		shared_data = getSharedPreferences("papa", MODE_PRIVATE);
		editor = shared_data.edit();

		user_name = shared_data.getString("user", null);
		if (user_name == null || user_name.length() <= 0) {
			AppConfig.PrintInfo(getBaseContext(), "对不起，您未登录！");
			finish();
			return;
		}

		session_key = shared_data.getLong("session_key", 0);
		if (session_key <= 0) {
			AppConfig.PrintInfo(getBaseContext(), "对不起，您的登录信息错误，请重新登录！");
			finish();
			return;
		}

		// Opening this screen clears the new-detail indicator kept in AppConfig.
		AppConfig.HAS_NEW_INFO_DETAIL = 0;

		lv_self = getListView();

		storage = new ArrayList<HashMap<String, Object>>();
		// The adapter holds the shared static list itself, so clearing or filling
		// AppConfig.NEW_INFO_DETAIL_CONTENT later is what changes the rows. The list outlives this
		// activity and shows the previous fetch until a new reply replaces it.
		if (AppConfig.NEW_INFO_DETAIL_CONTENT == null)
			AppConfig.NEW_INFO_DETAIL_CONTENT = new ArrayList<HashMap<String, Object>>();
		adpater = new MyAdapter(this, AppConfig.NEW_INFO_DETAIL_CONTENT);
		setListAdapter(adpater);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		tv_last_get = (TextView) findViewById(R.id.tv_new_info_detail_time);

		if (AppConfig.LAST_GET_NEW_INFO != null
				&& AppConfig.LAST_GET_NEW_INFO.length() > 0) {
			tv_last_get.setText("最近拉取时间:" + AppConfig.LAST_GET_NEW_INFO);
		} else {
			tv_last_get.setText("最近拉取时间:");
		}

		// 加载提示框
		progress_dialog = new ProgressDialog(this);
		progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress_dialog.setMessage("请稍等...");
		progress_dialog.setIcon(R.drawable.ic_launcher);
		progress_dialog.setIndeterminate(false);
		progress_dialog.setCancelable(true);
		// The spinner stays up until onPostExecute cancels it or onDestroy dismisses it; because
		// it is cancelable, the user can also close it early.
		progress_dialog.show();

		try {
			// Both values are URL-encoded into a GET query string; the catch covers the checked
			// encoding exception that URLEncoder declares.
			String query = AppConfig.ServerURL + "papa_new_info_detail";
			query += "?UserName=" + URLEncoder.encode(user_name, "UTF-8");
			query += "&SessionKey="
					+ URLEncoder.encode(Long.toString(session_key), "UTF-8");

			new NewInfoDetailTask().execute(query);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.only_return, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return MenuChoice(item);
	}

	/**
	 * Both the action-bar home button and the menu's return item close the screen; true is
	 * returned for every item, marking it handled.
	 */
	private boolean MenuChoice(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
		case R.id.only_return_return:
			this.finish();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 关闭仍在显示的加载提示框
		if (progress_dialog != null)
			progress_dialog.dismiss();
	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		if (user_name == null || user_name.length() <= 0) {
			AppConfig.PrintInfo(getBaseContext(), "对不起，登录用户才能查看资料！");
			return;
		}

		// The tapped row's name is the text from the first '@' up to the next space, e.g. "hi @bob
		// see" gives "bob". With no '@', or no space after it, the tap does nothing.
		HashMap<String, Object> item = (HashMap<String, Object>) parent
				.getItemAtPosition(position);

		String str_content = item.get("content").toString();

		int head = str_content.indexOf('@');
		if (head < 0)
			return;

		int end = str_content.indexOf(' ', head);
		if (end < 0)
			return;

		String sp_user = str_content.substring(head + 1, end);
		if (sp_user == null || sp_user.length() <= 0)
			return;

		// The target screen is resolved by the action string "PaPaUserInfo"; CLEAR_TOP closes
		// activities above an existing instance of it in the task.
		Intent intent = new Intent("PaPaUserInfo");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("target", sp_user);
		startActivity(intent);

	}

	// 适配器
	private class MyAdapter extends BaseAdapter {

		private Context context = null;
		private List<HashMap<String, Object>> chatList = null;

		private LayoutInflater inflater = null;

		public MyAdapter(Context context, List<HashMap<String, Object>> chatList) {
			this.context = context;
			this.chatList = chatList;
			this.inflater = LayoutInflater.from(this.context);
		}

		@Override
		public int getCount() {
			return chatList.size();
		}

		@Override
		public Object getItem(int position) {
			return chatList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// 总体布局
			ChatHolder chatHolder;
			// View-holder reuse: a new row is inflated and its three TextViews cached in the tag,
			// while a recycled row takes them back from the tag instead of searching again.
			if (convertView == null) {
				chatHolder = new ChatHolder();
				convertView = inflater
						.inflate(R.layout.new_info_detail_list, null);

				chatHolder.tv_floor = (TextView) convertView
						.findViewById(R.id.tv_floor_new_info_detail_list);
				chatHolder.tv_send_time = (TextView) convertView
						.findViewById(R.id.tv_send_time_new_info_detail_list);
				chatHolder.tv_content = (TextView) convertView
						.findViewById(R.id.tv_content_new_info_detail_list);
				convertView.setTag(chatHolder);
			} else {
				chatHolder = (ChatHolder) convertView.getTag();
			}

			// 获取数据
			HashMap<String, Object> item = chatList.get(position);

			chatHolder.tv_floor.setText(item.get("floor").toString());
			// 发送时间
			chatHolder.tv_send_time.setText(item.get("send_time").toString());
			// 发送内容

			// 查表情
			String src_content = item.get("content").toString();
			SpannableString sp = new SpannableString(src_content);
			int curr_head = 0;
			int start, end;
			// Scans underscore pairs. The search resumes at the closing underscore of each pair, so
			// for "a_b_3_" the pair "_b_" is rejected as non-numeric and "_3_" still becomes a face.
			while (true) {
				// 找左边下划线
				start = src_content.indexOf('_', curr_head);
				if (start < 0)
					break;

				// Advancing only one past the opening underscore lets a rejected pair's closing
				// underscore open the next pair. For "__" the empty name is skipped and the second
				// underscore becomes the next start.
				curr_head = start + 1;
				// 找右边下划线
				end = src_content.indexOf('_', curr_head);
				if (end < 0)
					break;

				if ((start + 1) >= end)
					continue;
				String face_name = src_content.substring(start + 1, end);
				// Names longer than six characters are skipped before parsing, and only parsed
				// values 0 to 15 map to a face.
				if (face_name == null || face_name.length() <= 0
						|| face_name.length() > 6)
					continue;
				try {
					int face_offset = Integer.parseInt(face_name);
					if (face_offset < 0 || face_offset >= 16)
						continue;

					// grin_face_001 为第一个表情图片, 其后15个的资源ID依次相连
					Drawable my_face = getResources().getDrawable(
							R.drawable.grin_face_001 + face_offset);
					my_face.setBounds(0, 0,
							AppConfig.dip2px(NewInfoDetailActivity.this.getBaseContext(),30),
							AppConfig.dip2px(NewInfoDetailActivity.this.getBaseContext(),30));
					ImageSpan span = new ImageSpan(my_face, ImageSpan.ALIGN_BOTTOM);
					// The span covers both underscores. For "hi_3_", start is 2 and end is 4, so
					// characters 2 to 4 are drawn as the image at offset 3 from grin_face_001.
					sp.setSpan(span, start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				} catch (NumberFormatException e) {
					continue;
				}
			}

			
			// Only the first '@' is styled, blue and underlined, up to but not including the next
			// space. When no space follows, the text is shown with faces alone.
			start = src_content.indexOf('@');
			if (start < 0) {
				// 正常文字显示
				chatHolder.tv_content.setText(sp);
				return convertView;
			}
			end = src_content.indexOf(' ', start);

			if (end >= 0) {
				ForegroundColorSpan foreColorSpan = new ForegroundColorSpan(
						Color.BLUE);
				sp.setSpan(foreColorSpan, start, end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				UnderlineSpan undLineSpan = new UnderlineSpan();
				sp.setSpan(undLineSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			chatHolder.tv_content.setText(sp);
			return convertView;
		}

		// 内部类
		private class ChatHolder {
			private TextView tv_floor;
			private TextView tv_send_time;
			private TextView tv_content;
		}
	}

	private class NewInfoDetailTask extends AsyncTask<String, Void, String> {
		InputStream input_stream = null;

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				input_stream = AppConfig.openHttpConnGet(params[0]);
				if (input_stream == null) {
					result = null;
				} else {
					try {
						result = AppConfig.ReadInputStream(input_stream);
					} finally {
						input_stream.close();
					}
				}
			} catch (IOException e) {
				result = null;
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// The reply must be '0' followed by a JSON object. A missing, empty or differently
			// prefixed reply, or a status other than 0, leaves the current rows and fetch time
			// unchanged.
			if (progress_dialog != null)
				progress_dialog.cancel();

			if (result == null || result.length() <= 0 || result.charAt(0) != '0')
				return;

			try {
				result = result.substring(1);

				JSONTokener parser = new JSONTokener(result);
				JSONObject root = (JSONObject) parser.nextValue();

				// The integer status is narrowed to char, so the '\0' test passes for a status of
				// 0.
				char status = (char) root.getInt("status");

				if (status == '\0') {
					// 将正文写到屏幕上
					JSONArray item_list = root.getJSONArray("item_list");
					// An empty item list only shows a message; the old rows and the last-fetch
					// time stay.
					if (item_list.length() <= 0) {
						AppConfig.PrintInfo(getBaseContext(), "没有新的状态");
						return;
					}
					floor = 1;

					// The shared list and the working list are emptied, and the adapter is told at
					// once, before the refill begins.
					AppConfig.NEW_INFO_DETAIL_CONTENT.clear();
					storage.clear();
					adpater.notifyDataSetChanged();

					// 更新最近拉取时间
					AppConfig.LAST_GET_NEW_INFO = AppConfig.CurrTimeStr();
					tv_last_get.setText("最近拉取时间:" + AppConfig.LAST_GET_NEW_INFO);

					for (int i = 0; i < item_list.length(); i++) {
						HashMap<String, Object> item;
						JSONObject item_content = item_list.getJSONObject(i);
						String str_content = item_content.getString("content");
						// Linear search for an earlier item with the same content. On a match, its
						// floor count grows by one and the loop stops with k inside the list, so
						// the item is not added again. Example: contents A, B, A give row A with
						// floor 2 and row B with floor 1, and A keeps the send_time of its first
						// occurrence.
						int k = 0;
						for (; k < storage.size(); k++) {
							HashMap<String, Object> map = storage.get(k);
							if (map.get("content").toString()
									.compareTo(str_content) != 0)
								continue;
							
							int times = Integer.parseInt(map.get("floor")
									.toString());
							map.put("floor", times + 1);
							storage.remove(k);
							storage.add(k, map);
							break;
						}
						if (k < storage.size())
							continue;

						item = new HashMap<String, Object>();
						item.put("floor", 1);
						// send_time arrives as a Unix time and is stored as formatted text, which
						// getView displays directly.
						item.put("send_time",
								AppConfig.ConverUnixTime2Str(item_content
										.getLong("send_time")));
						item.put("content", str_content);
						storage.add(item);
					}

					// The merged items are copied into the shared list in first-seen order, which
					// is the order the list view shows them.
					for (int i = 0; i < storage.size(); i++) {
						HashMap<String, Object> map = storage.get(i);
						AppConfig.NEW_INFO_DETAIL_CONTENT.add(map);
					}

					if (storage.size() > 0) {
						// 更新界面
						adpater.notifyDataSetChanged();
					}
					// Scrolls back to the first row after every successful refill.
					lv_self.setSelection(0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		};
	}

}
