/*
 * Hosts the user's space screen, whose buttons open other screens by intent action string, and
 * starts a background thread that polls the server for new chat messages. onCreate checks the
 * stored user name and session key. When both are valid and the "thread_run" preference is 0, it
 * sets AppConfig.FETCH_THREAD_RUN, starts FetchChatThread and stores thread_run as 1, so later
 * visits skip starting another while that value stays 1. The thread POSTs the credentials, writes
 * each received message into the tbchat table through AppConfig.db and posts a notification. It
 * also sets the shared flags AppConfig.SHOW_NEW_MSG and HAS_NEW_INFO_DETAIL, and onResume reads
 * the latter to show or hide the new-info icon.
 */
package com.app.papa;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SpaceActivity extends Activity {
	
	private SharedPreferences shared_data;
	private SharedPreferences.Editor editor;
	private String UserName;
	private long SessionKey = 0;
	private static Handler handler;
	private ImageView iv_show_new_msg;
	private ImageView iv_show_new_info_detail;
	private ProgressDialog progress_dialog;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.space);
		shared_data = getSharedPreferences("papa", MODE_PRIVATE);
		editor = shared_data.edit();
		UserName = shared_data.getString("user", null);
		// onResume shows or hides the icon, with or without a valid login
		iv_show_new_msg = (ImageView)findViewById(R.id.iv_new_msg_space);
		iv_show_new_info_detail = (ImageView)findViewById(R.id.iv_space_new_info_warn);
		
		if(UserName != null && UserName.length() > 0){
			SessionKey = shared_data.getLong("session_key", 0);
			// A missing key reads as 0, so a stored name without a positive key only shows the
			// notice; unlike the empty-name case it also skips the action bar setup and the poll
			// thread.
			if(SessionKey <= 0){
				AppConfig.PrintInfo(SpaceActivity.this, "您的用户信息错误，请重新登录");
			}
			else{
				handler = new Handler();
				
				ActionBar actionBar = getActionBar();
				if(actionBar != null){
					actionBar.setHomeButtonEnabled(true);
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
				
				// thread_run is kept in preferences, so it outlives this activity; the thread
				// writes 0 back when it stops on a bad reply, which lets the next onCreate start a
				// fresh one.
				int run_flag = shared_data.getInt("thread_run", 0);
				if(run_flag == 0){
					FetchChatThread fetch_chat_thread = new FetchChatThread();
					// The flag must be true before start, otherwise run skips its loop and goes
					// straight to clearNotification.
					AppConfig.FETCH_THREAD_RUN = true;
					fetch_chat_thread.start();
					run_flag = 1;
					editor.putInt("thread_run", run_flag);
					editor.commit();
				}
			}
		}
		else{
			AppConfig.PrintInfo(SpaceActivity.this, "您的用户信息错误，请重新登录");
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
		// Re-checked on every return to the front, since the poll thread may have set the flag
		// meanwhile; the thread only ever sets it to 1.
		if(AppConfig.HAS_NEW_INFO_DETAIL == 1){
			iv_show_new_info_detail.setVisibility(View.VISIBLE);
		}
		else{
			iv_show_new_info_detail.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
		// Cleared when the screen leaves the front; the thread sets it to 1 again on the next poll
		// that returns messages.
		AppConfig.SHOW_NEW_MSG = 0;
	}
	
	private class FetchChatThread extends Thread{
		
		/**
		 * Target of each poll; the credentials go in the POST body rather than in this URL.
		 */
		String query = AppConfig.ServerURL + "papa_fetch_chat";
		
		InputStream input_stream;
		String result;
		/**
		 * These shadow the activity's fields and are re-read from preferences on every poll, so a
		 * new login is picked up by a running thread.
		 */
		String UserName;
		long SessionKey;
		/**
		 * 1 until the first pass, so the first poll runs without the 10-second wait.
		 */
		char first_flag = 1;

		private String recver;
		private String sender;
		private String content;
		private String converse_str;
		private long send_time;
		
		public FetchChatThread(){
			
		}
		
		private void showNotificationNew(){
			NotificationManager notificationManager = (NotificationManager)getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
			// A fixed id makes each new notification replace the previous one and lets
			// clearNotification cancel it by the same id.
			final int NOTIFICATION_ID = 0;
			NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(SpaceActivity.this)
			        .setContentTitle("爬爬私信")
			        .setSmallIcon(R.drawable.ic_launcher)
			        .setContentText("新信息")
			        .setAutoCancel(true)
			        .setWhen(System.currentTimeMillis())
			        .setPriority(Notification.PRIORITY_DEFAULT);
			
			mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
			Intent resultIntent = new Intent();
			PendingIntent contentItent = PendingIntent.getActivity(SpaceActivity.this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(contentItent);
			
			Notification note = mBuilder.build();
			note.flags |= Notification.FLAG_AUTO_CANCEL;
			notificationManager.notify(NOTIFICATION_ID, note);
		}
		
		private void clearNotification(){
			NotificationManager nm = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);  
			nm.cancel(0);
		}
		
		/**
		 * Returns null without any network call when no user is stored or the key is not positive,
		 * and also when the response code is not 200; run then does nothing for that round and
		 * keeps polling.
		 */
		private InputStream openRecvChatPost(String http_url)throws IOException{
			InputStream in = null;
			int response = -1;
			UserName = shared_data.getString("user", null);
			if(UserName != null && UserName.length() > 0){
				SessionKey = shared_data.getLong("session_key", 0);
				if(SessionKey > 0 ){
					URL url = new URL(http_url);
					URLConnection conn = url.openConnection();
					if(!(conn instanceof HttpURLConnection)){
						throw new IOException("Not a Http Connection");
					}
					try{
						HttpURLConnection http_conn = (HttpURLConnection) conn;
						http_conn.setDoInput(true);
						http_conn.setDoOutput(true);
						http_conn.setRequestMethod("POST");
						http_conn.setUseCaches(false);
						http_conn.setRequestProperty("Charset", "UTF-8");
						http_conn.connect();

						DataOutputStream output = new DataOutputStream(http_conn.getOutputStream());
				
						String all_content = URLEncoder.encode("UserName", "UTF-8") + "=" + URLEncoder.encode(UserName, "UTF-8") + "&"
										   + URLEncoder.encode("SessionKey", "UTF-8") + "=" + URLEncoder.encode(Long.toString(SessionKey), "UTF-8");
						// The body is already URL-encoded ASCII, so the default charset of
						// getBytes does not change the bytes.
						output.write(all_content.getBytes());
						output.flush();
						output.close();
						response = http_conn.getResponseCode();
						if(response == HttpURLConnection.HTTP_OK){
							in = http_conn.getInputStream();
						}
					}
					catch(Exception e){
						// Any failure inside the connection block becomes an IOException, which
						// run logs before polling again.
						throw new IOException("error connecting");
					}
				}
			}
			
			return in;
		}
		
		/**
		 * Polls immediately on the first pass, then every 10 seconds. Exceptions are logged and
		 * polling continues. A bad reply ends the thread with return, which skips
		 * clearNotification, and lets the next space screen start a new one. The notification is
		 * cleared only when FETCH_THREAD_RUN becomes false.
		 */
		public void run(){
			while(AppConfig.FETCH_THREAD_RUN){
				
				try{
					if(first_flag == 1){
						first_flag = 0;
					}
					else{
						Thread.sleep(10000);
					}
				
					input_stream = openRecvChatPost(query);
					if(input_stream != null){
						try {
							result = AppConfig.ReadInputStream(input_stream);
						} finally {
							input_stream.close();
						}
						// Same reply format as the other requests: a leading '0' and then a JSON
						// object.
						if(result != null && result.length() > 0 && result.charAt(0) == '0'){
							String str = result.substring(1);
							JSONTokener parser = new JSONTokener(str);
							JSONObject root = (JSONObject)parser.nextValue();
							char status = (char)root.getInt("status");
						
							if(status == 0){
								if(root.getInt("has_new_info") == 1){
									AppConfig.HAS_NEW_INFO_DETAIL = 1;
								}
								JSONArray item_list = root.getJSONArray("item_list");
								converse_str = null;
								
								if(item_list.length() > 0){
									AppConfig.SHOW_NEW_MSG = 1;
									for(int i=0; i<item_list.length(); i++){
										JSONObject item_content = item_list.getJSONObject(i);
										recver = item_content.getString("recver");
										sender = item_content.getString("sender");
										content = item_content.getString("content");
										send_time = item_content.getLong("send_time");
										// Each message is stored with is_from set to 1, the sender
										// as chat_user and the send time converted to a string.
										String sql = "insert into tbchat(is_from,chat_user,chat_time,chat_content) values(1,?,?,?)";
										AppConfig.db.execSQL(sql, new Object[]{sender, AppConfig.ConverUnixTime2Str(send_time), content});
									}									
									// One notification per poll, however many messages arrived in
									// it.
									showNotificationNew();
								}								
							}
							else{
								// a non-zero status ends the thread without clearing the notification
								shared_data.edit().putInt("thread_run", 0).commit();
								return;
							}
						}
						else{
							// A null, empty or non-'0' reply stops the thread the same way as a
							// bad status.
							shared_data.edit().putInt("thread_run", 0).commit();
							return;
						}
					}
	
				}
				catch(JSONException e){
					e.printStackTrace();
				}
				catch(IOException e){
					e.printStackTrace();
				}
				catch(InterruptedException e){
					e.printStackTrace();
				}
				catch(SQLException ex){
					ex.printStackTrace();
				}
			}
			// Reached only when the loop ends because FETCH_THREAD_RUN became false.
			clearNotification();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.only_return, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		return MenuChoice(item);
	}
	
	private boolean MenuChoice(MenuItem item){
		switch (item.getItemId()) {
		case R.id.only_return_return:
			this.finish();
			break;
		case android.R.id.home:
			this.finish();
			break;
		default:
			break;
		}
		return true;
	}
	
	public void onClickBottom(View view){
		switch(view.getId()){
		case R.id.ll_main_bottom_home:
			Intent intent = new Intent("PaPaMain");
			// CLEAR_TOP with SINGLE_TOP reuses an existing main activity and closes the screens
			// above it instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			break;
		case R.id.btn_main_bottom_post:
			String user = shared_data.getString("user", null);
			// Only a null user is refused here; an empty string still opens the post screen.
			if(user == null){
				AppConfig.PrintInfo(SpaceActivity.this, "登陆用户才能发布文章");
			}
			else{
				Intent intent_post_art = new Intent("PaPaPostArt");
				startActivity(intent_post_art);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			break;
		default:
			break;
		}
	}
	
	
	public void onClick(View view){
		switch(view.getId()){
		case R.id.ll_space_modify_self:
			Intent intent_user_info = new Intent("PaPaUserInfo");
			// The stored user name is passed as the target and may be null when no login is
			// stored.
			intent_user_info.putExtra("target", UserName);
			intent_user_info.putExtra("is_self", 1);
			startActivity(intent_user_info);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.ll_space_show_chat:
			Intent intent = new Intent("PaPaChatMain");
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.ll_space_posted_art:
			Intent intent_post_art = new Intent("PaPaPostedArt");
			intent_post_art.putExtra("target", UserName);
			startActivity(intent_post_art);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.ll_space_my_circle:	
			// The "my circle" button opens the saved-articles list.
			Intent intent_saved_art = new Intent("PaPaSavedArt");
			startActivity(intent_saved_art);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.ll_space_my_message:
			Intent intent_msg = new Intent("PaPaFetchMsg");
			intent_msg.putExtra("target", UserName);
			startActivity(intent_msg);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.ll_space_new_info_detail:
			Intent intent_new_info_detail = new Intent("PaPaNewInfoDetail");
			startActivity(intent_new_info_detail);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		default:
			break;
		}
	}
}
