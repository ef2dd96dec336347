/*
 * Shows the logged-in user's saved articles as a list and lets the user either remove a save or
 * open an article. onCreate reads the user name and session key from the "papa" preferences and
 * binds a SimpleAdapter to the content list. It then starts SavedArtTask with a GET query, and
 * that task's onPostExecute turns each returned item into a row map and refreshes the adapter.
 * Tapping a row opens a dialog whose buttons either start UnSaveArtTask, which removes the row on
 * success, or launch the article view. Both tasks share the one progress_dialog field, and each
 * task closes it when its reply arrives.
 */
package com.app.papa;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SavedArtActivity extends ListActivity {

	private String user_name;
	private long session_key;
	/**
	 * Running row number for the "level" column, starting at 1; SavedArtTask increments it once
	 * per item added, so rows are numbered in the order they arrive.
	 */
	private int floor = 1;
	/**
	 * Id of the row last acted on in the dialog; UnSaveArtTask copies it when the task is created.
	 */
	int art_id;
	
	private SimpleAdapter adpater;
	private ArrayList<HashMap<String, Object>> content;
	private ListView actual_listview = null;
	/**
	 * Position of the last tapped row, -1 until onListItemClick runs; pressed_item holds that
	 * row's map and is null until then.
	 */
	private int pressed_pos = -1;
	private HashMap<String, Object> pressed_item = null;

	private SharedPreferences shared_data;
	private SharedPreferences.Editor editor;
	private ProgressDialog progress_dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save_art);
		
		shared_data = getSharedPreferences("papa", MODE_PRIVATE);
		editor = shared_data.edit();
		user_name = shared_data.getString("user", null);
		
		// Without a stored user name no request is made, and the activity finishes right after
		// showing the notice.
		if(user_name != null && user_name.length() > 0){
		
			// A missing key reads as 0 and is still sent as is.
			session_key = shared_data.getLong("session_key", 0);
			content = new ArrayList<HashMap<String, Object>>();
			// The from-keys are matched to the five TextViews by position; "id", "author" and
			// "del" stay in each map but are not displayed.
			adpater = new SimpleAdapter(this, content,
					R.layout.simple_art_list,
					new String[] {"level", "day", "viewed", "saved", "title"},
					new int[] {R.id.tv_simple_art_list_level, R.id.tv_simple_art_list_day, R.id.tv_simple_art_list_viewed, R.id.tv_simple_art_list_saved, R.id.tv_simple_art_list_title});
			actual_listview = getListView();
			actual_listview.setAdapter(adpater);
			
			ActionBar actionBar = getActionBar();
			if(actionBar != null){
				actionBar.setHomeButtonEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true); 
			}
			
			progress_dialog = new ProgressDialog(this);
			progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress_dialog.setMessage("正在拉取...");
			progress_dialog.setIcon(R.drawable.ic_launcher);
			progress_dialog.setIndeterminate(false);
			progress_dialog.setCancelable(true);
			// The dialog can be cancelled by the user, but the task keeps running and still fills
			// the list.
			progress_dialog.show();
			
			// URLEncoder.encode with a charset name declares UnsupportedEncodingException, a
			// subclass of IOException, hence the catch.
			try{
				String query = AppConfig.ServerURL + "papa_saved_art";
				query += "?Version=" + URLEncoder.encode(Integer.toString(2), "UTF-8");
				query += "&UserName=" + URLEncoder.encode(user_name, "UTF-8");
				query += "&SessionKey=" + URLEncoder.encode(Long.toString(session_key), "UTF-8");
				
				// The reply is handled in onPostExecute on the UI thread, so adapter changes there
				// need no extra synchronisation.
				new SavedArtTask().execute(query);
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}
		else{
			AppConfig.PrintInfo(this, "您未登陆");
			this.finish();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			// Back both finishes here and is passed on to super, so the activity closes either
			// way.
			this.finish();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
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
		// The menu's return item and the action bar home button both close the screen.
		case R.id.only_return_return:
		case android.R.id.home:
			this.finish();
			break;
		default:
			break;
		}
		return true;
	}
	
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id){
		pressed_pos = position;
		// The adapter is built over content, so this returns the same map object stored in
		// content, not a copy.
		pressed_item = (HashMap<String, Object>) actual_listview.getItemAtPosition(position);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setNegativeButton("取消收藏", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// UnSaveArtTask keeps this row's art_id and pressed_pos from when it is created.
				// Its onPostExecute uses them to update save_list and to remove the row.
				art_id = Integer.parseInt(pressed_item.get("id").toString());
				
				progress_dialog = new ProgressDialog(SavedArtActivity.this);
				progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progress_dialog.setMessage("正在取消...");
				progress_dialog.setIcon(R.drawable.ic_launcher);
				progress_dialog.setIndeterminate(false);
				progress_dialog.setCancelable(true);
				progress_dialog.show();
				
				try{
					String query = AppConfig.ServerURL + "papa_save_art";
					query += "?UserName=" + URLEncoder.encode(user_name, "UTF-8");
					query += "&SessionKey=" + URLEncoder.encode(Long.toString(session_key), "UTF-8");
					query += "&ArtId=" + URLEncoder.encode(Integer.toString(art_id), "UTF-8");
					query += "&Opt=" + URLEncoder.encode(Short.toString((short) 2), "UTF-8");
					new UnSaveArtTask().execute(query);
				}
				catch(IOException e){
					e.printStackTrace();
				}
			}
		});
		
		builder.setPositiveButton("查看文章", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if(pressed_item != null){
					// A row whose "del" is 1 only shows a notice; the value is read through
					// toString because the map stores it as an Integer.
					if(Integer.parseInt(pressed_item.get("del").toString()) == 1){
						AppConfig.PrintInfo(getBaseContext(), "该文已被作者删除");
					}
					else{
						art_id = Integer.parseInt(pressed_item.get("id").toString());	
						// The target activity is found by this action string, so it must be
						// declared with a matching intent filter.
						Intent intent = new Intent("PaPaViewArt");
						intent.putExtra("art_id", art_id);
						startActivity(intent);
					}
				}
			}
		});
		
		builder.show();
		
	}
	
	private class UnSaveArtTask extends AsyncTask<String, Void, String>{
		InputStream input_stream = null;
		// the row and id this request was sent for, even if another row is tapped meanwhile
		int pressed_pos = SavedArtActivity.this.pressed_pos, art_id = SavedArtActivity.this.art_id;
		
		@Override
		protected String doInBackground(String... arg0){
			
			String result;	
			try{
				input_stream = AppConfig.openHttpConnGet(arg0[0]);
				if(input_stream == null){
					result = null;
				}
				else{
					result = AppConfig.ReadInputStream(input_stream);
					input_stream.close();
				}
			}
			catch(IOException e){
				result = null;
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result){
			if(progress_dialog != null){
				progress_dialog.dismiss();
			}
			
			// A usable reply starts with the character '0' followed by a JSON object; a null,
			// empty or other reply is dropped without any message.
			if(result != null && result.length() > 0 && result.charAt(0) == '0'){
				try{
					String str = result.substring(1);
					JSONTokener parser = new JSONTokener(str);
					JSONObject root = (JSONObject)parser.nextValue();
					// Only status 0 is acted on; any other status falls through silently.
					char status = (char)root.getInt("status");
					
					if(status == 0){
						switch(root.getInt("result")){
						case 1:		//成功
							AppConfig.PrintInfo(getBaseContext(), "成功!");
							// On result 1 the id leaves AppConfig.save_list and the row at the
							// position captured by this task is removed from content before the
							// adapter is told.
							AppConfig.DelFromList(AppConfig.save_list, art_id);
							content.remove(pressed_pos);
							adpater.notifyDataSetChanged();
							break;
						case 2:		//失败
							AppConfig.PrintInfo(getBaseContext(), "失败");
							break;
						case 3:		//未收藏
							AppConfig.PrintInfo(getBaseContext(), "您未收藏!");
							// Result 3 cleans save_list but leaves the row on screen.
							AppConfig.DelFromList(AppConfig.save_list, art_id);
							break;
						default:
							break;
						}
					}
				}
				catch(JSONException e){
					e.printStackTrace();
				}
			}
		}
	}
	
	private class SavedArtTask extends AsyncTask<String, Void, String>{

		InputStream input_stream = null;
		
		@Override
		protected String doInBackground(String... arg0){
			
			String result;
			
			try{
				input_stream = AppConfig.openHttpConnGet(arg0[0]);
				if(input_stream == null){
					result = null;
				}
				else{
					result = AppConfig.ReadInputStream(input_stream);
					input_stream.close();
				}
			}
			catch (IOException e) {
				result = null;
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result){
		
			if(progress_dialog != null){
				// Closes the loading dialog whether or not the reply turns out to be usable.
				progress_dialog.cancel();
			}
			
			if(result != null && result.length() > 0 && result.charAt(0) == '0'){
				try {
					
					String str = result.substring(1);
					JSONTokener parser = new JSONTokener(str);
					JSONObject root = (JSONObject) parser.nextValue();
					char status = (char) root.getInt("status");
				
					if (status == 0) {
						JSONArray item_list = root.getJSONArray("item_list");
						if(item_list.length() > 0){
							for(int i=0; i<item_list.length(); i++){
								JSONObject item_content = item_list.getJSONObject(i);
								HashMap<String, Object> map = new HashMap<String, Object>();
	
								// With floor starting at 1 and three items, the rows get levels 1,
								// 2 and 3 and floor ends at 4.
								map.put("level", floor);
								map.put("id", item_content.getInt("id"));
								map.put("viewed", item_content.getInt("viewed"));
								map.put("saved", item_content.getInt("saved"));
								map.put("author", item_content.getString("author"));
								map.put("title", item_content.getString("title"));
								map.put("del", item_content.getInt("del"));
								
								long post_seconds = item_content.getLong("post_time");
	
								// Age in whole days from the server's post_time in seconds; e.g.
								// 40 days gives "40天前"? no: 40 is above 30, so 40/30 = 1 month;
								// 400 days gives 400/365 = 1 year; a post time in the future
								// yields a negative count that is clamped to 0.
								int days_before = ( int ) ((System.currentTimeMillis() / 1000 - post_seconds) / (60 * 60 * 24));
								String time_str = "0";
								if(days_before <= 0)
									days_before = 0;
								// Up to 30 days the count is shown in days; integer division below
								// truncates, so 59 days also shows as 1 month.
								if(days_before <= 30)
									time_str = new StringBuilder().append(days_before).append("天前").toString();
								else if(days_before <= 365){
									days_before /= 30;
									time_str = new StringBuilder().append(days_before).append("月前").toString();
								}
								else{
									days_before /= 365;
									time_str = new StringBuilder().append(days_before).append("年前").toString();
								}
	
								map.put("day", time_str);
								content.add(map);
								++floor;
							}
							adpater.notifyDataSetChanged();
							// Scrolls back to the first row after the items are appended.
							actual_listview.setSelection(0);
						}
						else{
							// An empty item_list leaves the list unchanged and only shows a
							// notice.
							AppConfig.PrintInfo(getBaseContext(), "没有更多");
						}
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
