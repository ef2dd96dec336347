/*
 * Signs a user in against the server and, on success, prepares the per-user session before moving
 * to the main space screen. onCreate restores a saved name and, while its chosen lifetime lasts, a
 * saved password. onClick validates the fields, reads the save duration and starts HttpStringTask,
 * whose background step posts the credentials through openHttpConnPost. onPostExecute decodes the
 * reply and, on acceptance, writes preferences, opens the user's database into AppConfig.db,
 * starts NewInfoService and closes this screen. UserName, Password and saved_seconds are fields
 * that onClick sets and the task reads later, so they must be filled before the task runs.
 */
package com.app.papa;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginActivity extends Activity {
	EditText login_user,login_pass;
	RadioGroup login_saved_pass;
	TextView login_saved_pass_title;
	Button login_submit;
	String UserName = null,Password = null;
	/**
	 * Password lifetime in seconds chosen in onClick; 0 means the password is not kept.
	 */
	int saved_seconds = 0;
	/**
	 * Set to 1 in onCreate when a still-valid password was restored; it hides the duration choice
	 * and decides in onPostExecute whether validate_lasts is rewritten.
	 */
	char saved_before = 0;
	
	//要登陆界面做什么
	private int from;
	
	//用戶存儲數據
	private SharedPreferences shared_data;
	private SharedPreferences.Editor editor;
	
	//加载中的对话框
	private ProgressDialog progress_dialog;
	
	//重要的信息
	String MainArea = null;
	String SecondArea = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.login);
	    login_user = (EditText)findViewById(R.id.login_user);
	    login_pass = (EditText)findViewById(R.id.login_pass);
	    login_saved_pass_title = (TextView)findViewById(R.id.login_saved_passwd_title);
	    login_saved_pass = (RadioGroup)findViewById(R.id.login_saved_passwd);
	    login_submit = (Button)findViewById(R.id.login_submit);
	    //用戶存儲數據
	    shared_data = getSharedPreferences("papa", MODE_PRIVATE);
		editor = shared_data.edit();
		if( shared_data.getString("saved_name", null) != null ){
			login_user.setText(shared_data.getString("saved_name", null));
		}
		//保存的密码只在用户选择的时长内有效
		if( shared_data.getString("saved_pass", null) != null ){
			// validate_time is the last login's epoch second and validate_lasts the chosen
			// lifetime; a login at second 1000 with 3600 keeps the password until second 4600,
			// after which it is deleted here.
			if( System.currentTimeMillis()/1000 < shared_data.getLong("validate_time", 0) + shared_data.getInt("validate_lasts", 0) ){
				saved_before = 1;
				login_pass.setText(shared_data.getString("saved_pass", null));
			} else editor.remove("saved_pass").commit();
		}
		// A restored password keeps its earlier lifetime, so the lifetime controls are hidden.
		if( saved_before == 1 ){
			login_saved_pass_title.setVisibility(View.GONE);
			login_saved_pass.setVisibility(View.GONE);
		}
		
		//这个界面调用做什么呢
		from = getIntent().getIntExtra("from", 0);
		
		//设置ActionBar
		ActionBar actionBar = getActionBar();
		if( actionBar != null ){
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		//友盟
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		//友盟
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.only_return, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuChoice(item);
	}
	
	private boolean MenuChoice(MenuItem item){
        switch(item.getItemId()){
        case android.R.id.home:
        	this.finish();
        	break;
        case R.id.only_return_return:
        	this.finish();
        	break;
        default:
        	break;
        }
        return true;
    }
	
	public void onClick(View view){
		UserName = login_user.getText().toString();
		Password = login_pass.getText().toString();
		// Allows 1 to 10 characters for the name and 1 to 12 for the password before any request
		// is made.
		if( UserName.length() <= 0 ){
			AppConfig.PrintInfo(this, "请输入您的用户名");
		} else if( UserName.length() > 10 ){
			AppConfig.PrintInfo(this, "用户名最长为 10");
		} else if( Password.length() <= 0 ){
			AppConfig.PrintInfo(this, "请输入您的密码");
		} else if( Password.length() > 12 ){
			AppConfig.PrintInfo(this, "密码最长为 12");
		} else {
			//得到用戶保存的密码存活时间
			switch(login_saved_pass.getCheckedRadioButtonId()){
			case R.id.login_save_none:
				saved_seconds = 0;
				break;
			case R.id.login_save_1h:
				saved_seconds = 3600;
				break;
			case R.id.login_save_1d:
				saved_seconds = 86400;
				break;
			case R.id.login_save_1w:
				saved_seconds = 604800;
				break;
			}
			//对话框
			progress_dialog = new ProgressDialog(LoginActivity.this);
			progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress_dialog.setMessage("正在登陆...");
			progress_dialog.setIcon(R.drawable.ic_launcher);
			progress_dialog.setIndeterminate(false);
			// The dialog can be cancelled by the user without stopping the task; onPostExecute
			// dismisses it either way.
			progress_dialog.setCancelable(true);
			progress_dialog.show();
			
			// The task receives only the endpoint URL; the request body is built later from the
			// fields set above.
			String query = AppConfig.ServerURL+"papa_login";
			new HttpStringTask().execute(query);
		}
	}
	
	//注册
	public void onClickReg(View v){
		// REORDER_TO_FRONT brings an existing registration screen forward instead of stacking a
		// new one, and this screen finishes either way.
		final Intent intent = new Intent("PaPaReg");
    	intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    	startActivity(intent);
    	finish();
	}
	
	/**
	 * Returns the response stream only for HTTP 200 and null for any other status; any failure
	 * after the connection is opened is rethrown as an IOException with a fixed message.
	 */
	private InputStream openHttpConnPost(String http_url) throws IOException {
	    InputStream in = null;
	    int response = -1;
	    URL url = new URL(http_url);
	    URLConnection conn = url.openConnection();
	    
	    if (!(conn instanceof HttpURLConnection)) {
	    	throw new IOException("Not a Http Connection");
	    }
	    try {
	    	//开始配置上传
	        HttpURLConnection http_conn = (HttpURLConnection) conn;
	        http_conn.setDoInput(true);
	        http_conn.setDoOutput(true);
	        http_conn.setRequestMethod("POST");
	        http_conn.setUseCaches(false);
	        http_conn.setRequestProperty("Charset", "UTF-8" );
	        http_conn.connect();  
	        
	        //开始上传
	        DataOutputStream output = new DataOutputStream( http_conn.getOutputStream() );
	        //必须上传的姓名密码
	        String all_content = URLEncoder.encode("UserName", "UTF-8") + "=" + URLEncoder.encode(UserName, "UTF-8");
	        all_content += "&" + URLEncoder.encode("Password", "UTF-8") + "=" + URLEncoder.encode(Password, "UTF-8");
	        // IMEI is sent only when it is known and non-empty.
	        if( AppConfig.MY_IMEI != null && AppConfig.MY_IMEI.length() > 0 ){
	        	all_content += "&" + URLEncoder.encode("IMEI", "UTF-8") + "=" + URLEncoder.encode(AppConfig.MY_IMEI, "UTF-8");
	    	}
	        //附带所在区域与坐标
	        if( AppConfig.MAIN_AREA_NAME != null && AppConfig.MAIN_AREA_NAME.length() > 0
	        	    && AppConfig.SECOND_AREA_NAME != null && AppConfig.SECOND_AREA_NAME.length() > 0 
	        	    && AppConfig.MY_POS_LAT != 0 && AppConfig.MY_POS_LNG != 0 ){
	        	// Area and position go together: all four values are sent only if both area names
	        	// are non-empty and neither coordinate is exactly 0.
	        	all_content += "&MainArea=" + URLEncoder.encode(AppConfig.MAIN_AREA_NAME, "UTF-8");
	        	all_content += "&SecondArea=" + URLEncoder.encode(AppConfig.SECOND_AREA_NAME, "UTF-8");
	        	all_content += "&Lat=" + URLEncoder.encode( Double.toString(AppConfig.MY_POS_LAT) , "UTF-8");
	        	all_content += "&Lng=" + URLEncoder.encode( Double.toString(AppConfig.MY_POS_LNG) , "UTF-8");
	        }
	        // After URL-encoding the body is plain ASCII, so the platform default charset used by
	        // getBytes does not change the bytes.
	        output.write(all_content.getBytes());
	        output.flush();
	        output.close();
	        
	        http_conn.getContentEncoding();
	        // getResponseCode completes the request and waits for the status line.
	        response = http_conn.getResponseCode();
	        if (response == HttpURLConnection.HTTP_OK) {
	            in = http_conn.getInputStream();
	        }
	        
	    } catch (Exception ex) {
	        throw new IOException("error connecting");
	    }
	    
	    return in;

	}
	
	private class HttpStringTask extends AsyncTask<String, Void, String> {
		InputStream input_stream = null;
		 
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {                
	            // params[0] is the URL from onClick; the body uses the UserName and Password
	            // fields set there.
	            input_stream = openHttpConnPost(params[0]);
	             
	            // A non-200 reply yields null, which onPostExecute reports as a failed login.
	            if (input_stream == null ) {
	                return result;
	            }
	            try {
	            	result = AppConfig.ReadInputStream(input_stream);
	            } finally {
	            	// The stream is closed even if reading it throws.
	            	input_stream.close();
	            }
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }
			return result;
		}
		
		/**
		 * Runs on the UI thread, so it can update views, write preferences and start activities.
		 */
		@Override
		protected void onPostExecute(String result) {
			//取消对话框
			if( progress_dialog != null ){
				progress_dialog.dismiss();
			}
			//解析得到的讯息
			if( result == null || result.length() <= 0 ){
				AppConfig.PrintInfo(getBaseContext(), "登录失败");
				return;
			}
			// The reply starts with a one-character code; only '0' means the rest is a JSON object
			// to parse, e.g. 0{"status":0,"result":1,...}.
			if( result.charAt(0) != '0' ){
				AppConfig.PrintInfo(getBaseContext(), "sorry~~验证失败");
			} else {
				try {
					String str = result.substring(1);
					JSONTokener parser = new JSONTokener(str);   
					JSONObject root = (JSONObject)parser.nextValue();
					//认证结果
					final char status = (char)root.getInt("status");
					if( status == 0 ){
						// result picks the outcome: 1 signs in, 2 to 7 report refusals such as an
						// unknown user (3), a wrong password (4) or a ban (6), and any other code
						// clears both fields.
						switch( root.getInt("result") ){
						case 2:
							AppConfig.PrintInfo(getBaseContext(), "登录失败");
							login_pass.setText("");
							break;
						case 3:
							AppConfig.PrintInfo(getBaseContext(), "没有这个用户");
							break;
						case 4:
							AppConfig.PrintInfo(getBaseContext(), "您的密码错误");
							login_pass.setText("");
							break;
						case 1:
							//添加SD卡下文件存储路径
							File sdcard_dir = Environment.getExternalStorageDirectory();
							String dir_path = sdcard_dir.getPath();
							dir_path += "/papa";
							dir_path += "/"+UserName;
							File f_dir = new File(dir_path);
							if( !f_dir.exists() ){
								f_dir.mkdirs();
							}
							
							//结果保存到preferences里面
							editor.putString("user", UserName);
							editor.putLong("validate_time", System.currentTimeMillis()/1000);
							editor.putLong("session_key", root.getLong("session_key"));
							editor.putString("saved_name", UserName);
							// The password is kept if it was restored at start or a lifetime was
							// just chosen; otherwise any stored copy is removed.
							if( saved_before == 1 || saved_seconds > 0 ){
								editor.putString("saved_pass", Password);
							} else editor.remove("saved_pass");
							// validate_lasts changes only when no password was restored, yet
							// validate_time was just reset to now, so a restored password's
							// lifetime restarts from this login: with 3600 chosen earlier, it now
							// lasts until now plus 3600.
							if( saved_before == 0 ){
								editor.putInt("validate_lasts", saved_seconds);
							}
							editor.commit();
							AppConfig.PrintInfo(getBaseContext(), "欢迎您,"+UserName);
							
							//全局变量中的数据库连接
							String db_name = "_"+UserName+"_papa.db";
							DBHelper db_helper = new DBHelper( getBaseContext(), db_name, null, 1 );
							AppConfig.db = db_helper.getWritableDatabase();
							if( AppConfig.db == null ) {
								AppConfig.PrintInfo(getBaseContext(), "SQL打开故障，将无法保存您的聊天记录");
							}
							
							//重要信息
							AppConfig.HAS_NEW_INFO_DETAIL = (char)root.getInt("new_info");
							
							//开启新讯息服务
							final Intent start_service = new Intent(getBaseContext(),NewInfoService.class);
							start_service.putExtra("user_name", UserName);
							start_service.putExtra("session_key",root.getLong("session_key"));
						    startService(start_service);
							
							Intent intent = new Intent("PaPaSpace");
							// CLEAR_TOP removes any screens above an existing space screen, and
							// finishing this one keeps the login screen off the back stack.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

							startActivity(intent);

							overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
							LoginActivity.this.finish();
							break;
						case 5:
							AppConfig.PrintInfo(getBaseContext(), "服务器繁忙");
							login_pass.setText("");
							break;
						case 6:
							// ban_time is passed to AppConfig.ConverUnixTime2Str for display in a
							// long toast.
							long ban_time = root.getLong("ban_time");
							Toast.makeText( getBaseContext(), "您的账号被封禁\n解禁日期："+AppConfig.ConverUnixTime2Str(ban_time), Toast.LENGTH_LONG).show();
							login_pass.setText("");
							break;
						case 7:
							AppConfig.PrintInfo(getBaseContext(), "您当前被限制登录，请稍后再试...");
							login_pass.setText("");
							break;
	        			default:
	        				AppConfig.PrintInfo(getBaseContext(), "验证错误");
							login_user.setText("");
							login_pass.setText("");
						}
					}
				} catch (JSONException e) {
					AppConfig.PrintInfo(getBaseContext(), "sorry~~验证出现错误");
					e.printStackTrace();
				}
			}
		}
	}
}
