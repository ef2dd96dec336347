/*
 * Shows a pull-to-refresh list of articles fetched page by page from the server's papa_art_ground
 * endpoint, in one of four listing modes held in curr_opt. Every fetch builds a GET URL and runs
 * an ArtGroundTask, whose onPostExecute turns the reply into row maps appended to content, lowers
 * the paging cursor (last_refresh_time for modes 1, 3 and 4, rec_value for mode 2) and queues each
 * new row in empty_users. A DownLoadImgsThread then takes over that queue, loads head and article
 * images from local storage or the image server, and posts them through the static handler to
 * updateUserImg and updateBackImg, which patch matching rows on the UI thread. Pulling down or
 * switching mode resets the rows and cursors before fetching, while pulling up keeps the cursors
 * to append the next page. content and handler are created in onCreate, which the Fragment
 * lifecycle runs before onCreateView binds the adapter to content.
 */
package com.app.papa;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NewFragment extends Fragment implements ExpandableListView.OnGroupClickListener,
		PullToRefreshBase.OnRefreshListener2, AdapterView.OnItemClickListener {
	private Typeface face;
	/**
	 * Bound to content, so every change to content is followed by notifyDataSetChanged on the UI
	 * thread, as the update methods here do.
	 */
	private SimpleAdapter adpater;
	/**
	 * Static, so download threads post to whichever Handler the latest onCreate made; it is built
	 * on the UI thread, so posted runnables run there.
	 */
	private static Handler handler;
	private ProgressDialog progress_dialog;
	private SharedPreferences shared_data;
	private SharedPreferences.Editor editor;

	/**
	 * content holds one map per shown row in list order; empty_users is the queue of rows still
	 * waiting for images, emptied by each DownLoadImgsThread when it is constructed.
	 */
	private ArrayList<HashMap<String, Object>> empty_users,content;
	/**
	 * Running row number stored in each map under "floor", reset to 1 whenever the list is
	 * cleared.
	 */
	private int floor = 1;
	/**
	 * Paging cursor for modes 1, 3 and 4, lowered to the oldest post or update time among unpinned
	 * rows received, so each pull-up continues below what is shown. Starting at the maximum lets
	 * the first page's oldest time replace it.
	 */
	private long last_refresh_time = AppConfig.MAX_UNIX_TIME_STAMP;
	/**
	 * Paging cursor for mode 2, lowered to the smallest 3*viewed + 7*saved seen; it stays 0 until
	 * a reset sets it to Integer.MAX_VALUE.
	 */
	private int rec_value;
	/**
	 * True for a fresh first page; a pull-up in modes 1, 3 and 4 sets it false, which makes
	 * onPostExecute drop pinned rows already shown at the top.
	 */
	private boolean is_refresh = true;
	
	private ListView actual_listview = null;
	private Short curr_opt = 1;		//默认为筛选(按时间降序)
	private PullToRefreshListView ptor_list;	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root_view = inflater.inflate(R.layout.new_frag, container, false);
		ptor_list = (PullToRefreshListView) root_view.findViewById(R.id.ptrl_new_frag);
		ptor_list.getRefreshableView().setDivider(null);
		ptor_list.getRefreshableView().setSelector(android.R.color.transparent);
		// BOTH enables pull-down, handled by onPullDownToRefresh as a reload, and pull-up, handled
		// by onPullUpToRefresh as the next page.
		ptor_list.setMode(PullToRefreshBase.Mode.BOTH);
		ptor_list.setOnRefreshListener(this);
		ptor_list.setOnItemClickListener(this);
		// Keys and view ids pair up by position; unpinned rows have no is_top key, which
		// SimpleAdapter shows as empty text.
		adpater = new SimpleAdapter(getActivity(),
				content, R.layout.main_art_list, new String[] {"back_img", "day", "viewed", "saved", "author_img", "title", "is_top"},
				new int[] { R.id.iv_main_art_list_back, R.id.tv_main_art_list_time, 
						R.id.tv_main_art_list_viewed, R.id.tv_main_art_list_saved,
						R.id.iv_main_art_list_user, R.id.tv_main_art_list_title, R.id.tv_main_art_list_is_top });
		// Needed because rows hold Bitmap objects, which SimpleAdapter does not bind to an
		// ImageView by itself.
		adpater.setViewBinder(new MyViewBinder());
		actual_listview = ptor_list.getRefreshableView();
		actual_listview.setAdapter(adpater);
		progress_dialog = new ProgressDialog(getActivity());
		progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress_dialog.setMessage("正在拉取...");
		progress_dialog.setIcon(R.drawable.ic_launcher);
		progress_dialog.setIndeterminate(false);
		progress_dialog.setCancelable(true);
		progress_dialog.show();
		String url = null;
		try {
			// The first page is always mode 1 with the reset cursor and no area filter, matching
			// the starting value of curr_opt.
			url = AppConfig.ServerURL + "papa_art_ground";
			url += "?Version="+URLEncoder.encode(Integer.toString(2), "UTF-8");
			url += "&Opt="+URLEncoder.encode(Short.toString((short) 1), "UTF-8");
			url += "&Type=0";
			url += "&Value="+URLEncoder.encode(Long.toString(last_refresh_time), "UTF-8");
			new ArtGroundTask().execute(url);
    	} catch (IOException e) {
            e.printStackTrace();
        }
		return root_view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shared_data = getActivity().getSharedPreferences("papa", Context.MODE_PRIVATE);
		editor = shared_data.edit();
		// Created on the UI thread so background download threads can hand bitmaps back to it.
		handler = new Handler();
		empty_users = new ArrayList<HashMap<String, Object>>();
		content = new ArrayList<HashMap<String, Object>>();
	}
	
	/**
	 * Switching to the current mode does nothing while it lists something. Any other mode clears
	 * the list and both cursors before fetching page one.
	 */
	public void ChangeMethod(short opt) {
		// curr_opt is a Short and is unboxed for this comparison; an empty list lets the same mode
		// fetch again, for example after an earlier attempt returned no rows.
		if(opt != curr_opt || content.isEmpty()) {
			curr_opt = opt;
			// Same reset as onPullDownToRefresh, so the new mode starts from its own first page
			// with both cursors back at their maximum.
			floor = 1;
			content.clear();
			adpater.notifyDataSetChanged();
			last_refresh_time = AppConfig.MAX_UNIX_TIME_STAMP;
			rec_value = Integer.MAX_VALUE;
			is_refresh = true;
			
			//使用地址进行筛选时，检查地址是否可用
			if(curr_opt==(short) 3&&(AppConfig.MAIN_AREA_NAME==null||AppConfig.MAIN_AREA_NAME.length()<=0||AppConfig.SECOND_AREA_NAME==null||AppConfig.SECOND_AREA_NAME.length()<=0)) {
				AppConfig.PrintInfo(getActivity(), "暂未获得您的地址，请稍后再试");
				// nothing was fetched, so tapping the tab again tries once more
				MainActivity.current_frag = 0;
			} else {
				progress_dialog = new ProgressDialog(getActivity());
				progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progress_dialog.setMessage("正在拉取...");
				progress_dialog.setIcon(R.drawable.ic_launcher);
				progress_dialog.setIndeterminate(false);
				progress_dialog.setCancelable(true);
				progress_dialog.show();
				
				String url = null;
				// Modes 1, 3 and 4 page by time and send the area filter; mode 2 pages by
				// rec_value with no area; any other value sends no request.
				switch(curr_opt) {
				case 1:	//筛选
				case 3:	//地址
				case 4:	//更新	
					try {
						url = AppConfig.ServerURL + "papa_art_ground";
						url += "?Version="+URLEncoder.encode(Integer.toString(2), "UTF-8");
						url += "&Opt="+URLEncoder.encode(Short.toString(curr_opt), "UTF-8");
						url += "&Type=0";
						url += "&Value="+URLEncoder.encode(Long.toString(last_refresh_time), "UTF-8");
						// Appends MainArea and SecondArea only where they are set, so mode 1 and 4
						// requests may carry neither.
						url += areaParams();
						new ArtGroundTask().execute(url);
	
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				case 2:		//推荐
					try {
						url = AppConfig.ServerURL + "papa_art_ground";
						url += "?Version="+URLEncoder.encode(Integer.toString(2), "UTF-8");
						url += "&Opt="+URLEncoder.encode(Short.toString((short) 2), "UTF-8");
						url += "&Type=0";
						url += "&Value="+URLEncoder.encode(Integer.toString(rec_value), "UTF-8");
						new ArtGroundTask().execute(url);
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}				
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the row views and both lists; a download thread still running may still post
		// updates, which then find no rows to patch.
		ptor_list.removeAllViews();
		content.clear();
		empty_users.clear();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		 // Looked up through the ListView rather than content, because the position counts the
		 // pull-to-refresh header rows and the ListView maps it past them.
		 HashMap<String, Object> item = (HashMap<String, Object>)actual_listview.getItemAtPosition(pos);
		 // id was stored as an Integer in onPostExecute; it goes to whichever activity answers the
		 // PaPaViewArt action as art_id.
		 int art_id=Integer.parseInt(item.get("id").toString());
		 Intent intent = new Intent("PaPaViewArt");
		 intent.putExtra("art_id", art_id);
		 startActivity(intent);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		//重新拉取
		floor = 1;
		// Resets exactly as ChangeMethod does but keeps the current mode.
		content.clear();
		adpater.notifyDataSetChanged();
		last_refresh_time = AppConfig.MAX_UNIX_TIME_STAMP;
		rec_value = Integer.MAX_VALUE;
		is_refresh = true;
		
		progress_dialog = new ProgressDialog(getActivity());
		progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress_dialog.setMessage("正在拉取...");
		progress_dialog.setIcon(R.drawable.ic_launcher);
		progress_dialog.setIndeterminate(false);
		progress_dialog.setCancelable(true);
		progress_dialog.show();
		
		String url = null;
		switch(curr_opt) {
		case 1:	//筛选
		case 3:	//地址
		case 4:	//更新	
			try {
				url = AppConfig.ServerURL + "papa_art_ground";
				url += "?Version="+URLEncoder.encode(Integer.toString(2), "UTF-8");
				url += "&Opt="+URLEncoder.encode(Short.toString(curr_opt), "UTF-8");
				url += "&Type=0";
				url += "&Value="+URLEncoder.encode(Long.toString(last_refresh_time), "UTF-8");
				url += areaParams();
				new ArtGroundTask().execute(url);

			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case 2:
			try {
				url = AppConfig.ServerURL + "papa_art_ground";
				url += "?Version="+URLEncoder.encode(Integer.toString(2), "UTF-8");
				url += "&Opt="+URLEncoder.encode(Short.toString((short) 2), "UTF-8");
				url += "&Type=0";
				url += "&Value="+URLEncoder.encode(Integer.toString(rec_value), "UTF-8");
				new ArtGroundTask().execute(url);
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		//拉取更多
		progress_dialog = new ProgressDialog(getActivity());
		// Pull-up keeps both cursors, so the request continues from the oldest row already shown.
		progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress_dialog.setMessage("正在拉取...");
		progress_dialog.setIcon(R.drawable.ic_launcher);
		progress_dialog.setIndeterminate(false);
		progress_dialog.setCancelable(true);
		progress_dialog.show();
		String url = null;
		switch(curr_opt) {
		case 1:	//筛选
		case 3:	//地址
		case 4:	//更新	
			// Only the time-based modes mark the fetch as a continuation; mode 2 pull-ups keep
			// is_refresh true from the last reset, so pinned rows still come through.
			is_refresh = false;
			try {
				url = AppConfig.ServerURL + "papa_art_ground";
				url += "?Version="+URLEncoder.encode(Integer.toString(2), "UTF-8");
				url += "&Opt="+URLEncoder.encode(Short.toString(curr_opt), "UTF-8");
				url += "&Type=0";
				url += "&Value="+URLEncoder.encode(Long.toString(last_refresh_time), "UTF-8");
				url += areaParams();
				new ArtGroundTask().execute(url);
	
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case 2:
			try {
				url = AppConfig.ServerURL + "papa_art_ground";
				url += "?Version="+URLEncoder.encode(Integer.toString(2), "UTF-8");
				url += "&Opt="+URLEncoder.encode(Short.toString((short) 2), "UTF-8");
				url += "&Type=0";
				url += "&Value="+URLEncoder.encode(Integer.toString(rec_value), "UTF-8");
				new ArtGroundTask().execute(url);
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		}
	}

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
                                int groupPosition, long id) {
        // Returning false leaves the group click to the list's default handling.
        return false;
    }
    
	// the area filter, where a location is known
	private static String areaParams() throws IOException {
		// Each name is URL-encoded; when neither name is set the result is the empty string, and
		// the request goes without an area.
		String params = "";
		if(AppConfig.MAIN_AREA_NAME!=null && AppConfig.MAIN_AREA_NAME.length()>0)
			params += "&MainArea="+URLEncoder.encode(AppConfig.MAIN_AREA_NAME, "UTF-8");
		if(AppConfig.SECOND_AREA_NAME!=null && AppConfig.SECOND_AREA_NAME.length()>0)
			params += "&SecondArea="+URLEncoder.encode(AppConfig.SECOND_AREA_NAME, "UTF-8");
		return params;
	}

	/**
	 * Runs on the UI thread through handler. One author can own several rows, so every row with
	 * this author gets the bitmap; removing and re-adding the same map at index i keeps the order.
	 * A null name or bitmap changes nothing.
	 */
	private void updateUserImg(String user_name, Bitmap bmp) {
		if (user_name == null || bmp == null)
			return;
		int size = content.size();
		for (int i = 0; i < size; i++) {
			HashMap<String, Object> temp = content.get(i);
			if (temp.get("author").toString().equals(user_name)) {
				temp.put("author_img", bmp);
				content.remove(i);
				content.add(i, temp);
			}
		}
		adpater.notifyDataSetChanged();
	}
	
	/**
	 * Like updateUserImg but matches both author and post_time, so only that one article's row
	 * gets the background.
	 */
	private void updateBackImg(String user_name, long post_time, Bitmap bmp) {
		if (user_name == null || bmp == null)
			return;
		int size = content.size();
		for (int i = 0; i < size; i++) {
			HashMap<String, Object> temp = content.get(i);
			if (temp.get("author").toString().equals(user_name)) {
				// post_time is stored as a Long, so it is read back through its string form before
				// comparing.
				if(Long.parseLong(temp.get("post_time").toString()) == post_time) {
					temp.put("back_img", bmp);
					content.remove(i);
					content.add(i, temp);
				}
			}
		}
		adpater.notifyDataSetChanged();
	}
	
    /**
     * Fetches one page on a background thread and parses it on the UI thread; a null result means
     * the request or the read failed.
     */
    private class ArtGroundTask extends AsyncTask<String, Void, String> {    	
    	InputStream input_stream = null;
        @Override
        protected String doInBackground(String... url) {
            // This String shadows the fragment's content list inside doInBackground.
            String content = null;
            try {
            	input_stream = AppConfig.openHttpConnGet(url[0]);
            	// A null stream is treated like a failure and yields null.
            	if(input_stream==null) content = null;
            	else {
            		try {
            			content=AppConfig.ReadInputStream(input_stream);
            		} finally {
            			input_stream.close();
            		}
            	}
            } catch (IOException e) {
                content = null;
                e.printStackTrace();
            }
            return content;
        }

        @Override
        protected void onPostExecute(String result) {
            // Cancels the dialog and ends the pull animation before any parsing, so both clear
            // even when the reply is null, empty or malformed.
            if (progress_dialog != null)
            	progress_dialog.cancel();
            ptor_list.onRefreshComplete();
            
            if(result != null) {
            	// A usable reply starts with the character '0' followed by a JSON object; anything
            	// else is dropped without a message.
            	if(result.length()<=0 || result.charAt(0) != '0') return;
            	try {
					String temp = result.substring(1);
					JSONTokener json_parse = new JSONTokener(temp);
					JSONObject json_received = (JSONObject) json_parse.nextValue();
					// Only status 0 is read further; any other status leaves the list as it is.
					char status = (char) json_received.getInt("status");
					if(status == 0) {
						JSONArray jarr = json_received.getJSONArray("item_list");
						// An empty item_list is passed to AppConfig.PrintInfo as "no more" instead
						// of changing the list.
						if(jarr.length()>0) {
							for (int i = 0; i < jarr.length(); i++) {
								JSONObject content_obj=jarr.getJSONObject(i);
								int is_top = content_obj.getInt("is_top");
								//置顶且非刷新时，则不显示
								if(is_top !=1 || is_refresh == true) {
									HashMap<String, Object> map = new HashMap<String, Object>();
									// floor is this row's 1-based position among rows added since
									// the last reset.
									map.put("floor", floor);
									map.put("id", content_obj.getInt("id"));
									map.put("type", content_obj.getInt("type"));
									map.put("img_count", content_obj.getInt("img_count"));
									map.put("post_time", content_obj.getLong("post_time"));
									map.put("score", content_obj.getDouble("score"));
									map.put("scored", content_obj.getInt("scored"));
									map.put("viewed", content_obj.getInt("viewed"));
									map.put("saved", content_obj.getInt("saved"));
									map.put("author", content_obj.getString("author"));			
									map.put("title", content_obj.getString("title"));
									is_top = content_obj.getInt("is_top");
									// Only pinned rows get the is_top text.
									if(is_top == 1) map.put("is_top", "置顶");
									long post_seconds = content_obj.getLong("post_time");
									long upt_seconds = content_obj.getLong("upt_time");
									int viewed = content_obj.getInt("viewed");
									int saved = content_obj.getInt("saved");
									String show_it = null;
									int days_before;
									// Mode 4 ages a row by its update time, every other mode by
									// its post time; both are Unix seconds compared with the clock
									// in seconds.
									if(curr_opt == 4) {	//更新
										days_before = (int) ((System.currentTimeMillis() / 1000 - upt_seconds) / 86400);
									}
									else
										days_before = (int) ((System.currentTimeMillis() / 1000 - post_seconds) / 86400);
									// A timestamp ahead of the clock gives a negative age, clamped
									// to 0. Example: an age of 12 days shows 12天前, 45 days gives
									// 45/30 = 1 and shows 1月前, 400 days gives 400/365 = 1 and
									// shows 1年前.
									if(days_before<=0) days_before=0;
									if(days_before<=30)
										show_it = Integer.toString(days_before)+"天前";
									else if(days_before<=365)
										show_it = Integer.toString(days_before/30)+"月前";
									else 
										show_it = Integer.toString(days_before/365)+"年前";
									// Each mode lowers its own cursor and picks what the day view
									// shows: post age, author, second_area or update age.
									switch(curr_opt) {
									case 1:
										if(is_top == 0) {
											if(last_refresh_time > post_seconds)
												last_refresh_time = post_seconds; //记录真实帖子中最早的时间，用于刷新/更多的拉取
										}
										map.put("day", "发布"+show_it);
										break;
									case 2:
										// Example: viewed 10 and saved 2 score 3*10 + 7*2 = 44;
										// rec_value ends as the lowest score on the page and is
										// sent as Value on the next pull-up.
										if(rec_value > 3*viewed + 7*saved)
											rec_value = 3*viewed + 7*saved;
										map.put("day", content_obj.getString("author"));
										break;
									case 3:
										// Pinned rows are skipped so their times cannot move the
										// cursor.
										if(is_top == 0 && last_refresh_time > post_seconds)
											last_refresh_time = post_seconds;
										map.put("day", content_obj.getString("second_area"));
										break;
									case 4:
										if(is_top == 0 && last_refresh_time > upt_seconds)
											last_refresh_time = upt_seconds;
										map.put("day", "更新"+show_it);
										break;
									default:
										map.put("day", content_obj.getString("author"));
										break;
									}
									// Rows start with placeholder images that DownLoadImgsThread
									// replaces later.
									map.put("author_img", AppConfig.DEFAULT_ROUND_FACE);
									if(AppConfig.DEFAULT_BAK==null)
										map.put("back_img", R.drawable.art_list_bak_00+(content_obj.getInt("id")%3));
									else map.put("back_img", AppConfig.DEFAULT_BAK);
									// Holds only what the download thread needs to build image
									// paths and find the row again.
									HashMap<String, Object> user_map = new HashMap<String, Object>();
									user_map.put("author", content_obj.getString("author"));
									user_map.put("post_time", content_obj.getLong("post_time"));
									user_map.put("img_count", content_obj.getInt("img_count"));
									empty_users.add(user_map);
									content.add(map);
									floor++;
								}
							}
							// Refreshes the list once per page rather than once per row.
							adpater.notifyDataSetChanged();
							// A new thread per page; each constructor takes the whole queue, so
							// threads of overlapping pages work on separate rows.
							if(empty_users.size()>0){
								//下载图片
								DownLoadImgsThread download_image_thread = new DownLoadImgsThread();
								download_image_thread.start();
							}
							
						} else AppConfig.PrintInfo(getActivity(), "没有更多");
					}
            	} catch (JSONException e) { e.printStackTrace(); }				
			}                       
        }
    }
    
	//读取图片的线程
    private class DownLoadImgsThread extends Thread {
    	/**
    	 * These fields are reused on every loop pass, so values a posted runnable needs are first
    	 * copied into final locals; the next pass overwrites the fields before the UI thread runs
    	 * the post.
    	 */
    	int response=-1;
    	InputStream input_stream;    	
    	HashMap<String, Object> empty_map = null;
    	String query = AppConfig.ImgServerURL, user = null;
    	Bitmap round_bmp = null, back_bmp = null;
    	int img_count = 0;
    	long post_time = 0;
    	// The page's queue is taken over on the UI thread that starts the thread, so the next
    	// page's thread does not fetch these users again and later pages are not lost.
    	ArrayList<HashMap<String, Object>> users = new ArrayList<HashMap<String, Object>>(empty_users);
    	/**
    	 * Field initializers run before this body, so users already holds the copy when the shared
    	 * queue is cleared; it runs on the UI thread in onPostExecute, the same thread that fills
    	 * the queue.
    	 */
    	public DownLoadImgsThread() { empty_users.clear(); }
    	
    	@Override
    	public void run() {
    		// For each row: head image, a 500 ms pause, then, if the article has images, its first
    		// image and another pause. Example: 10 rows with 4 having images make 14 pauses, 7
    		// seconds of sleep.
    		for(int k=0;k<users.size();k++) {
    			empty_map = users.get(k);
    			user = empty_map.get("author").toString();
    			img_count = Integer.parseInt(empty_map.get("img_count").toString());
    			post_time = Long.parseLong(empty_map.get("post_time").toString());
    			round_bmp = null;
    			// READ_IMG_FROM_NET equal to 0 means a local copy is tried first; otherwise, or
    			// when no local copy exists, the image is downloaded.
    			if(AppConfig.READ_IMG_FROM_NET==0) {
	    			Bitmap curr_bmp = AppConfig.ReadHeadImg(user);
	    			if(curr_bmp!=null) {
	    				round_bmp = AppConfig.toRoundHeadBitmap(curr_bmp);
	    				Log.i("local", "local head img:"+user+" yes");
	    			}
    			}
    			if(round_bmp==null) {
		    		try {
		    			// Head URL is UserHeadURL, a slash, the encoded author name, then "_0".
		    			query = AppConfig.UserHeadURL + "/";
		    			query+=URLEncoder.encode(user, "UTF-8");
		    			query+="_0";
	    		        URL temp_url = new URL(query);
				        URLConnection conn = temp_url.openConnection();
				        if (conn instanceof HttpURLConnection) {
				        	HttpURLConnection http_conn = (HttpURLConnection) conn;
				            http_conn.setAllowUserInteraction(false);
				            http_conn.setInstanceFollowRedirects(true);
				            http_conn.setRequestMethod("GET");
				            http_conn.connect();
				            response = http_conn.getResponseCode();
				            if (response == HttpURLConnection.HTTP_OK) {
				                input_stream = conn.getInputStream();
				                if(input_stream!=null){
				                	Bitmap curr_bmp = BitmapFactory.decodeStream(input_stream);
				                	if(curr_bmp!=null) {
				                		Log.i("download", "download head:"+user+" yes");
				                		// The raw download is saved and only the displayed copy is
				                		// rounded, so a later local read rounds it again.
				                		AppConfig.saveHeadImg(curr_bmp, user);
				                		round_bmp = AppConfig.toRoundHeadBitmap(curr_bmp);
				                	}
				                }
				            }
				            http_conn.disconnect();
				        } else throw new IOException("Not a Http Connection");
					} catch (Exception e) {
		                e.printStackTrace();
		            }
	    		}
    			if(round_bmp!=null) {
    				final String head_user = user;
    				final Bitmap head_bmp = round_bmp;
    				// Posted because content and the adapter are changed only on the UI thread.
    				handler.post(new Runnable() {
    					@Override
    					public void run() { updateUserImg(head_user, head_bmp); }
    				});
    			}
    			try { Thread.sleep(500);
    	        } catch (InterruptedException e) { e.printStackTrace(); }
    			if(img_count>0) {
	    			// The article's first image name is an underscore, the post time and "_0";
	    			// post time 1500 gives "_1500_0".
	    			String art_img_name = "_"+post_time+"_0";
	    			back_bmp = null;
	    			if(AppConfig.READ_IMG_FROM_NET==0) {
	    				Bitmap curr_bmp = AppConfig.ReadArtImg(user, art_img_name);
	    				if(curr_bmp!=null) {
	    					// Local and downloaded backgrounds both pass through compressImage at
	    					// 80; for downloads the compressed copy is what gets saved.
	    					back_bmp = AppConfig.compressImage(curr_bmp, 80);
	    					Log.i("load", "load art:"+user+"/"+art_img_name+" yes");
	    				}
	        		}
	    			if(back_bmp==null){
	    				try {
	    					// Art URL is ImgServerURL directly followed by the encoded author, a
	    					// slash and the image name; no separator is added after ImgServerURL.
	    					query = AppConfig.ImgServerURL;
	    					query+=URLEncoder.encode(user, "UTF-8");
	    	    			query+="/";
	    	    			query+=art_img_name;
				            URL temp_url = new URL(query);
				            URLConnection conn = temp_url.openConnection();
				            if (conn instanceof HttpURLConnection) {
				            	HttpURLConnection http_conn = (HttpURLConnection) conn;
				                http_conn.setAllowUserInteraction(false);
				                http_conn.setInstanceFollowRedirects(true);
				                http_conn.setRequestMethod("GET");
				                http_conn.connect();
				                response = http_conn.getResponseCode();
				                if (response == HttpURLConnection.HTTP_OK) {
				                    input_stream = conn.getInputStream();
				                    if(input_stream!=null) {
				                    	Bitmap curr_bmp = BitmapFactory.decodeStream(input_stream);
				                    	if(curr_bmp!=null) {
				                    		Log.i("download", "download art:"+user+"/"+art_img_name+" yes");
				                    		back_bmp = AppConfig.compressImage(curr_bmp, 80);
				                    		AppConfig.saveArtImg(back_bmp, user, art_img_name);			                    		
				                    	}
				                    }
				                }
				                http_conn.disconnect();
				            } else throw new IOException("Not a Http Connection");
	    				} catch (Exception e) {
	    		            e.printStackTrace();
	    		        }
	    			}
	    			if(back_bmp!=null) {
	    				final String art_user = user;
	    				final long art_time = post_time;
	    				final Bitmap art_bmp = back_bmp;
	            		handler.post(new Runnable() {
	            			@Override
	            			public void run() {
	            				updateBackImg(art_user, art_time, art_bmp); }
	            		});
	            	}
	            	try { Thread.sleep(500);
	            	} catch (InterruptedException e) { e.printStackTrace(); }     			
    			}
    		}
    	}
	}

    /**
     * A view-holder BaseAdapter over the same kind of row maps, laying each row out with
     * main_art_list.
     */
    private class MyAdapter extends BaseAdapter {
		private Context context = null;
		private List<HashMap<String, Object>> chatList = null;
		private LayoutInflater inflater = null;

		public MyAdapter(Context context,
				List<HashMap<String, Object>> chatList) {
			this.context = context;
			this.chatList = chatList;
			inflater = LayoutInflater.from(this.context);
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChatHolder chatHolder = null;
			// Views are inflated and looked up only for a new row view; a recycled view brings its
			// holder back through the tag.
			if (convertView == null) {
				chatHolder = new ChatHolder();
				convertView = inflater.inflate(R.layout.main_art_list, null);
				chatHolder.iv_back = (ImageView) convertView
						.findViewById(R.id.iv_main_art_list_back);
				chatHolder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_main_art_list_time);
				chatHolder.tv_viewed = (TextView) convertView
						.findViewById(R.id.tv_main_art_list_viewed);
				chatHolder.tv_saved = (TextView) convertView
						.findViewById(R.id.tv_main_art_list_saved);
				chatHolder.iv_head = (ImageView) convertView
						.findViewById(R.id.iv_main_art_list_user);
				chatHolder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_main_art_list_title);
				convertView.setTag(chatHolder);
			} else
				chatHolder = (ChatHolder) convertView.getTag();
			HashMap<String, Object> item = chatList.get(position);
			chatHolder.tv_time.setText(item.get("day").toString());	
			chatHolder.tv_viewed.setText(item.get("viewed").toString());	
			chatHolder.tv_saved.setText(item.get("saved").toString());	
			chatHolder.tv_title.setText(item.get("title").toString());	
			// A present back_img is cast to Bitmap; with none, art_list_bak_00 is set as the
			// view's background rather than its image.
			if(item.get("back_img")!=null) {
				Bitmap bmp = (Bitmap) item.get("back_img");
				if(bmp!=null)
					chatHolder.iv_back.setImageBitmap(bmp);
			}
			else chatHolder.iv_back.setBackgroundResource(R.drawable.art_list_bak_00);
			// With no author_img the row shows the default round face.
			if(item.get("author_img")!=null) {
				Bitmap bmp = (Bitmap) item.get("author_img");
				if(bmp!=null)
					chatHolder.iv_head.setImageBitmap(bmp);
			}
			else chatHolder.iv_head.setImageBitmap(AppConfig.DEFAULT_ROUND_FACE);
			return convertView;
		}

		private class ChatHolder {
			private ImageView iv_head, iv_back;
			private TextView tv_title, tv_time, tv_saved, tv_viewed;
		}
	}

	/**
	 * Returning true for a Bitmap stops SimpleAdapter's own binding; false hands strings and
	 * resource ids back to its default handling.
	 */
	private class MyViewBinder implements SimpleAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			if ((view instanceof ImageView) && (data instanceof Bitmap)) {
				ImageView iv = (ImageView) view;
				Bitmap bmp = (Bitmap) data;
				iv.setImageBitmap(bmp);
				return true;
			}
			return false;
		}
	}
}
