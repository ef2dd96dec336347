/*
 * Runs a background thread that polls the server every ten seconds for new messages for the
 * logged-in user and shows them as a status-bar notification. onStartCommand takes the user name
 * and session key from its intent and either starts the thread or passes the new values to the
 * running one. The volatile flag thread_run decides whether the loop keeps going. onDestroy stops
 * and interrupts the thread and, if credentials are known, starts the service again with them. The
 * loop also ends on an unexpected reply or a nonzero status, and then removes its notification.
 */
package com.app.papa;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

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

public class NewInfoService extends Service {

	/**
	 * Each instance's own flag, so a restarted service does not keep the old loop alive. Setting
	 * it false stops the loop at its next check.
	 */
	private volatile boolean thread_run;

	private String user_name;
	private long session_key;
	private GetNewInfoThread get_thread;

	@Override
	public void onCreate() {
		super.onCreate();
		thread_run = false;
		get_thread = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent keeps the credentials of the previous start. A new intent replaces them,
		// and missing extras become null or 0, which stops the service.
		if (intent != null) {
			user_name = intent.getStringExtra("user_name");
			session_key = intent.getLongExtra("session_key", 0);
		}

		if (user_name == null || user_name.length() <= 0 || session_key <= 0) {
			stopSelf();
			return START_NOT_STICKY;
		}

		// Only one polling thread runs per instance: later start commands hand the fresh
		// credentials to it instead of starting another.
		if (thread_run == false) {
			thread_run = true;
			get_thread = new GetNewInfoThread(user_name, session_key);
			get_thread.start();
		} else {
			get_thread.setUserName(user_name);
			get_thread.setSessionKey(session_key);
		}

		super.onStartCommand(intent, flags, startId);
		// START_REDELIVER_INTENT asks the system to restart the service with the last delivered
		// intent if its process is killed.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		thread_run = false;
		// The interrupt wakes the thread from its ten-second sleep; it then finds the flag false
		// and leaves the loop.
		if (get_thread != null)
			get_thread.interrupt();
		// 重启 Service (只在已登录时)
		if (user_name == null || user_name.length() <= 0 || session_key <= 0)
			return;
		// The service restarts itself with the same credentials, so destroying it only ends
		// polling when these fields hold no valid login.
		Intent start_service = new Intent();
		start_service.setClass(NewInfoService.this, NewInfoService.class);
		start_service.putExtra("user_name", user_name);
		start_service.putExtra("session_key", session_key);
		startService(start_service);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private class GetNewInfoThread extends Thread {

		InputStream input_stream;
		String query = AppConfig.ServerURL + "papa_get_new_info";

		// 解析
		String result;
		char first_flag = 1;
		String UserName;
		long SessionKey;

		private String recver;
		private String sender;
		private String converse_str;
		private String content;
		private long send_time;

		public GetNewInfoThread(String user_name, long session_key) {
			UserName = user_name;
			SessionKey = session_key;
		}

		public void setUserName(String userName) {
			UserName = userName;
		}

		public void setSessionKey(long sessionKey) {
			SessionKey = sessionKey;
		}

		private void showNotificationNew(String content) {

			NotificationManager notificationManager = (NotificationManager) NewInfoService.this
					.getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);

			// Vibration pattern in milliseconds: wait 0, vibrate 100, pause 200, vibrate 300.
			long[] vibrate = { 0, 100, 200, 300 };

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					NewInfoService.this).setContentTitle("爬爬通知")
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentText(content)
					.setTicker("爬爬有新信息").setVibrate(vibrate)
					.setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_DEFAULT);

			Intent resultIntent = new Intent();
			
			PendingIntent contentItent = PendingIntent.getActivity(NewInfoService.this,
					0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setContentIntent(contentItent);
			Notification note = mBuilder.build();
			note.flags |= Notification.FLAG_AUTO_CANCEL; // 通知被查看后自动清除
			// Every message uses notification id 0, so a new one replaces the previous one, and
			// clearNotification removes it.
			notificationManager.notify(0, note);
		}

		private void clearNotification() {
			((NotificationManager) NewInfoService.this
					.getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE))
					.cancel(0);
		}

		private InputStream openGetNewInfoPost(String http_url)
				throws IOException {
			InputStream in = null;
			// Returns null without contacting the server when the credentials are missing, and
			// also when the response code is not 200; run treats null as a retry.
			if (UserName == null || UserName.length() <= 0 || SessionKey <= 0)
				return in;

			URL url = new URL(http_url);
			URLConnection conn = url.openConnection();
			if (!(conn instanceof HttpURLConnection)) {
				throw new IOException("Not a Http Connection");
			}

			try {
				HttpURLConnection http_conn = (HttpURLConnection) conn;
				http_conn.setDoInput(true);
				http_conn.setDoOutput(true);
				http_conn.setRequestMethod("POST");
				http_conn.setUseCaches(false);
				http_conn.setRequestProperty("Charset", "UTF-8");

				http_conn.connect();

				DataOutputStream output = new DataOutputStream(
						http_conn.getOutputStream());
				// The credentials are sent as a URL-encoded form body, e.g.
				// UserName=bob&SessionKey=42.
				String all_content = URLEncoder.encode("UserName", "UTF-8")
						+ "=" + URLEncoder.encode(UserName, "UTF-8") + "&"
						+ URLEncoder.encode("SessionKey", "UTF-8") + "="
						+ URLEncoder.encode(Long.toString(SessionKey), "UTF-8");
				output.write(all_content.getBytes());
				output.flush();
				output.close();

				if (http_conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					in = http_conn.getInputStream();
				}
			} catch (Exception e) {
				// Any failure while talking to the server is rethrown as one IOException, which
				// run logs before polling again.
				throw new IOException("error connecting");
			}
			return in;
		}

		@Override
		public void run() {
			while (thread_run) {
				try {
					// The first pass polls at once. Later passes wait ten seconds first, so a null
					// stream or a caught exception leads to another attempt after the delay.
					if (first_flag == 1) {
						first_flag = 0;
					} else {
						// 等待10秒
						Thread.sleep(10000);
					}
					input_stream = openGetNewInfoPost(query);
					if (input_stream == null) {
						continue;
					}
					try {
						result = AppConfig.ReadInputStream(input_stream);
					} finally {
						input_stream.close();
					}

					// Same '0' + JSON reply format as the detail screen. Any other reply ends the
					// thread, so that a later start command starts a new one.
					if (result == null || result.length() <= 0
							|| result.charAt(0) != '0')
						break;
					result = result.substring(1);

					JSONTokener parser = new JSONTokener(result);
					JSONObject root = (JSONObject) parser.nextValue();

					char status = (char) root.getInt("status");

					// Status 0 with a non-empty result shows a notification and polls again;
					// status 0 with an empty result only polls again.
					if (status == '\0') {
						String content = root.getString("result");
						if (content == null || content.length() <= 0)
							continue;
						// 先通知用户
						showNotificationNew(content);
						continue;
					}
					// 服务器返回错误状态时结束轮询
					break;
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// 清理掉通知框
			clearNotification();
			thread_run = false;
		}
	}
}
