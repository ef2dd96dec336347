/*
 * Shows the profile of the user named by the "target" intent extra and lets the signed-in user act
 * on it. onCreate reads the stored login name and session key, then starts UserInfoTask. That task
 * GETs the profile, fills the counters, sex icon and online label, keeps the detail fields and
 * chains a DownloadFileTask that fetches, saves and shows the avatar. Taps on the profile rows
 * open other screens by action string, passing the fields UserInfoTask stored, so they carry
 * defaults until that fetch succeeds. The chat row opens a dialog whose send button fills sender,
 * recver, content and send_time; SendChatTask posts them and records accepted messages in the
 * local tbchat table.
 */
package com.app.papa;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Screen state lives in fields because the anonymous click listeners and the inner AsyncTask
 * classes read and write it after onCreate has returned.
 */
public class UserInfoActivity extends Activity {

	ImageView iv_user_head;
	ImageView iv_user_sex;
	TextView tv_user_name;
	TextView tv_show_detail;
	TextView tv_show_msg;
	TextView tv_send_chat;
	TextView tv_posted_art;
	TextView tv_saved_art;
	TextView tv_online;
	private String target_name; // 要查询的用户名
	private String user_name; // 当前登录的用户
	/**
	 * Only the value 1 counts as self: it turns the detail row into an edit entry, unlocks the
	 * saved-articles row and blocks chatting; any other value treats the target as another user.
	 */
	private int is_self = 0; // 当前用户是否登录用户自己
	/**
	 * Read with a default of 0 when nothing is stored, and the send path refuses any value of 0 or
	 * below, so a missing key stops sending.
	 */
	private long session_key; // 会话key
	private ProgressDialog progress_dialog; // 等待进度条
	private static Handler handler; // 回调句柄
	// 获取到的信息
	long reg_time; // 注册时间
	int art_count; // 发表留言数
	int msg_count; // 收到的留言数
	int online; // 是否上线, 1表示上线
	int saved_count; // 收藏的留言数
	String main_area; // 地区 
	String second_area; // 地区
	String city; // 地区 
	int sex; // 性别
	String email; // 邮箱
	String self_desc; // 自我介绍
	private Bitmap bmp_head; // 头像
	// 发送消息
	private Dialog dialog; // 发送消息对话框
	private SharedPreferences.Editor editor; // 写入shared Preference
	private SharedPreferences shared_data; // 读取字段，保存在shared Preference中
	/**
	 * Set by the send button listener just before SendChatTask starts; openSendChatPost reads them
	 * on the background thread, and onPostExecute reads recver, send_time and content again for
	 * the local chat row.
	 */
	String sender; // 发送者(当前用户)
	String recver; // 接收者(对方)
	long send_time; // 发送的时间
	String content; // 发送的内容，长度不能超过120字，否则会阻止发送
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info);
		// 获取当前的用户名
		shared_data = getSharedPreferences("papa", MODE_PRIVATE);
		editor = shared_data.edit();
		user_name = shared_data.getString("user", null);
		session_key = shared_data.getLong("session_key", 0);
		// 读取intent中的发送的信息
		Intent intent = getIntent();
		target_name = intent.getStringExtra("target"); // 目标id
		// With no target name there is nothing to query, so the screen closes before any view or
		// request is set up.
		if (target_name == null || target_name.length() <= 0) {
			AppConfig.PrintInfo(this, "信息错误，请重新进入");
			finish();
			return;
		}
		is_self = intent.getIntExtra("is_self", 0); // 是否自己的消息

		// Show the Up button in the action bar.
		ActionBar actionBar = getActionBar();
		// getActionBar can return null, for example under a theme without an action bar, so the Up
		// button is enabled only when one exists.
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		iv_user_head = (ImageView) findViewById(R.id.iv_user_info_head);
		iv_user_sex = (ImageView) findViewById(R.id.iv_user_info_sex);
		tv_user_name = (TextView) findViewById(R.id.tv_user_info_name);
		tv_user_name.setText(target_name);
		tv_show_detail = (TextView) findViewById(R.id.tv_user_info_show_info);
		tv_show_msg = (TextView) findViewById(R.id.tv_user_info_msg);
		tv_send_chat = (TextView) findViewById(R.id.tv_user_info_chat);
		tv_posted_art = (TextView) findViewById(R.id.tv_user_info_posted);
		tv_saved_art = (TextView) findViewById(R.id.tv_user_info_saved);
		tv_online = (TextView) findViewById(R.id.tv_user_info_online);
		if(is_self == 1) { // 如果是登录用户，显示“修改资料”
			tv_show_detail.setText("修改资料");
		}

		// 初始化进度条
		progress_dialog = new ProgressDialog(this);
		progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress_dialog.setMessage("正在拉取...");
		progress_dialog.setIcon(R.drawable.ic_launcher);
		progress_dialog.setIndeterminate(false);
		progress_dialog.setCancelable(true);
		progress_dialog.show();
		
		try {
			String http_url = AppConfig.ServerURL + "papa_user_info";
			// The query carries version 2 and the UTF-8 URL-encoded target name, so a target "a b"
			// is sent as TargetName=a+b.
			http_url += "?Version=" + URLEncoder.encode(Integer.toString(2), "UTF-8");
			http_url += "&TargetName=" + URLEncoder.encode(target_name, "UTF-8");
			new UserInfoTask().execute(http_url);			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking is paired: onResume starts it here and onPause ends it.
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
	}
	
	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent event) {
		// Back finishes the activity, and the event is still passed on to the superclass
		// afterwards.
		if (KeyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		
		return super.onKeyDown(KeyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.only_home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuChoice(item);
	}
	
	/**
	 * Returns true for every item, including ids it does not handle, so each menu selection is
	 * reported as consumed.
	 */
	private boolean MenuChoice(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.only_home_home:
			// Returns to the main screen by action string; CLEAR_TOP with SINGLE_TOP reuses an
			// existing main instance and removes the activities above it.
			intent = new Intent("PaPaMain");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			break;
		}
		
		return true;
	}
	
	/**
	 * Dispatches on the id of the tapped view; the sex, reg_time, city, email and desc extras are
	 * whatever UserInfoTask stored, so a tap before the fetch completes forwards 0 and null
	 * values.
	 */
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.tv_user_info_show_info:
			if(is_self == 1) { // 如果是登录用户，“更新信息”
				intent = new Intent("PaPaUpdateSelf");
				intent.putExtra("sex", sex);
				intent.putExtra("reg_time", reg_time);
				intent.putExtra("city", city);
				intent.putExtra("email", email);
				intent.putExtra("desc", self_desc);
				startActivity(intent);				
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			} else { // 显示资料
				intent = new Intent("PaPaUserDetail");
				intent.putExtra("target", target_name);
				intent.putExtra("sex", sex);
				intent.putExtra("reg_time", reg_time);
				intent.putExtra("city", city);
				intent.putExtra("email", email);
				intent.putExtra("desc", self_desc);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			break;
			
		case R.id.tv_user_info_msg:
			intent = new Intent("PaPaFetchMsg");
			intent.putExtra("target", target_name);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		
		case R.id.tv_user_info_chat:
			// Chatting needs a stored login name; a null or empty name only shows a message.
			if(user_name == null || user_name.length() <= 0) {
				AppConfig.PrintInfo(getBaseContext(), "对不起，您还没有登录，不能发送私信！");
			} else { // 登录用户
				if(is_self == 1) {					
					AppConfig.PrintInfo(getBaseContext(), "不能与自己聊天!");
				} else {
					onClickSendMsg(); // 显示发送对话框
				}
			}
			break;
			
		case R.id.tv_user_info_posted:
			intent = new Intent("PaPaPostedArt");
			intent.putExtra("target", target_name);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
			
		case R.id.tv_user_info_saved:
			// Only the owner may open the saved-articles screen; for other users it only shows a
			// notice.
			if(is_self == 1) {	
				intent = new Intent("PaPaSavedArt");
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			} else {
				AppConfig.PrintInfo(getBaseContext(), "当前无法查看他人的收藏！");
			}
			break;
		}
	}

	// 显示发送对话框
	private void onClickSendMsg() {
		// A new Dialog is built on every tap, so the field always points at the latest dialog,
		// which the listeners below look their views up in.
		dialog = new Dialog(this, R.style.popupDialog);
		dialog.setContentView(R.layout.send_dialog);
		dialog.setCancelable(true);
		TextView title = (TextView) dialog.findViewById(R.id.send_dialog_title);
		title.setText("发送信息");
		// 添加表情的响应事件
		for (int i = 0; i < 16; ++i) {
			ImageView btn_iv_face = (ImageView) dialog
					.findViewById(R.id.iv_send_dialog_face_001 + i);
			btn_iv_face.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText et_send_content = (EditText) dialog
							.findViewById(R.id.send_dialog_content);
					// 限制发送的字符数
					if (et_send_content.length() >= 120) {
						AppConfig.PrintInfo(getBaseContext(), "您的输入超出120字");
					} else {
						ImageView iv_face_grin = (ImageView) dialog
								.findViewById(R.id.iv_send_dialog_face_001);
						// The offset from the first face id picks both the placeholder text and
						// the drawable; for the sixth button the offset is 5, giving text "_5_"
						// and drawable grin_face_001 + 5, so the face drawable ids must be
						// consecutive as well.
						int face_offset = v.getId() - iv_face_grin.getId();
						String face_str = "_" + Integer.toString(face_offset)
								+ "_";
						SpannableString sp = new SpannableString(face_str);
						Drawable d = getResources().getDrawable(
								R.drawable.grin_face_001 + face_offset);
						// Each face is drawn as a square of 30 dp converted to pixels, replacing
						// the placeholder text on screen while the text itself stays in the
						// content.
						d.setBounds(0, 0, AppConfig.dip2px(getBaseContext(),
								30.0F), AppConfig.dip2px(
								getBaseContext(), 30.0F));
						ImageSpan span = new ImageSpan(d,
								ImageSpan.ALIGN_BOTTOM);
						sp.setSpan(span, 0, face_str.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						// The placeholder characters count toward the 120 limit: a single-digit
						// face adds 3 characters and faces 10 to 15 add 4.
						et_send_content.append(sp);
					}
				}
			});
		}

		// 点击切换表情面板的显示
		ImageView iv_show_face = (ImageView) dialog
				.findViewById(R.id.iv_send_dialog_show_face);
		iv_show_face.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout ll_face_panel = (LinearLayout) dialog
						.findViewById(R.id.ll_send_dialog_face_panel);
				// Each tap flips the face panel between GONE and VISIBLE; any state other than
				// GONE, INVISIBLE included, is treated as shown and hidden.
				if (ll_face_panel.getVisibility() == View.GONE) {
					ll_face_panel.setVisibility(View.VISIBLE);
				} else {
					ll_face_panel.setVisibility(View.GONE);
				}
			}
		});

		// 设置发送按钮的响应
		Button btn_send_ok = (Button) dialog.findViewById(R.id.send_dialog_ok);
		btn_send_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText et_send_content = (EditText) dialog
						.findViewById(R.id.send_dialog_content);
				// 设置发送者和接收者
				recver = target_name;
				if (recver == null || recver.length() <= 0) {
					AppConfig.PrintInfo(getBaseContext(), "对不起，接收者为空，不能发送！");
				} else {
					sender = user_name;
					if (sender == null || sender.length() <= 0) {
						AppConfig.PrintInfo(getBaseContext(), "对不起，您还没有登录，不能发送！");
					} else {
						if (session_key <= 0) {
							AppConfig.PrintInfo(getBaseContext(),
									"对不起，您的登录信息错误，请重新登录！");
						} else {
							// 设置发送的消息
							content = et_send_content.getText().toString();
							if (content == null || content.length() <= 0) {
								AppConfig.PrintInfo(getBaseContext(), "发送内容不能为空");
							} else {
								// Content of 120 characters or more is refused, so at most 119
								// characters, face placeholders included, can be sent.
								if (content.length() >= 120) {
									AppConfig.PrintInfo(getBaseContext(),
											"您的输入超出120字");
								} else {
									// 执行后续操作
									send_time = System.currentTimeMillis() / 1000L; // 以秒为单位
									dialog.dismiss();
									// 显示等待进度
									progress_dialog = new ProgressDialog(UserInfoActivity.this);
									progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
									progress_dialog.setMessage("正在发送...");
									progress_dialog.setIcon(R.drawable.ic_launcher);
									progress_dialog.setIndeterminate(false);
									progress_dialog.setCancelable(true);
									progress_dialog.show();
									// 开始与服务器通信
									String http_url = AppConfig.ServerURL	+ "papa_send_chat";
									new SendChatTask().execute(http_url);
								}
							}
						}
					}
				}
			}
		});
		dialog.show();
	}
	
	// 提交发送信息
	private InputStream openSendChatPost(String http_url) throws IOException {
		InputStream in = null;
		URL url = new URL(http_url);
		URLConnection conn = url.openConnection();
		if (!(conn instanceof HttpURLConnection))
			throw new IOException("Not a Http Connection");
		try {
			HttpURLConnection http_conn = (HttpURLConnection) conn;
			http_conn.setDoInput(true);
			http_conn.setDoOutput(true);
			http_conn.setRequestMethod("POST");
			http_conn.setUseCaches(false);
			http_conn.setRequestProperty("Charset", "UTF-8");
			http_conn.connect();
			DataOutputStream output = new DataOutputStream(http_conn.getOutputStream());
			// The body has the form
			// UserName=..&RecverName=..&ChatContent=..&SessionKey=..&SendTime=.. with each key and
			// value UTF-8 URL-encoded; content "hi there" is sent as ChatContent=hi+there.
			String all_content = URLEncoder.encode("UserName", "UTF-8") + "=" + URLEncoder.encode(sender, "UTF-8") + "&";			
			all_content += URLEncoder.encode("RecverName", "UTF-8") + "=" + URLEncoder.encode(recver, "UTF-8") + "&";
			all_content += URLEncoder.encode("ChatContent", "UTF-8") + "=" + URLEncoder.encode(content, "UTF-8") + "&";
			all_content += URLEncoder.encode("SessionKey", "UTF-8") + "=" + URLEncoder.encode(Long.toString(session_key), "UTF-8") + "&";
			all_content += URLEncoder.encode("SendTime", "UTF-8") + "=" + URLEncoder.encode(Long.toString(send_time), "UTF-8");
			
			// After URL encoding the body contains only ASCII characters, so encoding it with
			// getBytes and the platform default charset gives the same bytes as UTF-8.
			output.write(all_content.getBytes());  
			output.flush();  
			output.close();

			http_conn.getContentEncoding();
			if (http_conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = http_conn.getInputStream();
			}
		} catch (Exception e) {
			throw new IOException("error connecting");
		}

		return in;
	}

	// 与服务器通信
	private class SendChatTask extends AsyncTask<String, Void, String> {
		InputStream input_stream = null;

		/**
		 * Yields null when no stream came back or an IOException was thrown, and onPostExecute
		 * reports both cases as a send failure.
		 */
		protected String doInBackground(String... param) {
			String res = null;
			try {
				input_stream = openSendChatPost(param[0]);
				if (input_stream == null) {
					res = null;
				} else {
					res = AppConfig.ReadInputStream(input_stream);
					input_stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return res;
		}

		protected void onPostExecute(String str) {
			// 结束进度条
			if(progress_dialog != null && progress_dialog.isShowing()) {
				progress_dialog.dismiss();
			}
			// A reply is used only when its first character is '0'. The rest is a JSON object. A
			// null, empty or differently flagged reply is reported as a failure.
			if(str != null && str.length() > 0 && str.charAt(0) == '0') { // 获取完全数据
				try {
					str = str.substring(1); // 去掉第一个字节的标志位
					JSONTokener jsonParser = new JSONTokener(str);
					JSONObject root = (JSONObject) jsonParser.nextValue();
					
					// Only a status of 0 leads on to the result field; any other status is
					// reported as a failure.
					char status = (char) root.getInt("status");
					if(status == 0) {					
						// 解析信息
						char send_result = (char) root.getInt("result");
						// The two messages shown for results 1 and 3 both lead to storing the
						// message below; every other result only shows the failure text.
						switch (send_result) {
						case 1: // 发送成功
							AppConfig.PrintInfo(getBaseContext(), "发送成功");
							break;
							
						case 3: // 对方不在线
							AppConfig.PrintInfo(getBaseContext(), "对方处于离线状态，可能会收不到您的信息");
							break;
							
						default: // 发送失败
							AppConfig.PrintInfo(getBaseContext(), "发送失败");
							break;
						}
						
						// The stored row uses recver as chat_user, fixes is_from to 0, and turns
						// the seconds value into a string with AppConfig.ConverUnixTime2Str.
						if(send_result == 1 || send_result == 3) { // 发送成功或对方不在线
							// 写入数据库
							String sql1 = "insert into tbchat(is_from,chat_user,chat_time,chat_content) values(0,?,?,?)";
							AppConfig.db.execSQL(sql1, new Object[] { recver, AppConfig.ConverUnixTime2Str(send_time), content });
						}
					} else AppConfig.PrintInfo(getBaseContext(), "发送失败");
				} catch (JSONException e) {
					e.printStackTrace();
					AppConfig.PrintInfo(getBaseContext(), "发送失败");
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
			} else AppConfig.PrintInfo(getBaseContext(), "发送失败");
		}
	}
	
	// 查看用户信息
	private class UserInfoTask extends AsyncTask<String, Void, String> {
		InputStream input_stream = null;

		/**
		 * Returns null when the GET yields no stream or throws, and onPostExecute then leaves the
		 * screen unchanged apart from closing the progress dialog.
		 */
		protected String doInBackground(String... param) {
			String res = null;
			try {
				input_stream = AppConfig.openHttpConnGet(param[0]);
				if (input_stream == null) {
					res = null;
				} else {
					res = AppConfig.ReadInputStream(input_stream);
					input_stream.close();
				}
			} catch (IOException e) {
				res = null;
				e.printStackTrace();
			}

			return res;
		}

		/**
		 * The progress dialog is cancelled first, so it closes whatever the reply holds.
		 */
		protected void onPostExecute(String str) {
			// 删除等待
			if (progress_dialog != null)
				progress_dialog.cancel();
			
			// As with sending, only a reply that starts with '0' is parsed, and the rest must be a
			// JSON object.
			if(str != null && str.length() > 0 && str.charAt(0) == '0') { // 获取完全数据
				try {
					str = str.substring(1); // 去掉第一个字节的标志位
					JSONTokener jsonParser = new JSONTokener(str);
					JSONObject root = (JSONObject) jsonParser.nextValue();
					
					char status = (char) root.getInt("status");
					if(status == 0) {					
						// 解析信息
						int result = (char) root.getInt("result");
						// Any other result leaves the views and fields at their initial values,
						// and no avatar is requested.
						if(result == 1) { // 获取信息成功
							// 显示资料
							sex = root.getInt("sex"); // 性别
							if(sex == 1) {
								iv_user_sex.setBackgroundResource(R.drawable.male);
							} else {
								iv_user_sex.setBackgroundResource(R.drawable.female);
							}
							
							art_count = root.getInt("art_count"); // 发表文章数
							tv_posted_art.setText("发表文章 " + art_count);
							
							msg_count = root.getInt("msg_count"); // 留言数
							tv_show_msg.setText("获得留言 " + msg_count);
							
							online = root.getInt("online"); // 是否在线
							if(online == 1) {
								tv_online.setText("在线");
							} else {
								tv_online.setText("离线");
							}
							
							saved_count = root.getInt("saved_count"); // 收藏数
							// The saved count is shown only while the target is reported online,
							// and is_self plays no part in this choice.
							if(online == 1) {
								tv_saved_art.setText("收藏文章 " + saved_count);
							} else {
								tv_saved_art.setText("收藏文章--离线不可见");
							}
							
							reg_time = root.getLong("reg_time"); // 注册时间
							
							main_area = root.getString("main_area"); // 地区1
							second_area = root.getString("second_area"); // 地区2
							city = root.getString("city"); // 城市
							
							email = root.getString("email"); // 邮箱
							
							self_desc = root.getString("self_desc"); // 自我介绍
							
							// 获取用户头像
							try {
								// The avatar URL is UserHeadURL, a slash, the encoded name and
								// "_0"; for target "tom" it is UserHeadURL/tom_0.
								String target_url = AppConfig.UserHeadURL + "/" + URLEncoder.encode(target_name, "UTF-8");
								target_url += "_0";
								new DownloadFileTask().execute(target_url);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}		
				} catch (JSONException e) {
					Log.i("fuck", "fuck here");
					e.printStackTrace();
				}
			}
		}
	}
	
	// 下载文件
	private class DownloadFileTask extends AsyncTask<String, Void, byte[]> {
		/**
		 * Returns null on a non-200 response or any exception, which makes onPostExecute do
		 * nothing.
		 */
		protected byte[] doInBackground(String... param) {
			byte[] data = null;
			try {
				URL url = new URL(param[0]);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setAllowUserInteraction(false);
				conn.setInstanceFollowRedirects(true);
				conn.setRequestMethod("GET");
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					data = AppConfig.ReadInput2Bytes(conn.getInputStream());
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return data;
		}

		protected void onPostExecute(byte[] res) {
			if (res != null) {
				try {
					// decodeByteArray returns null for bytes it cannot decode, and in that case
					// the avatar is neither saved nor shown.
					bmp_head = BitmapFactory.decodeByteArray(res, 0, res.length);
					if (bmp_head != null) {
						Log.i("download", "download head:" + target_name + " yes");
						// 保存头像到文件
						AppConfig.saveHeadImg(bmp_head, target_name);
						iv_user_head.setImageBitmap(bmp_head);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
