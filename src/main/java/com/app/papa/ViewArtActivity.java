/*
 * Shows one article fetched by id from the server and handles the save, comment, report and share
 * actions on it. onCreate reads the stored login and checks whether the id is already in the
 * viewed and saved lists. It then shows a spinner and starts ViewArtTask with a GET query.
 * ViewArtTask expects a reply of a '0' followed by JSON, fills the header views and, unless
 * limit_type is 2, fills the content and starts DownLoadImgsThread. That thread loads the head
 * image, the top background and the article images from local storage or the image server, and
 * posts them to the UI through the static handler. The thread reads author, post_time, img_count
 * and reload_from_net, so it is started only after ViewArtTask has assigned them.
 */
package com.app.papa;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ViewArtActivity extends Activity{
	/**
	 * Taken from the "art_id" intent extra, which defaults to -1. onCreate finishes the activity
	 * for any value of zero or below, so later code can rely on a positive id.
	 */
	private int 		art_id ;
	/**
	 * Stays null until ViewArtTask succeeds; the user-info, save and comment clicks compare
	 * against it, and the comment click refuses while it is null or empty.
	 */
	private String	author ;
	private int 		viewed ;
	private int 		saved ;
	private long		post_time ;
	private long		update_time ;
	private long		limit_time ;
	/**
	 * 2 hides the content and images behind a notice, 1 shows a notice but keeps the content, and
	 * any value above 0 blocks the comment button.
	 */
	private int 		limit_type ;	
	private int 		img_count ;	
	private String	content ;
	/**
	 * Six slots filled in order by DownLoadImgsThread; bmp_index counts filled slots and also
	 * indexes iv_img_list. Failed downloads are therefore packed out: with img_count 3 and image 1
	 * failing, slots 0 and 1 hold images 0 and 2.
	 */
	private Bitmap[] bmp_list ;
	private int bmp_index = 0 ;
    private ImageView[] iv_img_list ;
    /**
     * 1 when art_id is already in AppConfig.view_list; sent to the server as the Viewed parameter.
     */
    private int has_viewed = 0 ;
    /**
     * 1 when art_id is already in AppConfig.save_list; the save click refuses when it is set.
     */
    private int has_saved = 0 ;
    /**
     * Set by ViewArtTask when the server's update_time is newer than the stored stamp; it makes
     * DownLoadImgsThread skip the locally stored article images.
     */
    private boolean reload_from_net = false ;
    /**
     * The report dialog. The listeners look their views up through this field, so they act on
     * whichever dialog onClickSendReport built most recently.
     */
    private Dialog dialog ;
    /**
     * Written on the UI thread by the OK listener before SendReportTask starts, and read on the
     * background thread by openSendReportPost.
     */
    private String report_content ;
    
	private SharedPreferences shared_data ;
	private SharedPreferences.Editor editor ;
	/**
	 * Replaced each time a request starts; each task dismisses whatever dialog this field holds
	 * when it finishes.
	 */
	private ProgressDialog progress_dialog ;
	
	private TextView tv_title ;
	private TextView tv_limit ;
	private TextView tv_last_upt ;
	private TextView tv_comment_count ;
	private TextView tv_viewed ;
	private TextView tv_saved ;
	private ImageView iv_top_back ;
	private LinearLayout ll_img_list ;
	private ImageView iv_user_head ;
	private TextView tv_author ;
	private TextView tv_post_time ;
	private TextView tv_content ;
	private TextView tv_show_img ;
	/**
	 * 0 when nothing is stored; every action that needs a login treats values of 0 or below as not
	 * logged in.
	 */
	private long session_key ;
	private String user_name ;
	/**
	 * Created on the main thread in onCreate, so runnables posted from DownLoadImgsThread run on
	 * the UI thread; each onCreate replaces it.
	 */
	private static Handler handler ;
	private Typeface face ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState) ;
		setContentView(R.layout.view_art) ;
		
		shared_data = getSharedPreferences("papa", Context.MODE_PRIVATE) ;
		editor 			= 	shared_data.edit() ;
		user_name 		= shared_data.getString("user", null) ;
		session_key 	= shared_data.getLong("session_key", 0) ;
		// The id check runs before any view lookup, so a bad id ends the activity without touching
		// the layout.
		art_id = getIntent().getIntExtra("art_id", -1) ;
		if(art_id <= 0)
		{
			AppConfig.PrintInfo(ViewArtActivity.this, "获取文章错误，请重新进入") ;
			finish() ;
			return ;
		}
		
		face =  Typeface.createFromAsset(getAssets(),"fonts/changcheng.TTF");
		handler=new Handler();
		iv_top_back 		= (ImageView)findViewById(R.id.iv_view_art_top) ;
		tv_title 			= (TextView)findViewById(R.id.tv_view_art_title) ;
		tv_title.setTypeface(face);
		tv_viewed 			= (TextView)findViewById(R.id.tv_view_art_viewed) ;
		tv_saved 			= (TextView)findViewById(R.id.tv_view_art_saved) ;
		tv_author 			= (TextView)findViewById(R.id.tv_view_art_author) ;
		iv_user_head 	= (ImageView)findViewById(R.id.iv_view_art_user_head) ;
		tv_content 			= (TextView)findViewById(R.id.tv_view_art_content) ;
		tv_content.setTypeface(face);
		tv_post_time 	= (TextView)findViewById(R.id.tv_view_art_post_time) ;
		tv_comment_count = (TextView)findViewById(R.id.tv_view_art_comment_count) ;
		tv_limit 		= (TextView)findViewById(R.id.tv_view_art_limit) ;
		tv_last_upt 	= (TextView)findViewById(R.id.tv_view_art_last_update) ;
		tv_show_img 	= (TextView)findViewById(R.id.tv_view_art_show_img) ;
		
		ll_img_list 		= (LinearLayout)findViewById(R.id.ll_view_art_img_list) ;
		// The six image views are found as iv_view_art_img_001 + i, which requires their ids to be
		// consecutive; all stay hidden until an image loads into them.
		iv_img_list = new ImageView[6] ;
		int i ;
		for(i=0;i<6;i++)
		{
			iv_img_list[i] = (ImageView)findViewById(R.id.iv_view_art_img_001+i) ;
			iv_img_list[i].setVisibility(View.GONE) ;
		}
		bmp_list = new Bitmap[6] ;
		 
		// Linear scans of the shared lists; the first match sets the flag and stops.
		for(i=0;i<AppConfig.view_list.size();i++)
		{
			if(AppConfig.view_list.get(i)==art_id)
			{
				has_viewed = 1 ;
				break ;
			}
		}
		for(i=0;i<AppConfig.save_list.size();i++)
		{
			if(AppConfig.save_list.get(i)==art_id)
			{
				has_saved = 1 ;
				break ;
			}
		}
		final ActionBar actionBar=getActionBar() ;
		if (actionBar != null) {
		    actionBar.setHomeButtonEnabled(true);
		    // 给左上角图标的左边加上一个返回的图标 
		    actionBar.setDisplayHomeAsUpEnabled(true);
		} 
		
	 	// The spinner stays up until ViewArtTask.onPostExecute cancels it, whatever the result.
	 	progress_dialog = new ProgressDialog(ViewArtActivity.this) ;
	 	progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	 	progress_dialog.setMessage("正在拉取...");
	 	progress_dialog.setIcon(R.drawable.ic_launcher);
	 	progress_dialog.setIndeterminate(false);
	 	progress_dialog.setCancelable(true);
	 	progress_dialog.show();
	 	
	 	// Version is fixed at 2. For art_id 42 not yet viewed the query ends
	 	// "papa_view_article?Version=2&ArtId=42&Viewed=0". The encoding exception that URLEncoder
	 	// can throw is an IOException, so the catch covers it.
	 	try {
			String query = AppConfig.ServerURL + "papa_view_article" ;
			query += "?" + "Version=" + URLEncoder.encode(Integer.toString(2), "UTF-8") ;
			query += "&" + "ArtId=" + URLEncoder.encode(Integer.toString(art_id), "UTF-8") ;
			query += "&" + "Viewed=" + URLEncoder.encode(Integer.toString(has_viewed), "UTF-8") ;
			new ViewArtTask().execute(query) ;
	 	} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // MobclickAgent is told about every resume and pause of this activity.
        MobclickAgent.onResume(this);
    }  
    
    @Override
    public void onPause() {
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
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish() ;
		}
		return super.onKeyDown(keyCode, event) ;
	}
	
	@Override  
	public boolean onCreateOptionsMenu(Menu menu)
	{  
	    getMenuInflater().inflate(R.menu.only_share, menu);  
	    return true;  
	}  
	
	@Override  
	public boolean onOptionsItemSelected(MenuItem item)
	{  
		 return MenuChoice(item) ;
	}  
	
	/**
	 * Returns true for every item, so each menu selection is reported as handled; home closes the
	 * activity and share opens a plain-text send chooser.
	 */
	private boolean MenuChoice(MenuItem item)
	{
		switch(item.getItemId())  
        {  
        	case android.R.id.home : finish() ;
        			break ;
            case R.id.only_share_ishare:
            	// 分享到第三方平台
            	Intent intent = new Intent(Intent.ACTION_SEND);
            	intent.setType("text/plain");
            	intent.putExtra(Intent.EXTRA_SUBJECT,"分享"); 
            	intent.putExtra(Intent.EXTRA_TEXT, "我正在使用爬爬，另类宠物的乐园，欢迎来下载交流");
            	startActivity(Intent.createChooser(intent, "分享到")); 
            	break ; 
        }
		return true ;
	}
	
	/**
	 * Builds a new report dialog on each call. It wires 16 face buttons that append image spans, a
	 * toggle for the face panel, and an OK button that validates the input and posts the report.
	 */
	private void onClickSendReport()
	{
		/*点击后显示弹出的窗口*/
		dialog = new Dialog(ViewArtActivity.this, R.style.popupDialog);
    	dialog.setContentView(R.layout.send_dialog);
    	dialog.setCancelable(true);
    	
    	TextView tv_send_title = (TextView)dialog.findViewById(R.id.send_dialog_title) ;
    	tv_send_title.setText("举报内容") ;
    	
    	int i ;
    	ImageView btn_iv_face ;
    	// The face buttons are found by offset from iv_send_dialog_face_001, which requires their
    	// ids to be consecutive.
    	for(i=0;i<16;i++)
    	{
    		btn_iv_face = (ImageView)dialog.findViewById(R.id.iv_send_dialog_face_001+i) ;
    		btn_iv_face.setOnClickListener(new View.OnClickListener()
	        {  
				@Override
				public void onClick(View v) {
					EditText et_send_content = (EditText)dialog.findViewById(R.id.send_dialog_content) ;
					// A face is appended only while the current text is between 16 and 119
					// characters long, so a report cannot start with a face.
					if(et_send_content.length() >= 120)
					{
						AppConfig.PrintInfo(ViewArtActivity.this.getBaseContext(), "您的输入超出120字") ;
					}
					else if(et_send_content.length() < 16)
					{
						AppConfig.PrintInfo(ViewArtActivity.this.getBaseContext(), "您的输入不足16字") ;
					}
					else
					{
						ImageView iv_face_grin = (ImageView)dialog.findViewById(R.id.iv_send_dialog_face_001) ;
						// The offset picks both the text and the drawable. The second button gives
						// offset 1, the text "_1_" and the drawable grin_face_001 + 1. The span
						// only draws over the text, so each face adds its "_n_" characters to the
						// report length.
						int face_offset = v.getId()-iv_face_grin.getId() ;
						String face_str = "_"+Integer.toString(face_offset)+"_" ;
						SpannableString sp = new SpannableString(face_str) ;
						// face drawables are consecutive resource ids
						Drawable d = ViewArtActivity.this.getResources().getDrawable(R.drawable.grin_face_001 + face_offset) ;
						 // Each face is drawn as a 30 by 30 dp square, aligned to the text bottom.
						 d.setBounds(0, 0, AppConfig.dip2px(ViewArtActivity.this.getBaseContext(),30.0F), AppConfig.dip2px(ViewArtActivity.this.getBaseContext(),30.0F));
						 ImageSpan span = new ImageSpan(d,ImageSpan.ALIGN_BOTTOM);
						 sp.setSpan(span, 0, face_str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						 et_send_content.append(sp);
					}
				}
	        });
    	}
    	ImageView iv_show_face = (ImageView)dialog.findViewById(R.id.iv_send_dialog_show_face) ;
    	iv_show_face.setOnClickListener(new View.OnClickListener()
        {  
			@Override
			public void onClick(View v) {
				LinearLayout ll_face_panel = (LinearLayout)dialog.findViewById(R.id.ll_send_dialog_face_panel) ;
				if(ll_face_panel.getVisibility() == View.GONE)
					ll_face_panel.setVisibility(View.VISIBLE) ;
				else
					ll_face_panel.setVisibility(View.GONE) ;
			}
        });
    	
    	Button btn_send_ok = (Button)dialog.findViewById(R.id.send_dialog_ok) ;
    	btn_send_ok.setOnClickListener(new View.OnClickListener()
        {  
			@Override
			public void onClick(View v) {
				EditText et_send_content = (EditText)dialog.findViewById(R.id.send_dialog_content) ;
				// The checks run in order: a valid id, a logged-in name, a session key, then the
				// text length. Only the first failing check shows a message.
				if(ViewArtActivity.this.art_id <= 0)
				{
					AppConfig.PrintInfo(ViewArtActivity.this.getBaseContext(), "获取文章信息错误！") ;
				}
				else if(  (user_name == null) || (user_name.length()<=0))
				{
					AppConfig.PrintInfo(ViewArtActivity.this.getBaseContext(), "对不起，您还没有登录，不能发送！") ;
				}
				else if(session_key <= 0)
				{
					AppConfig.PrintInfo(ViewArtActivity.this.getBaseContext(), "对不起，您的登录信息错误，请重新登录！") ;
				}
				else
				{
					report_content = et_send_content.getText().toString() ;
					// The report text must be 16 to 119 characters inclusive, the same range the
					// face buttons enforce.
					if(  (report_content == null) || (report_content.length() < 16) )
					{
						AppConfig.PrintInfo(ViewArtActivity.this.getBaseContext(), "发送内容不足16字") ;
					}
					else if(report_content.length() >= 120)
					{
						AppConfig.PrintInfo(ViewArtActivity.this.getBaseContext(), "您的输入超出120字") ;
					}
					else
					{
						// The input dialog closes before the spinner shows, and report_content is
						// already set for the background POST.
						dialog.dismiss() ;
						progress_dialog = new ProgressDialog(ViewArtActivity.this) ;
						progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progress_dialog.setMessage("正在发送...");
						progress_dialog.setIcon(R.drawable.ic_launcher);
						progress_dialog.setIndeterminate(false);
						progress_dialog.setCancelable(true);
						progress_dialog.show();
						
						// The query carries no parameters; openSendReportPost builds the form body
						// from the fields.
						String query = AppConfig.ServerURL + "papa_report_art" ;
    					new SendReportTask().execute(query) ;
					}
				}
			}
        });
    	dialog.show();
	}
	
	/**
	 * The clicked id's offset from iv_view_art_img_001 indexes bmp_list. Image views become
	 * visible only for filled slots, so a visible view always has a bitmap.
	 */
	public void onClickImg(View v)
	{
		if( (v.getId() >= R.id.iv_view_art_img_001) && (v.getId() <= R.id.iv_view_art_img_006) )
		{
			int offset = v.getId() - R.id.iv_view_art_img_001 ;
			AlertDialog img_dialog = new AlertDialog.Builder(ViewArtActivity.this).create();
			View content_view = LayoutInflater.from(ViewArtActivity.this).inflate(R.layout.dialog_photo_entry, null) ;
			ImageView iv_large = (ImageView)content_view.findViewById(R.id.iv_large_dig_photo_entry) ;
			iv_large.setImageBitmap(bmp_list[offset]) ;
			img_dialog.setView(content_view);
			img_dialog.show();
		}
	}

	/**
	 * Dispatches the article screen's clicks. Three different views all open the author's user
	 * info.
	 */
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.iv_view_art_user_head:
		case R.id.view_art_send_msg:
		case R.id.view_art_show_user_info:
				// is_self is added only when the logged-in name equals the author; a null
				// user_name skips it.
				Intent intent = new Intent("PaPaUserInfo") ;
				intent.putExtra("target", author) ;
				if(	(user_name != null) && user_name.equals(author) )
					intent.putExtra("is_self", 1) ;
				startActivity(intent) ;
				break ;
		case R.id.view_art_do_save:
			// Saving needs a name and a session key, and is refused when the article is already
			// saved or belongs to the user.
			if( (user_name == null) || (user_name.length()<=0) || (session_key<=0) )
				AppConfig.PrintInfo(ViewArtActivity.this, "您未登陆，无法收藏") ;
			else
			{
				if(has_saved == 1)
				{
					AppConfig.PrintInfo(ViewArtActivity.this, "您已收藏") ;
				}
				else if(user_name.equals(author))
				{
					AppConfig.PrintInfo(ViewArtActivity.this, "本人的文章无需收藏") ;
				}
				else
				{
					progress_dialog = new ProgressDialog(ViewArtActivity.this) ;
					progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progress_dialog.setMessage("正在收藏...");
					progress_dialog.setIcon(R.drawable.ic_launcher);
					progress_dialog.setIndeterminate(false);
					progress_dialog.setCancelable(true);
					progress_dialog.show();
					try {
						String query = AppConfig.ServerURL + "papa_save_art" ;
						query += "?" + "UserName=" + URLEncoder.encode(user_name,"UTF-8") ;
						query += "&" + "SessionKey=" + URLEncoder.encode(Long.toString(session_key), "UTF-8") ;
						query += "&" + "ArtId=" + URLEncoder.encode(Integer.toString(art_id), "UTF-8") ;
						// Opt is always 1 here. For user "a", key 5 and article 42 the query ends
						// "?UserName=a&SessionKey=5&ArtId=42&Opt=1".
						query += "&" + "Opt=" + URLEncoder.encode(Short.toString((short)1), "UTF-8") ;
						new SaveArtTask().execute(query) ;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			break ;
		// Comments need a loaded author, and any limit_type above 0 blocks them.
		case R.id.view_art_show_comment:
			if((author == null) || (author.length() <= 0))
				AppConfig.PrintInfo(ViewArtActivity.this, "获取文章信息错误，请重新浏览") ;
			else
			{
				if(limit_type > 0)
					AppConfig.PrintInfo(ViewArtActivity.this, "限制评论") ;
				else
				{
					intent = new Intent("PaPaFetchComment") ;
					intent.putExtra("art_id", art_id) ;
					intent.putExtra("art_author",author) ;
					startActivity(intent) ; 
				}
			}
			break ;
		case R.id.tv_view_art_report:
			onClickSendReport() ;
			break ;
		}
	}
	
	
	/**
	 * Opens a POST with a form-encoded body and returns the response stream only on HTTP 200,
	 * otherwise null. Any exception after the connection opens disconnects it and is rethrown as
	 * an IOException.
	 */
	private InputStream openSendReportPost(String http_url) throws IOException
	{
		InputStream in = null ;
		URL url = new URL(http_url) ;
		URLConnection conn = url.openConnection() ;
		// Checked before the try block, so this exception reaches the caller without the
		// disconnect.
		if(!(conn instanceof HttpURLConnection) )
			throw new IOException("Not a Http Connection") ;
		try
		{
			HttpURLConnection http_conn = (HttpURLConnection)conn ;
			http_conn.setDoInput(true) ;
			http_conn.setDoOutput(true) ;
			http_conn.setRequestMethod("POST") ;
			http_conn.setUseCaches(false);
			http_conn.setRequestProperty("Charset", "UTF-8") ;
			
			http_conn.connect() ;
			 
			DataOutputStream output = new DataOutputStream(http_conn.getOutputStream()) ;
			// Each key and value is URL-encoded, so an '&' or '=' in the report text cannot split
			// fields. The body reads like "UserName=a&Content=...&SessionKey=5&ArtId=42".
			String all_content = URLEncoder.encode("UserName", "UTF-8") + "=" + URLEncoder.encode(user_name,"UTF-8") + "&" ;
			all_content += URLEncoder.encode("Content", "UTF-8") + "=" +URLEncoder.encode(report_content,"UTF-8") + "&" ;
			all_content += URLEncoder.encode("SessionKey", "UTF-8") + "=" + URLEncoder.encode(Long.toString(session_key),"UTF-8") + "&" ;
			all_content += URLEncoder.encode("ArtId", "UTF-8") + "=" + URLEncoder.encode(Integer.toString(art_id), "UTF-8") ;
			// After URL-encoding the body is plain ASCII, so the default charset of getBytes gives
			// the same bytes.
			output.write(all_content.getBytes()) ;
			output.flush() ;
			output.close() ;

			http_conn.getContentEncoding() ;
			if(HttpURLConnection.HTTP_OK == http_conn.getResponseCode())
				in = http_conn.getInputStream() ;
		}
		catch (Exception e)
		{
			((HttpURLConnection)conn).disconnect() ;
			throw new IOException("error connecting") ;
		}
		return in ;
	}
    
	/**
	 * Runs the save GET on a background thread, then parses the '0'-prefixed JSON reply on the UI
	 * thread.
	 */
	private class SaveArtTask extends AsyncTask<String, Void, String>
	{
		InputStream input_stream = null ;
		@Override
		protected String doInBackground(String... params) {
    		String result ;
    		try {
				input_stream = AppConfig.openHttpConnGet(params[0]) ;
				if(input_stream == null)
					result = null ;
				else
				{
					result = AppConfig.ReadInputStream(input_stream)  ;
					input_stream.close() ;
				}
			} catch (IOException e) {
				result = null ;
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if(progress_dialog!=null)
             	progress_dialog.dismiss() ;
			// A null, empty or non-'0'-leading reply is ignored silently.
			// "0{\"status\":0,\"result\":1,\"title\":\"t\"}" loses its first character and is
			// parsed as JSON.
			if((result != null) && (result.length() > 0) && (result.charAt(0)=='0'))
			{
				try {
					result = result.substring(1) ;
					JSONTokener parser=new JSONTokener(result) ;
					JSONObject root=(JSONObject)parser.nextValue() ;
					int value ;
					char status=(char)root.getInt("status") ;
					if(status==0)
					{
						value = root.getInt("result") ;
						// Result 1 records the id, adds one to the saved count and refreshes the
						// title. Result 3 only records the id, 2 shows a failure, and other values
						// do nothing. has_saved keeps its onCreate value, so a repeat tap sends
						// another request.
						switch(value)
						{
						case 1:
								AppConfig.PrintInfo(ViewArtActivity.this.getBaseContext(), "收藏成功!") ;
								AppConfig.AddToList(AppConfig.save_list, art_id, 100) ;
								saved++ ;
								tv_saved.setText("收藏"+saved) ;
								tv_title.setText(root.getString("title")) ;
							break ;
						case 2:
								AppConfig.PrintInfo(ViewArtActivity.this.getBaseContext(), "失败") ;
							break ;
						case 3:
								AppConfig.PrintInfo(ViewArtActivity.this.getBaseContext(), "您已收藏!") ;
								AppConfig.AddToList(AppConfig.save_list, art_id, 100) ;
							break ;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Fetches the article with the query built in onCreate and fills the screen from the
	 * '0'-prefixed JSON reply.
	 */
	private class ViewArtTask extends AsyncTask<String, Void, String>
	{
		InputStream input_stream = null ;
		@Override
		protected String doInBackground(String... params) {
    		String result ;
    		try {
				input_stream = AppConfig.openHttpConnGet(params[0]) ;
				if(input_stream == null)
					result = null ;
				else
				{
					result = AppConfig.ReadInputStream(input_stream)  ;
					input_stream.close() ;
				}
			} catch (IOException e) {
				result = null ;
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if(progress_dialog!=null)
             	progress_dialog.cancel() ;
			if((result != null) && (result.length() > 0) && (result.charAt(0)=='0'))
			{
				try {
					result = result.substring(1) ;
					JSONTokener parser=new JSONTokener(result) ;
					JSONObject root=(JSONObject)parser.nextValue() ;
					char status=(char)root.getInt("status") ;
					if(status==0)
					{
						// Only result 1 fills the screen; any other result leaves the layout as it
						// was.
						int result_value = (char)root.getInt("result") ;
						if(result_value==1)
						{
							// Recording the id makes the next opening of this article send
							// Viewed=1.
							AppConfig.AddToList(AppConfig.view_list, art_id, 100) ;
							author = root.getString("author") ;
							tv_author.setText("爬爬用户,"+author) ;
							viewed = root.getInt("viewed") ;
							tv_viewed.setText("浏览"+viewed) ;
							saved = root.getInt("saved") ;
							tv_saved.setText("收藏"+saved) ;
							tv_title.setText(root.getString("title")) ;
							limit_type = root.getInt("limit_type") ;
							limit_time = root.getLong("limit_time") ;
							// With limit_type 2 the content, images, times and comment count are
							// skipped and DownLoadImgsThread never starts, so the head and top
							// images keep their layout defaults.
							if(limit_type == 2)
							{
								tv_limit.setVisibility(View.VISIBLE) ;
								tv_limit.setText(AppConfig.LIMIT_VIEW_INS+" 解封日期:"+AppConfig.ConverUnixTime2Str(limit_time)) ;
							}
							else
							{
								if(limit_type == 1)
								{
									tv_limit.setVisibility(View.VISIBLE) ;
									tv_limit.setText(AppConfig.LIMIT_COMMENT_INS+ " 解封日期:"+AppConfig.ConverUnixTime2Str(limit_time)) ;
								}
								
								tv_content.setText(root.getString("content")) ;
								img_count = root.getInt("img_count") ;
								if(img_count > 0)
									ll_img_list.setVisibility(View.VISIBLE) ;
								post_time = root.getLong("post_time") ;
								tv_post_time.setText(AppConfig.ConverUnixTime2Str(post_time)) ;
								update_time = root.getLong("update_time") ;
								// If the stored stamp is 100 and the server sends 150, the images
								// reload from the network and 150 is stored. On the next opening
								// 150 < 150 is false, so the stored images are used.
								long saved_upt = AppConfig.GetArtStamp(art_id) ;
								if(saved_upt < update_time)
								{
									Log.i("view","view "+art_id+" time:"+saved_upt+"<"+update_time) ;
									reload_from_net = true ;
									AppConfig.SaveArtStamp(art_id,update_time) ;
								}
								else
									Log.i("view", "view "+art_id+"newest!") ;
								
								tv_last_upt.setText("最后编辑于:"+AppConfig.ConverUnixTime2Str(update_time)) ;
								
								// The shown total is fixed at 6, the number of image slots.
								tv_show_img.setText("图片展示 " + img_count + "/" + "6") ;
								tv_comment_count.setText(Integer.toString(root.getInt("comm_count"))) ;
								// Started last, after every field the thread reads has been set.
								DownLoadImgsThread download_image_thread = new DownLoadImgsThread() ;
					 			download_image_thread.start() ;
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Posts the report on a background thread and reports success only for a '0'-prefixed reply
	 * with status 0 and result 1.
	 */
	private class SendReportTask extends AsyncTask<String, Void, String>
    {
		InputStream input_stream = null ;
    	@Override
		protected String doInBackground(String... params) {
    		// Stays null when the POST throws or returns a non-200 status, which leads to the
    		// failure message.
    		String result = null ;
    		try {
				input_stream = openSendReportPost(params[0]) ;
				if(input_stream == null)
					result = null ;
				else
				{
					result = AppConfig.ReadInputStream(input_stream)  ;
					input_stream.close() ;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}
    	
    	@Override
        protected void onPostExecute(String result)
    	{
    		// Dismissed only if still showing, since the user may already have cancelled it.
    		if( (progress_dialog != null) && (progress_dialog.isShowing()) )
    			progress_dialog.dismiss() ;
    		// Only a '0'-prefixed response with status 0 can report success; anything else reports
    		// a failure.
    		if((result != null) && (result.length() > 0) && (result.charAt(0) == '0'))
    		{
    			try {
    				result = result.substring(1) ;
					JSONTokener parser=new JSONTokener(result) ;
					JSONObject root=(JSONObject)parser.nextValue() ;
					char status=(char)root.getInt("status") ;
					char send_result ;
					if(status==0)
					{
						send_result=(char)root.getInt("result") ;
						switch(send_result)
        				{
        				case 1:	
        						AppConfig.PrintInfo(ViewArtActivity.this.getBaseContext(), "发送成功") ;
        								break ;
        				default :
        						AppConfig.PrintInfo(ViewArtActivity.this.getBaseContext(), "发送失败") ;
        								break ;
        				}
					}
					else AppConfig.PrintInfo(ViewArtActivity.this.getBaseContext(), "发送失败") ;
					
				} catch (JSONException e) {
					e.printStackTrace();
					AppConfig.PrintInfo(ViewArtActivity.this.getBaseContext(), "发送失败") ;
				}
    			catch(SQLException ex){
    				ex.printStackTrace();
    			}
    		}
    		else AppConfig.PrintInfo(ViewArtActivity.this.getBaseContext(), "发送失败") ;
    	}
    }
	
	/**
	 * Background loader for the head image, the top background and the article images. It writes
	 * results into fields and hands them to the UI only through handler.post.
	 */
	private class DownLoadImgsThread extends Thread{
        InputStream input_stream ;
        String query = AppConfig.ImgServerURL ;
        Bitmap round_bmp= null ;
        Bitmap back_bmp= null ;
        Bitmap art_bmp= null ;
        String user = null ;
        int response = -1 ;
        HashMap<String, Object> empty_map=null ;
        public DownLoadImgsThread() {
        }

        @Override
        public void run() {
        	// Copies author once, so every URL and storage name in this run uses the same user.
        	user = author ;
            round_bmp = null ;
        	// The stored head image is used only when READ_IMG_FROM_NET is 0. Unlike the article
        	// images, it ignores reload_from_net.
        	if(AppConfig.READ_IMG_FROM_NET == 0)
        	{
	        	Bitmap curr_bmp = AppConfig.ReadHeadImg(user) ;
	        	if(curr_bmp!=null)
	        	{
	        		round_bmp = AppConfig.compressImage(curr_bmp,20) ;
	        		Log.i("local","local head img:"+user+" yes") ;
	        	}
        	}
        	if(round_bmp == null)
        	{
	            try{
	            	// The head URL is UserHeadURL, "/", the encoded user name and "_0". The
	            	// original bitmap is saved locally, and only the displayed copy is compressed.
	            	query = AppConfig.UserHeadURL + "/" ;
	            	query += URLEncoder.encode(user, "UTF-8") ;
	            	query += "_0" ;
				    URL url = new URL(query) ;
				    URLConnection conn = url.openConnection() ;
				    if(!(conn instanceof HttpURLConnection) )
						throw new IOException("Not a Http Connection") ;
				    HttpURLConnection http_conn = (HttpURLConnection)conn ;
				    http_conn.setAllowUserInteraction(false) ;
				    http_conn.setInstanceFollowRedirects(true) ;
				    http_conn.setRequestMethod("GET") ;
				    http_conn.connect() ;
				    response = http_conn.getResponseCode() ;
				    if (response == HttpURLConnection.HTTP_OK) {
				    	InputStream is = conn.getInputStream() ;
				        if (is != null) {
				        	Bitmap curr_bmp = BitmapFactory.decodeStream(is);
				        	if(curr_bmp!=null)
				        	{
				        		Log.i("download","download head:"+user+" yes") ;
				        		AppConfig.saveHeadImg(curr_bmp,user) ;
				        		round_bmp = AppConfig.compressImage(curr_bmp,20) ;
				        	}
				        }
				    }
				    http_conn.disconnect() ;
	            } catch (Exception e) {
	            	e.printStackTrace() ;
	        	}
        	}
        	// A failed head load posts nothing, leaving the current head image in place.
        	if(round_bmp != null)
        	{
        		handler.post(new Runnable() {
	        		@Override
	        		public void run() {
	        			iv_user_head.setImageBitmap(round_bmp) ;
	        		}
        		});
        	}
            
            if(img_count>0)
            {
            	// Image 0 also serves as the top background. For a post_time of 12345 its name is
            	// "_12345_0".
            	String art_img_name = "_"+post_time+"_0" ;
            	back_bmp = null ;
            	if(reload_from_net == false)
            	{
	            	Bitmap curr_bmp = AppConfig.ReadArtImg(user, art_img_name) ;
	            	if(curr_bmp!=null)
	            	{
	            		back_bmp = AppConfig.compressImage(curr_bmp,80) ;
	            		Log.i("load","load art:"+user+"/"+art_img_name+" yes") ;
	            	}
            	}
            	if(back_bmp == null)
            	{
            		try{
		            	query = AppConfig.ImgServerURL ;
		            	// No separator is added between ImgServerURL and the user name; the result
		            	// is ImgServerURL + encoded user + "/" + image name.
		            	query += URLEncoder.encode(user, "UTF-8") + "/" ;
		            	query += art_img_name ;
					    URL url = new URL(query) ;
					    URLConnection conn = url.openConnection() ;
					    if(!(conn instanceof HttpURLConnection) )
							throw new IOException("Not a Http Connection") ;
					    HttpURLConnection http_conn = (HttpURLConnection)conn ;
					    http_conn.setAllowUserInteraction(false) ;
					    http_conn.setInstanceFollowRedirects(true) ;
					    http_conn.setRequestMethod("GET") ;
					    http_conn.connect() ;
					    response = http_conn.getResponseCode() ;
					    if (response == HttpURLConnection.HTTP_OK) {
					    	InputStream is = conn.getInputStream() ;
					        if (is != null) {
					        	Bitmap curr_bmp = BitmapFactory.decodeStream(is);
					        	if(curr_bmp!=null)
					        	{
				        			Log.i("download","download art:"+user+"/"+art_img_name+" yes") ;
					        		back_bmp = AppConfig.compressImage(curr_bmp,80) ;
					        		// Unlike the head image, the compressed copy is what gets
					        		// saved.
					        		AppConfig.saveArtImg(back_bmp, user, art_img_name) ;
					        	}
					        }
					    }
					    http_conn.disconnect() ;
	            	} catch (Exception e) {
	            		e.printStackTrace() ;
	        		}
            	}
            	// With no loaded image and no DEFAULT_BAK, one of three consecutive drawables is
            	// picked by art_id % 3; art_id 7 gives art_list_bak_00 + 1.
            	if(back_bmp == null)
        		{
            		 if(AppConfig.DEFAULT_BAK == null)
         				back_bmp = BitmapFactory.decodeResource(ViewArtActivity.this.getResources(),  R.drawable.art_list_bak_00+art_id%3);
         			else
         				back_bmp = AppConfig.DEFAULT_BAK ;
        		}
            	if(back_bmp != null)
            	{
            		handler.post(new Runnable() {
                		@Override
    	        		public void run() {
    	        		 	iv_top_back.setImageBitmap(back_bmp) ;
    	        		}
    				});
            	}
            	// Loads each image by index, including image 0 again, from storage unless
            	// reload_from_net is set, and otherwise from the server. An image that still fails
            	// is skipped, not given a slot.
            	for(int i=0;i<img_count;i++)
        		{
	            	art_img_name = "_"+post_time+"_"+i ;
	            	art_bmp = null ;
	            	if(reload_from_net == false)
	            	{
						Bitmap curr_bmp = AppConfig.ReadArtImg(user, art_img_name) ;
						if(curr_bmp!=null)
						{
							art_bmp = AppConfig.compressImage(curr_bmp,80) ;
		            		Log.i("load","load art:"+user+"/"+art_img_name+" yes") ;
		            	}
	            	}
	            	if(art_bmp == null)
	            	{
		            	try{
			            	query = AppConfig.ImgServerURL ;
			            	query += URLEncoder.encode(user, "UTF-8") + "/" ;
			            	query += art_img_name ;
						    URL url = new URL(query) ;
						    URLConnection conn = url.openConnection() ;
						    if(!(conn instanceof HttpURLConnection) )
								throw new IOException("Not a Http Connection") ;
						    HttpURLConnection http_conn = (HttpURLConnection)conn ;
						    http_conn.setAllowUserInteraction(false) ;
						    http_conn.setInstanceFollowRedirects(true) ;
						    http_conn.setRequestMethod("GET") ;
						    http_conn.connect() ;
						    response = http_conn.getResponseCode() ;
						    if (response == HttpURLConnection.HTTP_OK) {
						    	InputStream is = conn.getInputStream() ;
						        if (is != null) {
						        	Bitmap curr_bmp = BitmapFactory.decodeStream(is);
						        	if(curr_bmp!=null)
						        	{
					        			Log.i("download","download art:"+user+"/"+art_img_name+" yes") ;
					        			art_bmp = AppConfig.compressImage(curr_bmp,80) ;
					        			AppConfig.saveArtImg(art_bmp, user, art_img_name) ;
						        	}
						        }
						    }
						    http_conn.disconnect() ;
		            	} catch (Exception e) {
		            		e.printStackTrace() ;
		        		}
 	           	}
	            	
	        		if(art_bmp != null)
                	{
	                	// bmp_index advances only on success, so filled slots stay contiguous from
	                	// 0.
	                	bmp_list[bmp_index] = art_bmp ;
	            		Log.i("load art", "load art view"+bmp_index) ;
	            		bmp_index++ ;
                	}
        		}
        		
        		// One post after the loop reveals the first bmp_index image views together.
        		handler.post(new Runnable() {
            		@Override
	        		public void run() {
            			for(int i=0;i<bmp_index;i++)
            			{
            				iv_img_list[i].setVisibility(View.VISIBLE) ;
            				iv_img_list[i].setImageBitmap(bmp_list[i]) ;
            			}
            		}
				});
            }
            else
            {
            	// With no images the top uses the same default background choice as the fallback
            	// above.
            	if(AppConfig.DEFAULT_BAK == null)
    				back_bmp = BitmapFactory.decodeResource(ViewArtActivity.this.getResources(),  R.drawable.art_list_bak_00+art_id%3);
    			else
    				back_bmp = AppConfig.DEFAULT_BAK ;
            	handler.post(new Runnable() {
            		@Override
	        		public void run() {
	        			iv_top_back.setImageBitmap(back_bmp) ;
	        		}
				});
            }
        }
    }
}
