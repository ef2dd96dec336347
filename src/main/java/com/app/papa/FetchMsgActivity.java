package com.app.papa;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

/**
 * A user's message board, oldest first, paged like the comments; a logged-in user can leave a
 * message through the send dialog.
 */
public class FetchMsgActivity extends ReturnActivity {
	private static final Pattern FACE = Pattern.compile("_(\\d{1,2})_");
	private String user_name, target;
	private long session_key, LatestTime = 0;
	private int CurrLevel = 1;
	private boolean has_more = true;
	private ArrayList<HashMap<String, Object>> content = new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter adpater;
	private Dialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fetch_comment);
		user_name = getSharedPreferences("papa", MODE_PRIVATE).getString("user", null);
		session_key = getSharedPreferences("papa", MODE_PRIVATE).getLong("session_key", 0);
		target = getIntent().getStringExtra("target");
		if (target == null || target.length() <= 0) {
			AppConfig.PrintInfo(this, "信息错误，请重新进入");
			finish();
			return;
		}
		setTitle(target + "的留言");
		((TextView) findViewById(R.id.iv_do_comment)).setText("留言");
		adpater = new SimpleAdapter(this, content, R.layout.comment_list,
				new String[] { "level", "author", "send_time", "content", "up", "down" },
				new int[] { R.id.level_comment_list, R.id.author_comment_list, R.id.time_comment_list,
						R.id.content_comment_list, R.id.tv_up_comment_list, R.id.tv_down_comment_list });
		adpater.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String text) {
				if (view.getId() != R.id.content_comment_list)
					return false;
				((TextView) view).setText(withFaces(text));
				return true;
			}
		});
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(adpater);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int state) {
				if (state == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1 && has_more)
					fetch();
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
			}
		});
		fetch();
	}

	/** the text with each "_n_" (n 0..15) shown as face n */
	private SpannableString withFaces(String text) {
		SpannableString sp = new SpannableString(text);
		Matcher m = FACE.matcher(text);
		while (m.find()) {
			int face_offset = Integer.parseInt(m.group(1));
			if (face_offset >= 16)
				continue;
			Drawable face = getResources().getDrawable(R.drawable.grin_face_001 + face_offset);
			face.setBounds(0, 0, AppConfig.dip2px(this, 30), AppConfig.dip2px(this, 30));
			sp.setSpan(new ImageSpan(face, ImageSpan.ALIGN_BOTTOM), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return sp;
	}

	private void fetch() {
		try {
			String url = AppConfig.ServerURL + "papa_fetch_msg?TargetName=" + URLEncoder.encode(target, "UTF-8")
					+ "&LatestTime=" + LatestTime + "&Version=2";
			new FetchMsgTask().execute(url);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private class FetchMsgTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				InputStream in = AppConfig.openHttpConnGet(params[0]);
				if (in == null)
					return null;
				String reply = AppConfig.ReadInputStream(in);
				in.close();
				return reply;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String reply) {
			if (reply == null || reply.length() <= 0 || reply.charAt(0) != '0')
				return;
			try {
				JSONObject root = new JSONObject(reply.substring(1));
				if (root.getInt("status") != 0)
					return;
				JSONArray item_list = root.getJSONArray("item_list");
				if (item_list.length() <= 0) {
					AppConfig.PrintInfo(FetchMsgActivity.this, "没有更多");
					has_more = false;
					return;
				}
				findViewById(R.id.iv_default_back).setVisibility(View.GONE);
				for (int i = 0; i < item_list.length(); i++) {
					JSONObject item = item_list.getJSONObject(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("level", (CurrLevel++) + "楼");
					map.put("author", item.getString("commenter"));
					map.put("send_time", AppConfig.ConverUnixTime2Str(item.getLong("post_time")));
					map.put("content", item.getString("content"));
					map.put("up", item.getInt("up"));
					map.put("down", item.getInt("down"));
					content.add(map);
					LatestTime = Math.max(LatestTime, item.getLong("post_time"));
				}
				adpater.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// the leave-a-message button of the layout
	public void onClick(View v) {
		if (user_name == null || user_name.length() <= 0 || session_key <= 0) {
			AppConfig.PrintInfo(this, "对不起，登录用户才能留言！");
			return;
		}
		dialog = new Dialog(this, R.style.popupDialog);
		dialog.setContentView(R.layout.send_dialog);
		((TextView) dialog.findViewById(R.id.send_dialog_title)).setText("留言");
		final EditText et_content = (EditText) dialog.findViewById(R.id.send_dialog_content);
		for (int i = 0; i < 16; i++) {
			final String face = "_" + i + "_";
			dialog.findViewById(R.id.iv_send_dialog_face_001 + i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View face_view) {
					et_content.append(withFaces(face));
				}
			});
		}
		dialog.findViewById(R.id.iv_send_dialog_show_face).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View show) {
				View panel = dialog.findViewById(R.id.ll_send_dialog_face_panel);
				panel.setVisibility(panel.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
			}
		});
		dialog.findViewById(R.id.send_dialog_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View ok) {
				String msg = et_content.getText().toString();
				if (msg.length() <= 0) {
					AppConfig.PrintInfo(FetchMsgActivity.this, "发送内容不能为空");
				} else if (msg.length() >= 120) {
					AppConfig.PrintInfo(FetchMsgActivity.this, "您的输入超出120字");
				} else {
					dialog.dismiss();
					new FormPostTask() {
						@Override
						void onResult(int result) {
							if (result == 1) {
								AppConfig.PrintInfo(FetchMsgActivity.this, "留言成功");
								has_more = true;
								fetch();
							} else {
								AppConfig.PrintInfo(FetchMsgActivity.this, "留言失败");
							}
						}
					}.execute(AppConfig.ServerURL + "papa_do_msg", FormPostTask.form("UserName", user_name,
							"SessionKey", Long.toString(session_key), "TargetName", target, "Content", msg));
				}
			}
		});
		dialog.show();
	}
}
