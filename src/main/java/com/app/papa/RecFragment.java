/*
 * Shows a pull-to-refresh list of articles from the papa_art_ground endpoint, pages through them
 * with a falling threshold value, and fills in author faces and background images afterwards.
 * onCreateView and both pull handlers build the same query and run ArtGroundTask. Its
 * onPostExecute parses the reply and appends one row map per item to content and one download
 * entry per item to empty_users. A DownLoadImgsThread then takes over those entries and loads each
 * image from local storage or the network. It posts results through the shared handler to
 * updateUserImg and updateBackImg, which change rows on the main thread. onCreate must run before
 * onCreateView, because it creates content, empty_users and handler.
 */
package com.app.papa;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("NewApi")
public class RecFragment extends Fragment implements
ExpandableListView.OnGroupClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {
	
	//数据共享框架
	private SharedPreferences shared_data;
	private SharedPreferences.Editor editor;
	
	//拉取条
	private ProgressDialog progress_dialog;
	
	//下拉刷新
	private PullToRefreshListView ptor_list;
	private SimpleAdapter adpater;
	/**
	 * A running row number, starting at 1, that is stored in each row map under "floor". Pull-down
	 * resets it to 1, and it goes up by one for each parsed item.
	 */
	private int floor = 1;
	/**
	 * Backing list for the adapter. Besides the six bound keys, each map holds id, author and
	 * post_time, which the click handler and the image-update methods read.
	 */
	private ArrayList<HashMap<String, Object>> content;
	
	//最低点击值
	private int rec_value = Integer.MAX_VALUE;
	
	//下载图片序列
	private ArrayList<HashMap<String, Object>> empty_users;
	/**
	 * Static, so all instances share one handler. Each onCreate replaces it with a Handler on the
	 * thread running onCreate, and download threads post their image updates there.
	 */
	private static Handler handler;
	
	//列表视图
	private ListView actual_listview = null;
	
	//初始化界面
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		
		View root_view = inflater.inflate(R.layout.rec_frag, container, false);
		
		//构建界面
		ptor_list = (PullToRefreshListView) root_view.findViewById(R.id.ptrl_rec_frag);
		
		//设定空项目参数
		ptor_list.getRefreshableView().setDivider(null);
		ptor_list.getRefreshableView().setSelector(android.R.color.transparent);
		// BOTH enables two gestures: pull-down reloads from the top through onPullDownToRefresh,
		// and pull-up fetches the next page through onPullUpToRefresh.
		ptor_list.setMode(PullToRefreshBase.Mode.BOTH);
		
		
		//绑定监听器
		ptor_list.setOnRefreshListener(this);
		ptor_list.setOnItemClickListener(this);
		
		//构建表格结构
		adpater = new SimpleAdapter(getActivity(), content, R.layout.main_art_list, 
				new String[] {"back_img", "day", 
				"viewed", "saved", 
				"author_img", "title"}, 
				new int[] {R.id.iv_main_art_list_back, R.id.tv_main_art_list_time, 
				R.id.tv_main_art_list_viewed, R.id.tv_main_art_list_saved, 
				R.id.iv_main_art_list_user, R.id.tv_main_art_list_title});
		// back_img and author_img start as resource ids or defaults and are later replaced by
		// Bitmaps. SimpleAdapter cannot put a Bitmap into an ImageView by default, so MyViewBinder
		// handles that case.
		adpater.setViewBinder(new MyViewBinder());
		actual_listview = ptor_list.getRefreshableView();
		actual_listview.setAdapter(adpater);
		
		//下载条
		progress_dialog = new ProgressDialog(this.getActivity());
		progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		progress_dialog.setMessage("正在拉取..."); 
		progress_dialog.setIcon(R.drawable.ic_launcher); 
        progress_dialog.setIndeterminate(false); 
        progress_dialog.setCancelable(true); 
        // Cancelled in ArtGroundTask.onPostExecute, whatever the reply turns out to be.
        progress_dialog.show();
		try {
			//构建查询字串
        	String query =  AppConfig.ServerURL + "papa_art_ground";
        	query += "?Version=" + URLEncoder.encode(Integer.toString(2), "UTF-8");
        	query += "&Opt=" + URLEncoder.encode(Short.toString((short) 2), "UTF-8"); 
        	query += "&Type=0";
        	// On the first load rec_value is Integer.MAX_VALUE, 2147483647, so the first page is
        	// requested with the largest value. Later pages send the smallest heat value seen so
        	// far.
        	query += "&Value=" + URLEncoder.encode(Integer.toString(rec_value), "UTF-8");
        	
        	//启动服务
        	ArtGroundTask get_art_ground_task = new ArtGroundTask();
        	// The fetch runs off the UI thread, and its reply is appended to content in
        	// onPostExecute on the UI thread.
        	get_art_ground_task.execute(query);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return root_view;
		
	}
	
	//初始化数据
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //共享数据框架
        shared_data = getActivity().getSharedPreferences("papa", Context.MODE_PRIVATE);
        editor = shared_data.edit();
        //界面事件循环对象
        handler = new Handler();
        //初始化连续请求
        empty_users = new ArrayList<HashMap<String,Object>>();
        content = new ArrayList<HashMap<String, Object>>();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
 
	@Override
	public void onDestroy() {
		super.onDestroy();
		ptor_list.removeAllViews();
		content.clear();
		empty_users.clear();
	}
	
	//列表选择事件
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		//读取连接
		int art_id = Integer.parseInt(((HashMap<String, Object>)actual_listview.getItemAtPosition(arg2)).get("id").toString());
		//启动页面
		Intent intent = new Intent("PaPaViewArt");
		// The row's "id" was stored as an Integer, and parseInt of its toString turns it back into
		// an int. The intent names an action string, not a class, so whichever activity declares
		// PaPaViewArt opens.
		intent.putExtra("art_id", art_id);
		startActivity(intent);
	}
	
	//下拉
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Restarts paging: row numbering, the list and rec_value all return to their starting
		// state, so the request below fetches the first page again.
		floor = 1;
		content.clear();
		// Empties the visible list at once, before the new reply arrives.
		adpater.notifyDataSetChanged();
		rec_value = Integer.MAX_VALUE;
		//显示拉取条
		progress_dialog = new ProgressDialog(this.getActivity());
		progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		progress_dialog.setMessage("正在拉取..."); 
		progress_dialog.setIcon(R.drawable.ic_launcher); 
        progress_dialog.setIndeterminate(false); 
        progress_dialog.setCancelable(true); 
        progress_dialog.show();
		try {
			//构建查询字串
        	String query =  AppConfig.ServerURL + "papa_art_ground";
        	query += "?Version=" + URLEncoder.encode(Integer.toString(2), "UTF-8");
        	query += "&Opt=" + URLEncoder.encode(Short.toString((short) 2), "UTF-8"); 
        	query += "&Type=0";
        	query += "&Value=" + URLEncoder.encode(Integer.toString(rec_value), "UTF-8");
        	
        	//启动服务
        	ArtGroundTask get_art_ground_task = new ArtGroundTask();
        	get_art_ground_task.execute(query);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//上拉
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		//显示拉取条
		progress_dialog = new ProgressDialog(this.getActivity());
		progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		progress_dialog.setMessage("正在拉取..."); 
		progress_dialog.setIcon(R.drawable.ic_launcher); 
        progress_dialog.setIndeterminate(false); 
        progress_dialog.setCancelable(true); 
        progress_dialog.show();
		try {
				//构建查询字串
	        	String query =  AppConfig.ServerURL + "papa_art_ground";
	        	query += "?Version=" + URLEncoder.encode(Integer.toString(2), "UTF-8");
	        	query += "&Opt=" + URLEncoder.encode(Short.toString((short) 2), "UTF-8"); 
	        	query += "&Type=0";
	        	// Nothing is reset here. rec_value still holds the lowest heat value from the
	        	// pages already loaded, so the server receives it and new rows are appended after
	        	// the existing ones.
	        	query += "&Value=" + URLEncoder.encode(Integer.toString(rec_value), "UTF-8");
	        	
	        	//启动服务
	        	ArtGroundTask get_art_ground_task = new ArtGroundTask();
	        	get_art_ground_task.execute(query);
				
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	//获得话题表
	private class ArtGroundTask extends AsyncTask<String, Void, String>{
		
		InputStream input_stream;
		
		@Override
		protected String doInBackground(String... params) {
			
			String result = null;
			input_stream = null;
			
			try {
				//参数查询字符串
				input_stream = AppConfig.openHttpConnGet(params[0]);
				// A null stream counts as a failed request and leaves result null.
				if(input_stream == null) {
					result = null;
				} else {
					try {
						result = AppConfig.ReadInputStream(input_stream);
					} finally {
						// Closing in finally releases the stream even when reading throws.
						input_stream.close();
					}
				}		
			} catch (IOException e) {
				/* 打开链接错误 */
				result = null;
				e.printStackTrace();
			}
			
			// A null result tells onPostExecute that the request failed. It then only dismisses
			// the dialog and ends the refresh.
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			String json_string;
			JSONTokener json_parser;

			if(progress_dialog != null) {
				progress_dialog.cancel();
			}
			// The dialog and the refresh indicator are cleared before any parsing. This way they
			// end even for a null reply, a malformed reply or a non-zero status.
			ptor_list.onRefreshComplete();
			//判断返回
			if(result != null){
				//获得错误代码及内容
				if(result.length() > 0 && result.charAt(0) == '0') {
					// The first character of the reply is an error code, and only '0' is
					// processed. The rest of the string after that character is parsed as one JSON
					// object.
					try {
						//服务器返回状态
						json_string = result.substring(1);
						json_parser = new JSONTokener(json_string);
						JSONObject json_object = (JSONObject) json_parser.nextValue();
						// The status is cast to char, so case 0 matches a status of 0. Any other
						// status skips the items.
						char status = (char) (json_object.getInt("status"));
						
						switch(status) {
							case 0:
								{
									JSONArray item_list = json_object.getJSONArray("item_list");
									
									// An empty item_list adds nothing and shows "没有更多" instead.
									if(item_list.length() > 0) {
										for(int i = 0; i < item_list.length(); i ++) {
											
											JSONObject item_content = item_list.getJSONObject(i);
											HashMap<String, Object> map = new HashMap<String, Object>();
											
											//内容
											map.put("floor", floor);
											//信息
											map.put("id", item_content.getInt("id"));
											map.put("type", item_content.getInt("type"));
											map.put("img_count", item_content.getInt("img_count"));
											map.put("post_time", item_content.getLong("post_time"));
											map.put("score", item_content.getDouble("score"));
											map.put("scored", item_content.getInt("scored"));
											//浏览与收藏
											map.put("viewed", item_content.getInt("viewed"));
											map.put("saved", item_content.getInt("saved"));
											//作者
											map.put("author", item_content.getString("author"));
											map.put("title", item_content.getString("title"));
											//计算热度值
											int view = item_content.getInt("viewed");
											int save = item_content.getInt("saved");
											// The heat value is viewed*3 + saved*7, and rec_value
											// keeps the minimum. Example: viewed 10, saved 2 gives
											// 44, which replaces MAX_VALUE. A later item with
											// viewed 5, saved 1 gives 22, which lowers it again.
											if(rec_value > view * 3 + save * 7) {
												rec_value = view * 3 + save * 7;
											}
											//时间差
											long post_seconds = item_content.getLong("post_time");
											long curr_seconds = System.currentTimeMillis();
											// post_time is in seconds, so the current milliseconds
											// are divided by 1000 first. Example: a difference of
											// 200000 seconds / 86400 gives 2 after integer
											// division, which prints "2天前".
											int days_before = (int)((curr_seconds / 1000 - post_seconds) / (60 * 60 * 24));
											// A post_time later than now gives a negative count,
											// which is clamped to 0.
											if(days_before <= 0) {
												days_before = 0;
											}
											String print_time = "";
											// Up to 30 days prints days. From 31 to 365 days it
											// prints days/30, so 45 gives "1月前" and 365 gives
											// "12月前". Above 365 it prints days/365, so 800 gives
											// "2年前".
											if(days_before <= 30) {
												print_time = days_before + "天前";
											} else if (days_before <= 365){
												print_time = days_before / 30 + "月前";
											} else {
												print_time = days_before / 365 + "年前";
											}
											map.put("day", print_time);
											//用户图形
											map.put("author_img", AppConfig.DEFAULT_ROUND_FACE);
											//背景图形
											map.put("back_img", R.drawable.art_list_bak_00);
											
											//下载对象
											HashMap<String, Object> empty_map = new HashMap<String, Object>();
											// The download entry keeps only the fields the image
											// thread needs to build file names and URLs.
											empty_map.put("author", item_content.getString("author"));
										    empty_map.put("post_time", item_content.getLong("post_time"));
										    empty_map.put("img_count", item_content.getInt("img_count"));
										    // Each item gets a matching download entry. The
										    // download thread takes these entries over when it is
										    // created.
										    empty_users.add(empty_map);
										    
										    //构建界面显示
											content.add(map);
											
											//楼数增加
											floor ++;
									  }
									  //设置并更新数据
									  adpater.notifyDataSetChanged();
									  //开始下载进程
									  if(empty_users.size() > 0) {
										  // Each successful non-empty page starts a new thread. If
										  // pages arrive quickly, several threads can run at the
										  // same time, each over its own entries.
										  DownLoadImgsThread download_image_thread = new DownLoadImgsThread();		
										  download_image_thread.start();									  
									  }
									} else {
										AppConfig.PrintInfo(RecFragment.this.getActivity(), "没有更多");
									}
									
								}
							// case 0 has no break, so it falls through to here and only breaks.
							default:
								break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
		}
		
	}
	
	//点击分组
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
			long id) {
		// Returning false leaves group clicks to the list's default handling. onCreateView never
		// registers this listener on the plain ListView.
		return false;
	}
	
	//自定义绑定类
	private class MyViewBinder implements SimpleAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Object data, String textRepresentation) {

			// Any other pair returns false, so SimpleAdapter's default binding applies, for
			// example the Integer resource id in back_img and the text fields.
			if((view instanceof ImageView) && (data instanceof Bitmap)) {
				ImageView iv = (ImageView) view;
				Bitmap bmp = (Bitmap) data;
				iv.setImageBitmap(bmp);
				return true;
			}
			
			return false;
		}
		
	}
	
	//更新用户图片
	private void updateUserImg(String user_name, Bitmap bitmap) {
		// Null input is ignored. A failed decode therefore leaves the row's default face.
		if(user_name == null || bitmap == null) {
			return;
		}
		for(int i = 0; i < content.size(); i ++) {
			HashMap<String, Object> item = content.get(i);
			if(item.get("author").toString() == user_name) {
				item.put("author_img", bitmap);
				content.remove(i);
				content.add(i, item);
			}
		}
		// One notify after the loop redraws every row changed in it.
		adpater.notifyDataSetChanged();
	}
	
	//更新背景图片
	private void updateBackImg(String user_name, long post_time, Bitmap bitmap) {
		if(user_name == null || bitmap == null) {
			return;
		}
		for(int i = 0; i < content.size(); i ++) {
			HashMap<String, Object> item = content.get(i);
			// Matching both author and post_time limits the change to one article's rows, because
			// one author can have several articles.
			if(item.get("author").toString() == user_name && Long.parseLong(item.get("post_time").toString()) == post_time) {
				item.put("back_img", bitmap);
				content.remove(i);
				content.add(i, item);
			}
		}
		adpater.notifyDataSetChanged();
	}
	
	//下载队列内图片
	private class DownLoadImgsThread extends Thread {
		
		InputStream input_stream;
		/**
		 * Reassigned for every request made in run().
		 */
		String query = AppConfig.ImgServerURL;
		Bitmap round_bmp = null;
		Bitmap back_bmp = null;
		String user = null;
		int response = -1;
		HashMap<String, Object> empty_map = null;
		int img_count = 0;
		long  post_time = 0;
		// This page's entries, taken over on the UI thread, so a later page's thread neither
		// fetches them again nor loses its own.
		ArrayList<HashMap<String, Object>> users = new ArrayList<HashMap<String, Object>>(empty_users);
		
		//默认构造函数
		public DownLoadImgsThread() {
			// Field initializers run before the constructor body, so users has already copied
			// empty_users when it is cleared. Both steps happen on the thread that constructs this
			// object.
			empty_users.clear();
		}
		
		//下载循环
		public void run() {
			
			for(int i = 0; i < users.size(); i ++) { 
				
				empty_map = users.get(i);
				
				//用户名
				user = empty_map.get("author").toString();
				//图画数量
				img_count = Integer.parseInt(empty_map.get("img_count").toString());
				//发帖时间
				post_time = Long.parseLong(empty_map.get("post_time").toString());
				
				//尝试读取本地图像
				round_bmp = null;
				// When READ_IMG_FROM_NET is 0, the local copy is tried first. Otherwise the image
				// is always downloaded.
				if(AppConfig.READ_IMG_FROM_NET == 0) {
					Bitmap curr_bmp = AppConfig.ReadHeadImg(user);
					if(curr_bmp != null) {
						round_bmp = AppConfig.toRoundHeadBitmap(curr_bmp);
						Log.i("local", "local head img:" + user + " yes");		
					}
				}
				
				//从网上下载
				if(round_bmp == null) {
					try {
	    				//构建网络连接
						query = AppConfig.UserHeadURL + "/";
						query = query + URLEncoder.encode(user, "UTF-8");
						// Head URL is UserHeadURL + "/" + URL-encoded user + "_0". For example,
						// user "abc" gives ".../abc_0".
						query = query + "_" + "0"; 
	    				URL url = new URL(query);
	    				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	    				if(conn instanceof HttpURLConnection) {
	    					//网络链接
	    					HttpURLConnection http_conn = (HttpURLConnection)conn;
	    			        http_conn.setAllowUserInteraction(false);
	    			        http_conn.setInstanceFollowRedirects(true);
	    			        http_conn.setRequestMethod("GET");
	    			        http_conn.connect();
	    			        response = http_conn.getResponseCode();
	    				    // Any status other than HTTP_OK leaves round_bmp null, so no update is
	    				    // posted.
	    				    if(response == HttpURLConnection.HTTP_OK) {
	    				    	//读取网络输入
	    				    	input_stream = conn.getInputStream();
	    				    	
	    				    	//开始下载图像
	    				    	if(input_stream != null) {
	    				    		
	    				    		//下载图像
	    				    		Bitmap curr_bmp = BitmapFactory.decodeStream(input_stream);
	    				    		
	    				    		// The unrounded image is saved. The local path above rounds it
	    				    		// when it reads it back, so both paths give the same shape.
	    				    		if(curr_bmp != null) {
	    				    			//默认图片下载成功
	    				    			Log.i("download", "download head:" + user + " yes");
	    				    			//存储图片
	    				    			AppConfig.saveHeadImg(curr_bmp, user);	
	    				    			//更改圆角
	    				    			round_bmp = AppConfig.toRoundHeadBitmap(curr_bmp);
	    				    		};
	    				    		
	    				    	}
	    				    }				
	    				    http_conn.disconnect();
	    				} else {
	    					throw new IOException("Not a Http Connection");
	    				}
	    			} catch (Exception e) { 
	    				e.printStackTrace();
	    			}
				}
				
				//更新人像
				if(round_bmp != null) {
					// The list is updated on the main thread through the handler rather than from
					// this thread, with this item's values.
					final String head_user = user;
					final Bitmap head_bmp = round_bmp;
					handler.post ( 
							new Runnable() { 
								@Override 
								public void run () { 
									updateUserImg(head_user, head_bmp);
								} 
							}
					); 					
				}
				
				//休息时间间隔
				try {
					// A 500 ms pause after each head image spaces out the requests.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				//尝试读取本地文章图像
				if(img_count > 0) {
					// Only the first image of an article is used. For example, post_time 12345
					// gives "_12345_0".
					String art_img_name = "_" + post_time + "_0";
					back_bmp = null;
					//尝试读取本地图像
					if(AppConfig.READ_IMG_FROM_NET == 0) {
						Bitmap curr_bmp = AppConfig.ReadArtImg(user, art_img_name);
						if(curr_bmp != null) {
							back_bmp = AppConfig.compressImage(curr_bmp, 80);
							Log.i("load", "load art:" + user + "/" + art_img_name + " yes");
						}			
					}
					
					//尝试从网上读取
					if(back_bmp == null) {
						try {
			    				//构建网络连接
								query = AppConfig.ImgServerURL;
								// The article image URL is ImgServerURL + URL-encoded user + "/" +
								// art_img_name.
								query = query + URLEncoder.encode(user, "UTF-8") + "/";
								query = query + art_img_name;
			    				URL url = new URL(query);
			    				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			    				if(conn instanceof HttpURLConnection) {
			    					//网络链接
			    					HttpURLConnection http_conn = (HttpURLConnection)conn;
			    			        http_conn.setAllowUserInteraction(false);
			    			        http_conn.setInstanceFollowRedirects(true);
			    			        http_conn.setRequestMethod("GET");
			    			        http_conn.connect();
			    			        response = http_conn.getResponseCode();
			    				    if(response == HttpURLConnection.HTTP_OK) {
			    				    	//读取网络输入
			    				    	input_stream = conn.getInputStream();
			    				    	
			    				    	//开始下载图像
			    				    	if(input_stream != null) {
			    				    		
			    				    		//下载图像
			    				    		Bitmap curr_bmp = BitmapFactory.decodeStream(input_stream);
			    				    		
			    				    		if(curr_bmp != null) {
			    				    			//默认图片下载成功
			    				    			Log.i("download", "download art:" + user + "/" + art_img_name + " yes");
			    				    			//压缩图片
			    				    			back_bmp = AppConfig.compressImage(curr_bmp, 80);
			    				    			//存储图片
			    				    			AppConfig.saveArtImg(back_bmp, user, art_img_name);	
			    				    		};   				    		
			    				    	}
			    				    }				
			    				    http_conn.disconnect();
			    				} else {
			    					throw new IOException("Not a Http Connection");
			    				}
			    			} catch (Exception e) { 
			    				e.printStackTrace();
			    			}
					}
					
					//更新背景
					if(back_bmp != null) {
						final String art_user = user;
						// Copied into finals because the fields change on the next loop pass,
						// which may happen before the posted Runnable runs.
						final long art_time = post_time;
						final Bitmap art_bmp = back_bmp;
						handler.post ( 
								new Runnable() { 
									@Override 
									public void run () { 
										updateBackImg(art_user, art_time, art_bmp);
									} 
								}
						); 		
					}
					
					//休息时间间隔
					try {
						// This second pause only happens for articles that have an image.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
			}
			
		}
		
	}
		

}
