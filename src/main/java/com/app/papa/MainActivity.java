/*
 * Main screen of the app, which hosts one NewFragment whose listing mode the header tabs switch
 * through ChangeMethod, and which gates posting and the user space behind the "user" entry in the
 * "papa" shared preferences. onCreate starts the Baidu location client, fills the viewed, saved
 * and stamp collections in AppConfig from preferences, and marks the new tab active. As fixes
 * arrive, MyLocationListener writes the coordinates and a main/second area pair into AppConfig.
 * onDestroy reverses the setup: it clears the fetch flag, stops location, writes the collections
 * back, then logs out through a background POST carrying the stored user name and session key.
 */
package com.app.papa;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.umeng.analytics.MobclickAgent;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends Activity {

	
	private TextView tv_main_rec;
	private TextView tv_main_new;
	private TextView tv_main_area;
	private TextView	 tv_main_upt;
	
	private FrameLayout	rl_main_bottom;
	
	/**
	 * Holds one of the FRAG_ codes below. It is 0 until onCreate sets FRAG_NEW, and it is public
	 * static so code outside this activity can read or reset it.
	 */
	public static char current_frag = 0;
	/**
	 * These codes double as the mode numbers passed to NewFragment.ChangeMethod after a cast to
	 * short, so their values must match what that method expects.
	 */
	private static final char FRAG_NEW = 1;
	private static final char FRAG_REC = 2;
	private static final char FRAG_AREA= 3;
	private static final char FRAG_UPT = 4;
	
	/**
	 * Static so other classes can reach the single feed fragment; onCreate replaces it on every
	 * creation, and after recreation it holds the restored instance.
	 */
	public static NewFragment new_frag = null;
	
	private SharedPreferences shared_data;
	private SharedPreferences.Editor editor;
	/**
	 * user_name and session_key are filled by logout and read by openLogoutPost on the worker
	 * thread, so logout must set them before the task starts.
	 */
	private String user_name = null;
	private long session_key = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// 允许在 主线程中 访问 网络
		final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
        .permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		forceShowActionBarOverflowMenu();
		
		shared_data = getSharedPreferences("papa", MODE_PRIVATE);
		editor = shared_data.edit();
		
		TelephonyManager telephony_manager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		AppConfig.MY_IMEI = telephony_manager.getDeviceId();
		
		// 读取 本地缓存 设置
		AppConfig.READ_IMG_FROM_NET = shared_data.getInt("no_local_cache", 0);
		
		// 初始化 基本信息
		AppConfig.InitLocationInfo();
		
		// The listener is registered before start() so the first fix is delivered to
		// MyLocationListener.
		mLocationClient = new LocationClient(getApplicationContext());	// 创建LocationClient
		mLocationClient.registerLocationListener(myListener);	// 注册监听函数

		try {
			LocationClientOption option = new LocationClientOption();
			
			option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);	// 低功耗定位模式
			
			option.setCoorType("bd09ll");	// 返回百度经纬度坐标
			
			option.setScanSpan(100);	// 设置发起定位请求的间隔时间为100ms
			
			option.setIsNeedAddress(true);	// 需要地址信息
			
			option.setNeedDeviceDirect(false);	// 不需要设备方向
			
			mLocationClient.setLocOption(option);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// requestLocation is only asked for once the client reports itself started.
		mLocationClient.start();		//调用此方法开始定位
		
		if (mLocationClient != null && mLocationClient.isStarted()){
			mLocationClient.requestLocation();
		}
		
		new_frag = new NewFragment();
		
		tv_main_rec = (TextView)findViewById(R.id.tv_main_head_rec);
		tv_main_new = (TextView)findViewById(R.id.tv_main_head_new);
		tv_main_area= (TextView)findViewById(R.id.tv_main_head_same_area);
		tv_main_upt = (TextView)findViewById(R.id.tv_main_head_upt);
		
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		
		// A recreated screen gets its restored feed back instead of stacking a second one on it.
		if( savedInstanceState == null ) transaction.add(R.id.main_frag_container, new_frag);
		else new_frag = (NewFragment) getFragmentManager().findFragmentById(R.id.main_frag_container);
		transaction.commit();
		
		// The tab state and header colours are reset to the new tab each time onCreate runs,
		// including after recreation.
		current_frag = FRAG_NEW;
		tv_main_new.setTextColor(getResources().getColor(R.color.bg_main_head_font_pressed));
		tv_main_rec.setTextColor(getResources().getColor(R.color.bg_main_head_font_body));
		tv_main_area.setTextColor(getResources().getColor(R.color.bg_main_head_font_body));
		tv_main_upt.setTextColor(getResources().getColor(R.color.bg_main_head_font_body));
		
		//----------------- 初始化 -----------------
		// 读取 默认 头像
		AppConfig.DEFAULT_FACE = BitmapFactory.decodeResource(getResources(), R.drawable.default_face);
		// The round face is derived from DEFAULT_FACE, so the decode above must come first.
		AppConfig.DEFAULT_ROUND_FACE = AppConfig.toRoundHeadBitmap(AppConfig.DEFAULT_FACE);
		
		// Fresh empty collections are created before Str2List and Str2StampMap fill them; a key
		// never saved reaches them as null.
		AppConfig.view_list = new ArrayList<Integer>();		// 已浏览的文章
		AppConfig.save_list = new ArrayList<Integer>();		// 已收藏的文章
		AppConfig.art_stamp_map = new HashMap<String, String>();	// 文章时间戳
		
		// 初始化 个性化数据
		String viewd_str = shared_data.getString("viewed_art", null);
		String saved_str = shared_data.getString("saved_art",  null);
		String art_stamp = shared_data.getString("art_stamp", null);
		
		AppConfig.Str2List( AppConfig.view_list, viewd_str );
		AppConfig.Str2List( AppConfig.save_list, saved_str );
		AppConfig.Str2StampMap(art_stamp);
		
		// 清除 新信息 标志
		AppConfig.HAS_NEW_INFO_DETAIL = 0x00;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// 线程 关闭
		AppConfig.FETCH_THREAD_RUN = false;
		
		// 定位 关闭
		mLocationClient.unRegisterLocationListener(myListener);
		mLocationClient.stop();
		
		editor.putInt("thread_run", 0);
		editor.commit();
		
		// The lists are serialised here, before they are nulled at the end of this method.
		String viewed_str = AppConfig.List2Str(AppConfig.view_list);
		editor.putString("viewed_art", viewed_str);
		
		String saved_str = AppConfig.List2Str(AppConfig.save_list);
		editor.putString("saved_art", saved_str);
		
		editor.commit();
		
		String art_stamp = AppConfig.StampMap2Str();
		// The stamp entry is only overwritten when StampMap2Str returns a value, so a null keeps
		// the previously saved string.
		if( art_stamp != null ) {
			editor.putString("art_stamp", art_stamp);
			editor.commit();
		}
		
		// logout reads "user" from preferences, so it must run before the entry is cleared on the
		// next line; swapping them would make logout return early and send no request.
		logout();
		editor.putString("user", null);
		editor.commit();
		
		if( AppConfig.db != null ) AppConfig.db.close();
		
		AppConfig.view_list = null;
		AppConfig.save_list = null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		
		// Back is routed to the double-press check in exit(), and false is returned instead of
		// calling the superclass, so the first press does not close the screen.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			exit();
			ret = false;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}
	
	/**
	 * Each tab case paints its own label with the pressed colour and the other three with the body
	 * colour, then switches the fragment's mode only when the tab differs from current_frag.
	 */
	public void onClickHead(View v) {
		switch(v.getId()) {
		case R.id.tv_main_head_new:
			tv_main_new.setTextColor(getResources().getColor(R.color.bg_main_head_font_pressed));
			tv_main_rec.setTextColor(getResources().getColor(R.color.bg_main_head_font_body));
			tv_main_area.setTextColor(getResources().getColor(R.color.bg_main_head_font_body));
			tv_main_upt.setTextColor(getResources().getColor(R.color.bg_main_head_font_body));
			
			// The check skips the call when the active tab is tapped again.
			if( current_frag != FRAG_NEW ) {
				new_frag.ChangeMethod((short) FRAG_NEW);
				current_frag = FRAG_NEW;
			}
			break;
		case R.id.tv_main_head_rec:
			tv_main_new.setTextColor(getResources().getColor(R.color.bg_main_head_font_body));
			tv_main_rec.setTextColor(getResources().getColor(R.color.bg_main_head_font_pressed));
			tv_main_area.setTextColor(getResources().getColor(R.color.bg_main_head_font_body));
			tv_main_upt.setTextColor(getResources().getColor(R.color.bg_main_head_font_body));
			
			if( current_frag != FRAG_REC ) {
				new_frag.ChangeMethod((short) FRAG_REC);
				current_frag = FRAG_REC;
			}
			break;
		case R.id.tv_main_head_upt:
			tv_main_new.setTextColor(getResources().getColor(R.color.bg_main_head_font_body));
			tv_main_rec.setTextColor(getResources().getColor(R.color.bg_main_head_font_body));
			tv_main_area.setTextColor(getResources().getColor(R.color.bg_main_head_font_body));
			tv_main_upt.setTextColor(getResources().getColor(R.color.bg_main_head_font_pressed));
			
			if( current_frag != FRAG_UPT ) {
				new_frag.ChangeMethod((short) FRAG_UPT);
				current_frag = FRAG_UPT;
			}
			break;
		case R.id.tv_main_head_same_area:
			// When no user is stored, the area tab shows a notice and leaves both the colours and
			// the mode unchanged.
			if( shared_data.getString("user", null) == null ) {
				AppConfig.PrintInfo(this, "您未登陆！");
				break;
			}
			
			tv_main_new.setTextColor(getResources().getColor(R.color.bg_main_head_font_body));
			tv_main_rec.setTextColor(getResources().getColor(R.color.bg_main_head_font_body));
			tv_main_area.setTextColor(getResources().getColor(R.color.bg_main_head_font_pressed));
			tv_main_upt.setTextColor(getResources().getColor(R.color.bg_main_head_font_body));
			
			// Set first: ChangeMethod clears it again when no address is known yet.
			if( current_frag != FRAG_AREA ) {
				current_frag = FRAG_AREA;
				new_frag.ChangeMethod((short) FRAG_AREA);
			}
			break;
		// Not logged in sends the user to the login screen; otherwise the post screen opens. Both
		// use the same slide animation.
		case R.id.tv_main_head_post:
			// 检查 是否已 登陆
			if( shared_data.getString("user", null) == null ) {
				AppConfig.PrintInfo(this, "请先登陆");
				
				Intent intent = new Intent("PaPalogin");
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			else {						
				Intent intent = new Intent("PaPaPostArt");
				startActivity( intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			break;
		}
	}

	// ------------------------------------------------------------------------------------------
	
	public void onClickBottom(View v) {
		switch(v.getId()) {
		case R.id.btn_main_bottom_post:
			// The bottom post button only shows a notice when logged out, unlike the header post
			// action, which opens the login screen.
			if (shared_data.getString("user", null) == null) {
				AppConfig.PrintInfo(this, "登陆用户才能发布文章");
				return ;
			}
			
			Intent intent = new Intent("PaPaPostArt");
			startActivity( intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			
			break;
		case R.id.ll_main_bottom_user:
			// 检查 是否已 登陆
			if( shared_data.getString("user", null) == null ) {
				AppConfig.PrintInfo(this, "请先登陆");
				
				Intent intent1 = new Intent("PaPalogin");
				startActivity(intent1);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			else {						
				Intent intent1 = new Intent("PaPaSpace");
				startActivity(intent1);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			
			break;
		}
	}
	
	// ------------------------------------------------------------------------------------------
	
	private static long exit_time = 0;
	/**
	 * Two back presses within 2000 ms close the screen. For example, with exit_time 0, a press at
	 * 10000 prompts and stores 10000; a press at 11500 (1500 ms later) finishes; a press at 12500
	 * instead would prompt again.
	 */
	private void exit(){
		if(System.currentTimeMillis() - exit_time > 2000) {
			AppConfig.PrintInfo(this, "再按一次退出程序"); 
			exit_time = System.currentTimeMillis(); 
		} 
		else {
			finish();
		}
	}
	
	/**
	 * Sets the private sHasPermanentMenuKey field of ViewConfiguration to false by reflection, so
	 * the action bar shows its overflow menu even on devices with a menu key. Any reflection
	 * failure is printed and ignored.
	 */
	private void forceShowActionBarOverflowMenu() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Rebuilds the options menu each time the screen returns to the front.
		invalidateOptionsMenu();	// 刷新 Menu
		
		// Paired with MobclickAgent.onPause in onPause so the analytics library sees each visible
		// period.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	// --------------- MENU -------------------
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuChoice(item);
	}
	
	/**
	 * Returns true for every item, including unknown ids, so the menu event is always reported as
	 * handled.
	 */
	private boolean MenuChoice(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.main_about:
			Intent intent = new Intent("PaPaAbout");
			startActivity(intent);
			break;
		}
		
		return true;
	}
	
	// ----------------- 登出 --------------------
	
	private void logout() {
		// The request only goes out when a non-empty user is stored and the session key is
		// positive. For example, a stored key of 0 shows a notice and sends nothing.
		user_name = shared_data.getString("user", null);
		
		if( user_name != null && user_name.length() > 0 ) {
			session_key = shared_data.getLong("session_key", 0);
			if( session_key <= 0 ) {
				AppConfig.PrintInfo(this, "您的登录校验码错误，建议重新登录后注销");
			 	return ;
			}
		}
		else {
			return ;
		}
		
		String papa_url = AppConfig.ServerURL + "papa_logout";
		
		new LogoutTask().execute(papa_url);
	}
	
	private class LogoutTask extends AsyncTask<String, Void, String> {
		/**
		 * Kept as a field, but only used inside doInBackground, where it is closed in the finally
		 * block.
		 */
		InputStream input_stream = null;
		
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			
			try {
				// openLogoutPost returns null for any non-200 reply, and that null passes through
				// as the result.
				input_stream = openLogoutPost(params[0]);
				if( input_stream == null ) {
					result = null;
				} else {
					try {
						result = AppConfig.ReadInputStream(input_stream);
					} finally {
						input_stream.close();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// A reply counts only when its first character is '0' (0x30), followed by JSON. For
			// example, "0{"status":0,"result":1}" gives status 0 and result 1, which shows the
			// success notice; any other first character is ignored silently.
			if( result != null && result.length() > 0 ) {
				if( result.charAt(0) == 0x30 ) {
					try {
						// 去除 头部 的 0x30
						String json_str = result.substring(1);
						
						JSONTokener parser = new JSONTokener(json_str);
						JSONObject root = (JSONObject) parser.nextValue();
						
						// The int status is narrowed to char, so only an exact 0 passes the check
						// below.
						char status = (char) root.getInt("status");
						if( status == 0 ) {
							int ret = root.getInt("result");
							
							if( ret == 0x01 ) {
								AppConfig.PrintInfo(getBaseContext(), "您已成功注销");
							}
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Posts a form body such as "UserName=abc&SessionKey=42" for user "abc" and key 42, and
	 * returns the response stream only for HTTP 200. Any exception after the connection check is
	 * rethrown as a plain IOException without its cause.
	 */
	private InputStream openLogoutPost(String http_url) throws IOException {
		InputStream in = null;
        
        int response = -1;
        URL url = new URL(http_url);

        URLConnection conn = url.openConnection();

        if (!(conn instanceof HttpURLConnection))
            throw new IOException("Not a Http Connection");
        

        try
        {
            HttpURLConnection http_conn = (HttpURLConnection) conn;
            
            http_conn.setDoInput(true);
            http_conn.setDoOutput(true);
            http_conn.setRequestMethod("POST");
            http_conn.setUseCaches (false);
            http_conn.setRequestProperty("Charset","UTF-8"); 

            http_conn.connect();
            
            // 发送 post 请求参数
            DataOutputStream	output = new DataOutputStream( http_conn.getOutputStream());
            
            String all_content = URLEncoder.encode("UserName", "UTF-8") + "=" + URLEncoder.encode(user_name, "UTF-8")
			     				 + "&" + URLEncoder.encode("SessionKey", "UTF-8") + "=" + URLEncoder.encode(Long.toString(session_key), "UTF-8");
            
            // After URL encoding the body is plain ASCII, so the platform default charset used by
            // getBytes yields the same bytes as UTF-8.
            output.write(all_content.getBytes());
            output.flush();
            output.close();
            
            response = http_conn.getResponseCode();
            
            if (response == HttpURLConnection.HTTP_OK)
                in = http_conn.getInputStream();
            
        } catch (Exception ex)
        {
        	throw new IOException("error connecting");
        }
                
        return in;
	}
	
	// ------------------ 获得 当前 位置 ------------------
	// 百度 地图
	public class MyLocationListener implements BDLocationListener {
		
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Latitude and longitude are updated on every non-null fix, before any area check.
			if (location != null) {
				AppConfig.MY_POS_LAT = location.getLatitude();
				AppConfig.MY_POS_LNG = location.getLongitude();
				
				String city = location.getCity();
				String dist = location.getDistrict();
				String prov = location.getProvince();
				
				// The method stops when the province or the city is missing, since every rule below
				// needs both. Latitude and longitude have already been stored above either way.
				if( city == null || prov == null ) return;
				
				// In the first listed province, its two listed cities use the city as the main
				// area and the district as the second area; its other cities use the province and
				// the city. The municipalities and special regions in the next branch use city and
				// district, and every other province uses province and city.
				if( prov.compareTo("广东省") == 0 )
				{
					if( city.compareTo("深圳市") == 0 || city.compareTo("广州市") == 0 ) {
						AppConfig.MAIN_AREA_NAME = AppConfig.CONVERSE_MAIN_AREA(city);
						AppConfig.SECOND_AREA_NAME = dist;
					}
					else {
						AppConfig.MAIN_AREA_NAME = AppConfig.CONVERSE_MAIN_AREA(prov);
						AppConfig.SECOND_AREA_NAME = city;
					}
				}
				else if( prov.compareTo("北京市") == 0 || prov.compareTo("上海市") == 0 || prov.compareTo("天津市") == 0 ||
						 prov.compareTo("重庆市" ) == 0 || prov.compareTo("香港特别行政区" ) == 0 || prov.compareTo("澳门特别行政区" ) == 0 )
				{
					AppConfig.MAIN_AREA_NAME = AppConfig.CONVERSE_MAIN_AREA(city);
					AppConfig.SECOND_AREA_NAME = dist;
				}
				else {
					AppConfig.MAIN_AREA_NAME = AppConfig.CONVERSE_MAIN_AREA(prov);
					AppConfig.SECOND_AREA_NAME = city;
				}
			}
		}
	}
	
	/**
	 * Declared last but initialised with the instance, before onCreate runs, so both fields exist
	 * when the client is created and the listener is registered.
	 */
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();
}
