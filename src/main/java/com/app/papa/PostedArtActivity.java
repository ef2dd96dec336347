/*
 * Lists the articles posted by the user named in the launching intent's "target" extra, loading
 * them from the server one page at a time and letting that user delete, view or edit their own
 * entries. onCreate builds the list and starts the first PostedArtTask. The scroll listener starts
 * another whenever the list comes to rest on its last row while has_more holds. Each page appends
 * rows to the shared content list and lowers LatestTime, which the next page request carries.
 * Tapping a row records its position and article id, and DelArtTask later removes the row at the
 * position it captured when it was created.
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
import android.widget.AbsListView;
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

public class PostedArtActivity extends ListActivity 
{
	/**
	 * 1-based row number written into each new row's "level" column; it stays one more than the
	 * number of rows loaded, so after 3 rows it is 4.
	 */
	private int floor = 1;
	
	int art_id;
	
	/**
	 * Oldest post_time seen so far, sent as the LatestTime parameter of every page request; it
	 * starts at AppConfig.MAX_UNIX_TIME_STAMP and only moves down, to the smallest post_time in
	 * each loaded page.
	 */
	private Long LatestTime  = AppConfig.MAX_UNIX_TIME_STAMP;
	private ListView actual_listview = null;
	
	/**
	 * Cleared once a page request returns an empty item_list; after that, reaching the bottom of
	 * the list no longer starts a request.
	 */
	boolean has_more = true;
	
	private SimpleAdapter adpater;  
    /**
     * Backing rows for the adapter; each map holds level, id, viewed, saved, title and day, and
     * rows are appended by PostedArtTask and removed by DelArtTask.
     */
    private ArrayList<HashMap<String, Object>> content; 
    
    /**
     * Replaced before every new request, so a finishing task closes whichever dialog is current at
     * that moment.
     */
    private ProgressDialog progress_dialog;
    
    private SharedPreferences shared_data;
    private SharedPreferences.Editor editor;
    
    private String user_name;
	private long session_key;
    private String target_name;
    
	/**
	 * Position of the last tapped row, -1 until the first tap; each DelArtTask copies it when
	 * constructed.
	 */
	private int pressed_pos = -1;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.posted_art);

        shared_data = getSharedPreferences("papa", MODE_PRIVATE);
		editor = shared_data.edit();
		
		// user_name is null when no user is stored and session_key defaults to 0; both are sent
		// only with delete requests.
		user_name = shared_data.getString("user", null);
    	session_key = shared_data.getLong("session_key", 0);
    	
        content = new ArrayList<HashMap<String, Object>>();//使用ArrayList对象
        // Maps each row's keys to text views in simple_art_list; the id key is not displayed but
        // is read back when a row is tapped.
        adpater = new SimpleAdapter(	
        			PostedArtActivity.this,							//当前类
        			content,									//当前需要显示的内容
                    R.layout.simple_art_list,				    //当前ListView每项需要显示的样式
                    new String[]{"level",						    //content数据中的不同名称（name）
                    			 "day", 
                    			 "viewed",
                    			 "saved",
                    			 "title"}, 
                    new int[]{R.id.tv_simple_art_list_level,  //样式中对应的文本框
                    		  R.id.tv_simple_art_list_day, 
                    		  R.id.tv_simple_art_list_viewed,
                    		  R.id.tv_simple_art_list_saved,
                    		  R.id.tv_simple_art_list_title}
                    );
        
        actual_listview = this.getListView();
        actual_listview.setAdapter(adpater);
        actual_listview.setOnScrollListener(new ListViewListener());
    	// The owner whose articles are listed; it is sent as TargetName in every page request and
    	// compared with user_name when a row is tapped.
    	target_name = getIntent().getStringExtra("target");
    	
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
        	actionBar.setHomeButtonEnabled(true);
        	actionBar.setDisplayHomeAsUpEnabled(true);
        }
        
        progress_dialog = new ProgressDialog(this);
	    progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    progress_dialog.setMessage("正在拉取...");
	    progress_dialog.setIcon(R.drawable.ic_launcher);
	    progress_dialog.setIndeterminate(false);
	    progress_dialog.setCancelable(true);
	    // The spinner is shown before the first request starts and is closed in
	    // PostedArtTask.onPostExecute, whether or not the reply parses.
	    progress_dialog.show();
		try 
		{
			// First page request; Version is fixed at 2 and LatestTime still holds its initial
			// value here.
			String url = AppConfig.ServerURL + "papa_posted_art";
			url += "?Version=" + URLEncoder.encode(Integer.toString(2),"UTF-8");
			url += "&TargetName=" + URLEncoder.encode(target_name, "UTF-8");
			url += "&LatestTime=" + URLEncoder.encode(Long.toString(LatestTime),"UTF-8");
			new PostedArtTask().execute(url);
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
    }
	@Override
    public void onResume()
    {
    	super.onResume();
    	MobclickAgent.onResume(this);
    }
    @Override
    public void onPause()
    {
    	super.onPause();
    	MobclickAgent.onPause(this);
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();	
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Back finishes the activity, and the event is still passed on to the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	finish();
	    }
	    return super.onKeyDown(keyCode, event);
	}
    // Create options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	getMenuInflater().inflate(R.menu.only_return, menu);
    	return true;
    }
        
    // On click event for installed menu option items
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	return MenuChoice(item);
    }

    /**
     * Both the action bar home button and the menu's return item close the screen; every item is
     * reported as handled.
     */
    private boolean MenuChoice(MenuItem item)
    {
    	switch(item.getItemId()) 
        {
        	case android.R.id.home:
        	case R.id.only_return_return:
            {
            	finish();
            	break;
            }
        }
    	return true;
    }
    @Override
    public void onListItemClick(ListView list_view, View current_view, int position, long id) 
    {
    	pressed_pos = position;
    	HashMap<String, Object> temp_pair;
    	// The item is the row map from content, so its id key holds the article id stored by
    	// PostedArtTask.
    	temp_pair = (HashMap<String, Object>)actual_listview.getItemAtPosition(position);
    	art_id = Integer.parseInt(temp_pair.get("id").toString()); 
    	//作者自己看见的view
    	if (user_name != null && user_name.compareTo(target_name) == 0)
    	{
    		// The choice dialog appears only when the stored user owns the list; otherwise the
    		// else branch opens the article directly.
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setIcon(R.drawable.ic_launcher);
    		builder.setNegativeButton("删除文章", new DialogInterface.OnClickListener() 
    		{
				@Override
				public void onClick(DialogInterface arg0, int arg1) 
				{
					progress_dialog = new ProgressDialog(PostedArtActivity.this);
				    progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				    progress_dialog.setMessage("正在删除...");
				    progress_dialog.setIcon(R.drawable.ic_launcher);
				    progress_dialog.setIndeterminate(false);
				    progress_dialog.setCancelable(true);
				    progress_dialog.show();
					try 
					{
						// The delete request carries the stored user name and session key; art_id
						// is the id of the row that was tapped.
						String url = AppConfig.ServerURL + "papa_del_art";
						url += "?UserName=" + URLEncoder.encode(user_name, "UTF-8");
						url += "&SessionKey=" + URLEncoder.encode(Long.toString(session_key),"UTF-8");
						url += "&ArtId=" + URLEncoder.encode(Integer.toString(art_id),"UTF-8");
						// The task is created here, so it captures pressed_pos for the row whose
						// tap opened this dialog.
						new DelArtTask().execute(url);
					} 
					catch (IOException e) {
						e.printStackTrace();
					}
				}
    		});
    		builder.setPositiveButton("查看文章", new DialogInterface.OnClickListener() 
    		{
				@Override
				public void onClick(DialogInterface arg0, int arg1) 
				{
					// Viewing and editing both start their screens only for a non-negative art_id,
					// passed as the art_id extra.
					if(art_id >= 0)
			    	{
			    		Intent intent = new Intent("PaPaViewArt");
				    	intent.putExtra("art_id", art_id);
				    	
				    	startActivity(intent);
			    	}
				}
    		});
    		builder.setNeutralButton("修改文章", new DialogInterface.OnClickListener() 
    		{
				@Override
				public void onClick(DialogInterface arg0, int arg1) 
				{
					if(art_id >= 0)
			    	{
			    		Intent intent = new Intent("PaPaUpdateArt");
				    	intent.putExtra("art_id", art_id);
				    	startActivity(intent);
			    	}
				}
    		});
    		builder.show();
    	}
    	else
    	{
    		Intent intent = new Intent("PaPaViewArt");
	    	intent.putExtra("art_id", art_id);
	    	startActivity(intent);
    	}
    }
    
    private class ListViewListener implements AbsListView.OnScrollListener 
    {
    	@Override
    	public void onScrollStateChanged(AbsListView view, int scrollState) 
    	{
	    	// Only the idle state is handled, so a page is requested when scrolling stops with the
	    	// final row visible as the last visible position.
	    	switch (scrollState) 
	    	{
		    	//当界面滑动停止时
		    	case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
		    	{
		    		// 判断滚动到底部
		    		if(view.getLastVisiblePosition() == (view.getCount() - 1))
		    		{
		    			// Uses the same URL shape as onCreate, but LatestTime has by now been
		    			// lowered by the pages already loaded.
		    			if(has_more)
		    			{
		    				progress_dialog = new ProgressDialog(PostedArtActivity.this);
		    				progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    				progress_dialog.setMessage("正在拉取...");
		    				progress_dialog.setIcon(R.drawable.ic_launcher);
		    				progress_dialog.setIndeterminate(false);
		    				progress_dialog.setCancelable(true);
		    				progress_dialog.show();
		    				try 
		    				{
		    					String url = AppConfig.ServerURL + "papa_posted_art";
		    					url += "?Version=" + URLEncoder.encode(Integer.toString(2),"UTF-8");
		    					url += "&TargetName=" + URLEncoder.encode(target_name, "UTF-8");
		    					url += "&LatestTime=" + URLEncoder.encode(Long.toString(LatestTime),"UTF-8");
		    					new PostedArtTask().execute(url);
		    				} 
		    				catch (IOException e) {
		    					e.printStackTrace();
		    				}
		    			}
		    		}
		    		break;
		    	}
		    	default:
		    	{
		    		break;		    			
		    	}
	    	}
    	}
    	    	
    	@Override
    	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
    	{
    	}
    }
    private class DelArtTask extends AsyncTask<String, Void, String>
	{
		InputStream input_stream = null;
		// the row this request was sent for, even if another row is tapped meanwhile
		int pressed_pos = PostedArtActivity.this.pressed_pos;
		public DelArtTask()
		{
		}
		@Override
		protected String doInBackground(String... urls)
		{
			String result = null;
			try 
			{
				// Runs off the UI thread; a null stream or an IOException both give a null result,
				// which onPostExecute ignores.
				input_stream = AppConfig.openHttpConnGet(urls[0]);
				if(input_stream == null)
	            {
					result = null;
	            }
	            else
	            {
	            	try {
	            		result = AppConfig.ReadInputStream(input_stream);
	            	} finally {
	            		input_stream.close();
	            	}
	            }
			}
			catch (IOException e) 
			{
				result = null;
				e.printStackTrace();
			}
			return result;
		}
		@Override
	    protected void onPostExecute(String result) 
		{
			if(progress_dialog != null)
			{
				progress_dialog.dismiss();
			}
			// A usable reply starts with the character '0' followed by JSON; anything else leaves
			// the list unchanged.
			if(result == null || result.length() <= 0 || result.charAt(0) != '0')
				return;
	    	try 
	    	{
	    		String item_str = result.substring(1);
				JSONTokener json_parser = new JSONTokener(item_str);
				JSONObject root = (JSONObject) json_parser.nextValue();
				// Only status 0 is acted on; then result 1 removes the row, result 2 shows a
				// failure message and any other value does nothing.
				char status = (char) root.getInt("status");
		    	if(status == 0)
		        {
		    		switch(root.getInt("result"))
		    		{
		    		case 1:
			    	{
			    		AppConfig.PrintInfo(getBaseContext(), "删除成功!");
			    		// pressed_pos is the row the delete request was sent for.
			    		content.remove(pressed_pos);
			    		adpater.notifyDataSetChanged();
			    		break;
			    	}
			    	case 2:
			    	{
			    		AppConfig.PrintInfo(getBaseContext(), "删除失败");
			    		break;
			    	}
			    	}
		        }
	    	}
	    	catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
    private class PostedArtTask extends AsyncTask<String, Void, String>
    {
    	InputStream input_stream = null;
    	public PostedArtTask()
    	{
    	}
    	@Override
    	protected String doInBackground(String... urls)
    	{
    		String result = null;
			try 
			{
				// Same fetch as deletion: a missing stream or an I/O error yields null, which
				// onPostExecute skips.
				input_stream = AppConfig.openHttpConnGet(urls[0]);
				if(input_stream == null)
	            {
					result = null;
	            }
	            else
	            {
	            	try {
	            		result = AppConfig.ReadInputStream(input_stream);
	            	} finally {
	            		input_stream.close();
	            	}
	            }
			}
			catch (IOException e) 
			{
				result = null;
				e.printStackTrace();
			}
			return result;
    	}	
    	@Override
        protected void onPostExecute(String result) 
    	{
    		if(progress_dialog != null)
    		{
    			progress_dialog.cancel();
    		}
    		// Same reply format as deletion: a leading '0', then a JSON object.
    		if(result == null || result.length() <= 0 || result.charAt(0) != '0')
    			return;
        	try 
        	{
        		String item_str = result.substring(1);
    			JSONTokener json_parser = new JSONTokener(item_str);
    			JSONObject root = (JSONObject) json_parser.nextValue();
    			char status = (char) root.getInt("status");
    	    	if(status == 0)
    	        {
    	    		// An empty item_list marks the end of the list; a non-empty one is appended
    	    		// row by row.
    	    		JSONArray cur_array = root.getJSONArray("item_list");
    	        	if(cur_array.length() > 0) 
        			{
        				for(int i = 0; i < cur_array.length(); i++)
        				{
        					JSONObject item = cur_array.getJSONObject(i);
        					HashMap<String, Object> item_map = new HashMap<String, Object>();
        					item_map.put("level", floor); 
        					item_map.put("id", item.getInt("id")); 
        					item_map.put("viewed", item.getInt("viewed")); 
        					item_map.put("saved", item.getInt("saved")); 
        					item_map.put("title", item.getString("title"));
        					
        					// post_time is in seconds, matching the current time divided down from
        					// milliseconds below.
        					long posted_seconds = item.getLong("post_time"); 
        					if(LatestTime > posted_seconds)
        					{
        						LatestTime = posted_seconds;
        					}
        					long cur_seconds = System.currentTimeMillis()/1000;
        					
        					long secondsdiff = cur_seconds - posted_seconds;
        					// Whole days since posting, rounded toward zero; a post time a day or
        					// more in the future gives a negative value, which is clamped to 0.
        					int day = (int)(secondsdiff/(24*3600));
        					if(day < 0)
        					{
        						day = 0;
        					}
        					StringBuilder string_builder = new StringBuilder();
                			// Example: a 90000 second gap is day 1, shown as 1天前; day 45 gives
                			// 45/30 = 1 month; day 400 gives 400/365 = 1 year; day 30 is still
                			// counted in days.
                			if(day <= 30)
                			{
                				string_builder.append(day).append("天前");
                			}
                			else if(day <= 365)
                			{
                				string_builder.append(day/30).append("月前");
                			}
                			else
                			{
                				string_builder.append(day/365).append("年前");
                			}
                			
        					// The "day" column shows the relative age, as the saved list does.
        					item_map.put("day", string_builder.toString()); 
        					content.add(item_map); 
        					// floor advances with each appended row, so the next row's level
        					// continues the numbering across pages.
        					floor++;
        				}
        				// The adapter is notified once, after the whole page has been added to
        				// content.
        				adpater.notifyDataSetChanged();
        				// After each page is appended, the list shows the page's first row.
        				actual_listview.setSelection(floor - cur_array.length() - 1);
        			}
        			else
        			{
        				AppConfig.PrintInfo(getBaseContext(), "没有更多");
        				// Reaching the bottom again no longer starts a request once this is false.
        				has_more = false;
        			}
    	        }
        	}
        	catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
    }
}
