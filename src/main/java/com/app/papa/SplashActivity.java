/*
 * Runs the app's startup sequence behind a splash screen before opening the main screen. It first
 * requires a network connection and mounted external storage, and creates the data and head-image
 * folders. Three background tasks then run in a chain, each started from the previous one's
 * onPostExecute. The first fetches the server and image addresses, the second fetches global
 * settings, and the third downloads the default background image when the cached copy is out of
 * date. Results go into static AppConfig fields and the "last_bak" preference, and any failed step
 * calls startFailed.
 */
package com.app.papa;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SplashActivity extends Activity {
	private SharedPreferences shared_data;
	private SharedPreferences.Editor editor;
	/**
	 * Holds the server's "last_update_time" from GlobalSetTask until DownloadFileTask has saved
	 * the image. Only then is it written as "last_bak", so a failed download keeps the old stamp
	 * and the next launch tries again.
	 */
	private int curr_bak_stamp;
	
	@Override
	public void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		setContentView(R.layout.splash);
		
		// When the check fails the activity finishes here and none of the tasks are started.
		if(!(CheckNet.checkNet(this)))
		{
			AppConfig.PrintInfo(this, "网络连接未打开，请连接网络重新进入应用");
			finish();
		}
		else
		{
			// The "papa" preferences keep the stamp of the background image last saved to storage.
			shared_data = getSharedPreferences("papa", Activity.MODE_PRIVATE);
			editor = shared_data.edit();
			
			if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
				AppConfig.PrintInfo(this, "该应用需要SD卡~");
				finish();
			}
			else
			{
				File sdcard_dir = Environment.getExternalStorageDirectory();
				String dir_path = sdcard_dir.getPath() + "/papa";
				File f_dir= new File(dir_path);
				if(!f_dir.exists())
					f_dir.mkdirs();
				// The data path must be set before the head path, which is built from it.
				AppConfig.ABSOLUTE_DATA_DIR_PATH = dir_path;
				
				dir_path = AppConfig.ABSOLUTE_DATA_DIR_PATH + "/head";
				f_dir = new File(dir_path);
				if(!f_dir.exists())
					f_dir.mkdirs();
				AppConfig.USER_HEAD_DIR_PATH = dir_path;
				
				// Starts the chain; every later request depends on the addresses this reply
				// provides.
				String query_url = AppConfig.DirServerURL + "papa_dyn_dir";
				new DirIPTask().execute(query_url);
			}
		}
	}
	
	private class DirIPTask extends AsyncTask<String, Void, String> {
		InputStream input_stream = null;

		@Override
		protected String doInBackground(String... params) {
			String out_json_str = null;
			try {
				// Null from the connection helper leaves the result null, which onPostExecute
				// treats as failure.
				input_stream = AppConfig.openHttpConnGet(params[0]);
				if (input_stream != null) {
					try {
						out_json_str = AppConfig.ReadInputStream(input_stream);
					} finally {
						// Closing in finally releases the stream even when reading throws.
						input_stream.close();
					}
				}
			} catch (IOException e) {
				out_json_str = null;
				e.printStackTrace();
			}
			
			return out_json_str;
		}

		@Override
		protected void onPostExecute(String resp_json) {
			// A good reply is the character '0' followed by JSON. For example, "0{...}" is cut by
			// substring(1) to "{...}". A null reply, an empty reply or one with another first
			// character goes to startFailed.
			if ((resp_json != null) && (resp_json.length() > 0)
					&& ('0' == resp_json.charAt(0))) {
				try {
					String serv_json_str = resp_json.substring(1);
					JSONTokener json_parser = new JSONTokener(serv_json_str);
					JSONObject json_reply = (JSONObject) json_parser
							.nextValue();

					char status = (char) json_reply.getInt("status");
					if (status == 0) {
						String serv_ip = json_reply.getString("serv_ip");
						String img_ip = json_reply.getString("img_ip");
						if((serv_ip == null) || (img_ip == null))
						{
							AppConfig.PrintInfo(getBaseContext(), "出现网络错误，请检查网络重新打开APP");
							finish();
						}
						AppConfig.ServerURL = "http://" + serv_ip + "/cgi-bin/";
						AppConfig.ImgServerURL = img_ip;
						AppConfig.UserHeadURL = AppConfig.ImgServerURL + "/head";
						// parse other parameters
						try {
							String param_url = AppConfig.ServerURL + "papa_global_set";
							// The version sent is always 2. The IOException catch also covers the
							// UnsupportedEncodingException that encode declares.
							param_url += "?Version=" + URLEncoder.encode(Integer.toString(2), "UTF-8");
							new GlobalSetTask().execute(param_url);								
						} catch (IOException e) {
							e.printStackTrace();
						}  
					} else startFailed(); // status not 0
				} catch (JSONException e) {
					e.printStackTrace();
					startFailed();
				}
			} else startFailed(); // no '0' + JSON reply
		}
	};

	private class GlobalSetTask extends AsyncTask<String, Void, String> {
		InputStream input_stream = null;

		@Override
		protected String doInBackground(String... params) {
			String out_json_str = null;
			try {
				input_stream = AppConfig.openHttpConnGet(params[0]);
				if (input_stream != null) {
					try {
						out_json_str = AppConfig.ReadInputStream(input_stream);
					} finally {
						input_stream.close();
					}
				}
			} catch (IOException e) {
				out_json_str = null;
				e.printStackTrace();
			}
			return out_json_str;
		}

		@Override
		protected void onPostExecute(String resp_json) {
			if ((resp_json != null) && (resp_json.length() > 0)
					&& ('0' == resp_json.charAt(0))) {
				try {
					String serv_json_str = resp_json.substring(1);
					JSONTokener json_parser = new JSONTokener(serv_json_str);
					JSONObject json_reply = (JSONObject) json_parser
							.nextValue();

					char status = (char) json_reply.getInt("status");
					if (status == 0) {
						AppConfig.LIMIT_COMMENT_INS = json_reply.getString("limit_comm_ins");
						AppConfig.LIMIT_VIEW_INS = json_reply.getString("limit_view_ins");
						AppConfig.ABOUT_INS = json_reply.getString("about_ins");
						// The integer is narrowed to a char before it is stored.
						AppConfig.MAX_POST_A_DAY = (char)json_reply.getInt("max_art_day");
						int local_last_bakstamp = shared_data.getInt("last_bak", 0);
						curr_bak_stamp = json_reply.getInt("last_update_time");
						// When no image was ever saved, "last_bak" defaults to 0. The first run
						// then downloads unless the server stamp is 0 or below. An equal or newer
						// local stamp reuses the saved file.
						if(local_last_bakstamp >= curr_bak_stamp)
						{
							Log.i("load", "preload local BAK");
							AppConfig.DEFAULT_BAK = AppConfig.ReadHeadImg(AppConfig.DEFAULT_NAME);
							Intent intent = new Intent("PaPaMain");
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
							finish();
						}
						else
						{
							try {
								Log.i("preload", "preload web");
								// No separator is added, so ImgServerURL must already end where
								// the file name begins.
								String bak_url = AppConfig.ImgServerURL + URLEncoder.encode(AppConfig.DEFAULT_NAME, "UTF-8");
								new DownloadFileTask().execute(bak_url);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} else startFailed(); // status not 0
				} catch (JSONException e) {
					e.printStackTrace();
					startFailed();
				}
			} else startFailed(); // no '0' + JSON reply
		}

	}
	
	
	/**
	 * Returns the body bytes only when the server answers HTTP 200. Any other status or any
	 * exception returns null.
	 */
	private class DownloadFileTask extends AsyncTask<String, Void, byte[]> {
		@Override
		protected byte[] doInBackground(String... params) {
			byte buffer[] = null;
			try {
				URL url = new URL(params[0]);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setAllowUserInteraction(false);
				// Redirects are followed, so a moved image still counts as a 200 at its final
				// location.
				conn.setInstanceFollowRedirects(true);
				conn.setRequestMethod("GET");
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					buffer = AppConfig.ReadInput2Bytes(conn.getInputStream());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return buffer;
		}

		@Override
		protected void onPostExecute(byte[] byte_buffer) {
			if (byte_buffer != null) {
				try {
					// Decoding returns null for bytes that are not an image, which leads to
					// startFailed instead of saving anything.
					Bitmap bmp_bak = BitmapFactory.decodeByteArray(
							byte_buffer, 0, byte_buffer.length);
					if (bmp_bak != null) {
						Log.i("download", "download bak:" + AppConfig.DEFAULT_NAME + " yes");
						// The full bitmap is written to storage for later launches. The compressed
						// result is what stays in memory as DEFAULT_BAK.
						AppConfig.saveHeadImg(bmp_bak, AppConfig.DEFAULT_NAME);
						AppConfig.DEFAULT_BAK = AppConfig.compressImage(bmp_bak, 40);
						// The stamp is saved only after the file was written, so the cache check
						// above never trusts a file that was not stored.
						editor.putInt("last_bak", curr_bak_stamp);
						editor.commit();
						Intent intent = new Intent("PaPaMain");
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
						finish();
					} else startFailed();
				} catch (Exception e) {
					e.printStackTrace();
					startFailed();
				}
			} else startFailed();
		}
	};
	
	// 启动失败: 提示后关闭, 不停在启动画面
	private void startFailed() {
		// Every failure branch of the three tasks ends here, so each network or parse failure
		// shows the same message and closes the splash screen.
		AppConfig.PrintInfo(getBaseContext(), "出现网络错误，请检查网络重新打开APP");
		finish();
	}


}
