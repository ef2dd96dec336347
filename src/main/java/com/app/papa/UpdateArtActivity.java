/*
 * Lets a logged-in user edit one of their articles, identified by the "art_id" extra, including
 * its text and up to six images. onCreate starts ViewArtTask, which fetches the article and fills
 * the text fields, post_time and img_count; when img_count is above zero it starts
 * DownLoadImgsThread, which fills bmp_list from local storage or the image server and posts the
 * grid update back through handler. Picking, shooting or cropping an image arrives in
 * onActivityResult and fills the slot in click_index. Submit runs UpdateArtTask, which uploads the
 * text and the first img_count bitmaps and, on success, saves those bitmaps locally and closes the
 * screen.
 */
package com.app.papa;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UpdateArtActivity extends Activity {

	/**
	 * The three arrays hold six entries each and are indexed by the same slot number.
	 */
	private ImageView[] iv_img_list;
	private SharedPreferences shared_data = null;
	private SharedPreferences.Editor editor = null;
	private String user_name;
	private long session_key;
	private ProgressDialog progress_dialog;
	private EditText et_content;
	private EditText et_title;
	private TextView tv_title;
	private TextView tv_add_img;
	/**
	 * Stays true until an image is picked or the downloaded images are shown, and until then the
	 * add-image button only shows a notice.
	 */
	private boolean empty_grid = true;
	/**
	 * Number of filled slots from the front, clamped to 0..6 when loaded from the server, and used
	 * as the loop bound for upload, download, saving and closing streams.
	 */
	private int img_count = 0;
	private int art_id;
	/**
	 * Stays 0 until ViewArtTask loads the article, and submit refuses to run while it is 0 or
	 * less; it also names the stored images.
	 */
	private long post_time;
	private String content;	
	/**
	 * Created in onCreate on the main thread, so runnables posted from DownLoadImgsThread touch
	 * the views on that thread.
	 */
	private static Handler handler = null;	
	
	/**
	 * Slot of the image view last tapped; onActivityResult writes its result into this slot.
	 */
	private int click_index = 0;
	
	private Bitmap[] bmp_list;
	private InputStream[] is_img_list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_art);
		
		shared_data = getSharedPreferences("papa", MODE_PRIVATE);
		editor = shared_data.edit();
		user_name = shared_data.getString("user", null);
		// A missing or empty stored user name means not logged in, so the screen closes before any
		// view or request is set up.
		if( user_name == null || user_name.length() <= 0 ) {
			AppConfig.PrintInfo( this , "您未登陆");
			finish();
			return;
		}	
		
		// Defaults to 0 when no session key is stored, and is sent as is with the update.
		session_key = shared_data.getLong("session_key", 0);
		
		iv_img_list = new ImageView[6];
		is_img_list = new InputStream[6];
		bmp_list = new Bitmap[6];
		
		for (int i = 0; i < 6; ++i) {			
			// Relies on the six image view ids being consecutive, starting at
			// iv_post_art_img_first.
			iv_img_list[i] = (ImageView) findViewById(R.id.iv_post_art_img_first + i);	
			is_img_list[i] = null;
			bmp_list[i] = null;
		}
		
		et_title = (EditText) findViewById(R.id.et_post_art_title);
		// The title can't be edited: the edit field is hidden and tv_title shows the loaded title
		// instead.
		et_title.setFocusable(false);
		et_title.setVisibility(View.GONE);
		tv_title = (TextView) findViewById(R.id.tv_post_art_title);
		et_content = (EditText) findViewById(R.id.et_post_art_content);
		tv_add_img = (TextView) findViewById(R.id.tv_post_art_add_img);
		handler = new Handler();
		
		Intent intent = getIntent();
		art_id = intent.getIntExtra("art_id", 0);
		// A missing extra gives 0, so any id of 0 or below closes the screen.
		if(art_id <= 0) {
			AppConfig.PrintInfo( this , "获取文章错误");
			finish();
			return;
		}
		
		ActionBar action_bar = getActionBar();
		if( action_bar != null ) {
			action_bar.setHomeButtonEnabled(true);
			action_bar.setDisplayHomeAsUpEnabled(true);
		}
		
		// 拉取文章
		progress_dialog = new ProgressDialog(this);
		progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress_dialog.setMessage("正在拉取...");
		progress_dialog.setIcon(R.drawable.ic_launcher);
		progress_dialog.setIndeterminate(false);
		progress_dialog.setCancelable(true);
		// This dialog is cancelled only once loading ends: by ViewArtTask when there are no
		// images, or by the download thread after it shows them.
		progress_dialog.show();			
		
		String servlet_name = "papa_view_article";
		try {
			String up_url = AppConfig.ServerURL + servlet_name;
			// For art_id 42 the query becomes "?Version=2&ArtId=42&Viewed=1" after the servlet
			// name.
			up_url += "?Version=" + URLEncoder.encode( Integer.toString(2) , "UTF-8");
			up_url += "&ArtId=" + URLEncoder.encode( Integer.toString(art_id) , "UTF-8");
			up_url += "&Viewed=1";
			new ViewArtTask().execute(up_url);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onResume( this );
	}
	
	
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause( this );
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the first img_count slots are closed, matching the slots that upload and display
		// use.
		for (int i = 0; i < img_count; ++i) {			
			if( is_img_list[i] != null ) {
				try {
					is_img_list[i].close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	@Override
	public boolean onKeyDown(int key_code, KeyEvent event) {
		// Back finishes the activity, and the event still goes on to the default handling.
		if (key_code == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(key_code, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate( R.menu.only_return , menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuChoice(item);
	}
	
	/**
	 * Both the action bar home button and the menu's return item close the screen; every item
	 * reports as handled.
	 */
	private boolean MenuChoice(MenuItem item) {
		switch( item.getItemId() ) {
			case android.R.id.home:
			case R.id.only_return_return:
				finish();
				break;			
		}
		return true;		
	}
	
	public void onClick(View view) {
		switch (view.getId()) {
		
		case R.id.tv_post_art_add_img:
			// Once any image is present and fewer than six are counted, the next empty slot, at
			// index img_count, is made visible.
			if (empty_grid == true) {
				AppConfig.PrintInfo(this, "当前未选择图片");
			} else if (img_count >= 6) {
				AppConfig.PrintInfo(this, "已到达上传图片上限");
			} else {
				iv_img_list[img_count].setVisibility(View.VISIBLE);
			}
			break;
		case R.id.btn_post_art_submit:
			// Guards against submitting before the article has loaded.
			if(post_time <= 0) {
				AppConfig.PrintInfo(this, "获取内容错误，请重新再试");
				break;
			}			
			content = et_content.getText().toString();
			// For example, 15 characters or 1001 characters are rejected with the same notice, and
			// no dialog or upload starts.
			if (content == null || content.length() < 16
					|| content.length() > 1000) {
				AppConfig.PrintInfo(this, "文章内容长度16-1000字");
				break;
			}

			progress_dialog = new ProgressDialog(this);
			progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress_dialog.setMessage("正在修改...");
			progress_dialog.setIcon(R.drawable.ic_launcher);
			progress_dialog.setIndeterminate(false);
			progress_dialog.setCancelable(true);
			progress_dialog.show();

			String servlet_name = "papa_update_art";			
			String up_url = AppConfig.ServerURL + servlet_name;
			// The URL carries no query string; every field goes in the upload body built by
			// UpdateArtTask.
			new UpdateArtTask().execute(up_url);
			break;
		}
	}
	
	public void onClickImg(View view) {
		// The slot number is the offset of the tapped view's id from the first image id, so slot 0
		// through slot 5.
		if (view.getId() >= R.id.iv_post_art_img_first && view.getId() <= R.id.iv_post_art_img_last) {
			click_index = view.getId() - R.id.iv_post_art_img_first;
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			builder.setIcon(R.drawable.ic_launcher);
            
			builder.setPositiveButton("图库", new DialogInterface.OnClickListener() {   
                @Override   
                public void onClick(DialogInterface dialog, int whichButton) {
                    onClickChooseImg();   
                }
            });   

			builder.setNegativeButton("相机", new DialogInterface.OnClickListener() {   
                @Override   
                public void onClick(DialogInterface dialog, int which) {
                	dialog.dismiss();
					Intent intent = new Intent(); 
					intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// Request code 3 is handled together with gallery request 1 in
					// onActivityResult.
					startActivityForResult(intent, 3); 
                }   
            });
            
			builder.setNeutralButton("查看", new DialogInterface.OnClickListener() {   
                @Override   
                public void onClick(DialogInterface dialog, int whichButton) { 
                	
                	// Viewing needs both a stream and a bitmap in the slot, which picked images
                	// and downloaded images both set.
                	if( is_img_list[click_index] == null || bmp_list[click_index] == null ) {
                		AppConfig.PrintInfo(UpdateArtActivity.this, "还没有选择图片");
                	} else {
                		AlertDialog img_dialog = new AlertDialog.Builder( UpdateArtActivity.this ).create();
                		View content_view = LayoutInflater.from( UpdateArtActivity.this ).inflate(R.layout.dialog_photo_entry, null);
                		ImageView iv_large = (ImageView) content_view.findViewById(R.id.iv_large_dig_photo_entry);
                		iv_large.setImageBitmap(bmp_list[click_index]);
                		img_dialog.setView(content_view);
                		img_dialog.show();  
                	}
                }
            });			
            
			builder.create().show();
		}
	}
	
	private void onClickChooseImg() {
		// 选择图片
		AppConfig.PrintInfo(UpdateArtActivity.this, "选择图片");
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// Any content type is requested, so a non-image file can come back; decoding then yields
		// no bitmap.
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			// Request code 1; when no app can handle the chooser, the exception is swallowed and
			// nothing happens.
			startActivityForResult(Intent.createChooser(intent, "请选择一个要上传的图片"), 1);
		} catch (ActivityNotFoundException ex) {
		}
	}
	
	// 裁剪图片方法实现
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		// On API 19 and later the uri is turned into a file path by AppConfig.getPath, and the
		// crop intent gets a file uri.
		if (Build.VERSION.SDK_INT >= 19) {
			String url = AppConfig.getPath(UpdateArtActivity.this, uri);
			intent.setDataAndType(Uri.fromFile(new File(url)), "image/*");
		} else {
			intent.setDataAndType(uri, "image/*");
		}
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		// With return-data set, the cropped 300x300 bitmap comes back in the "data" extra, read
		// under request 2.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 2);
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap bmp_get = null;

		// A cancelled or empty result changes nothing, and neither does an unknown request code.
		if (resultCode == Activity.RESULT_OK && data != null) {
			switch (requestCode) {
			case 1:
			// The camera button uses request 3. Started without an output file, the camera returns
			// no uri but its photo in the "data" extra; a gallery pick returns a uri.
			case 3: {
				Uri uri = data.getData();
				if (uri == null)
					bmp_get = AppConfig.compressImage((Bitmap) data.getParcelableExtra("data"), 80);

				if (uri != null) {
					ContentResolver cr = this.getContentResolver();
					try {
						InputStream is_tmp = cr.openInputStream(uri);
						// The whole image is read first, since available() need not be its size.
						byte[] img_bytes = AppConfig.ReadInput2Bytes(is_tmp);
						is_tmp.close();
						// An image of more than 102400 bytes is not decoded here. It goes to the
						// crop screen, whose result returns as request 2, and the early return
						// leaves the slot unchanged for now.
						if (img_bytes.length > 102400) {
							AppConfig.PrintInfo(this, "您的图片大小已经超过100KB.需要进行裁剪");
							startPhotoZoom(data.getData());
							return;
						}
						Bitmap bmp_tmp = BitmapFactory.decodeByteArray(img_bytes, 0, img_bytes.length);
						bmp_get = AppConfig.compressImage( bmp_tmp, 80);
						if( bmp_get == null ) {
							AppConfig.PrintInfo( this , "压缩图片出错，请重新选择");
							return;
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			break;
			// Crop result: the bitmap from the "data" extra is compressed at 100 rather than the
			// 80 used for direct picks.
			case 2: {
				Bitmap bmp_tmp = data.getParcelableExtra("data");
				bmp_get = AppConfig.compressImage( bmp_tmp, 100);
			}
			break;
			default:
				break;
			}

			// A null bitmap, from a failed decode, an IO error or an unknown request, leaves the
			// slot and counters untouched.
			if (bmp_get != null) {		
				bmp_list[click_index] = bmp_get;
				iv_img_list[click_index].setImageBitmap(bmp_list[click_index]);
				is_img_list[click_index] = AppConfig.Bitmap2IS(bmp_list[click_index], 100);
				empty_grid = false;
				
				// Filling a slot at or beyond the count adds one: with img_count 2, filling slot 2
				// gives 3 and the label "添加图片 3/6"; replacing slot 0 keeps 2.
				if( click_index >= img_count ) {
					++img_count;
					tv_add_img.setText("添加图片 " + img_count + "/6" );
				}		
				
			}
		}
	}	
		
	
	/**
	 * Uploads the edited article through AppConfig.uploadFile with a field map and one image
	 * stream per counted slot, then reads the reply.
	 */
	private class UpdateArtTask extends AsyncTask<String, Void, String> {

		InputStream input_stream = null;

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("UserName", user_name);
				map.put("SessionKey", session_key);
				map.put("ImgCount", img_count);
				map.put("PostTime", post_time);
				map.put("ArtId", art_id);	
				map.put("Content", content);
				map.put("Version", 2);
				
				// Only the first img_count slots are sent, in slot order.
				// Each attempt gets fresh streams, so a retry after a failed update sends the images again.
				ArrayList<InputStream> is_list = new ArrayList<InputStream>();
				for (int i = 0; i < img_count; ++i) {					
					is_list.add(AppConfig.Bitmap2IS(bmp_list[i], 100));
				}
				
				input_stream = AppConfig.uploadFile(params[0], map, is_list);
				
				// A null stream ends the task with a null result, so onPostExecute only dismisses
				// the dialog.
				if (input_stream == null) {
					return null;
				}
				result = AppConfig.ReadInputStream(input_stream);
				input_stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override  
		protected void onPostExecute(String result) {
			
			if( progress_dialog != null ) {
				progress_dialog.dismiss();
			}
			
			if (result != null && result.length() > 0 ) {
				// A reply must start with the character '0' followed by JSON; any other first
				// character is ignored without a message.
				if( result.charAt(0) != '0') {
					return ;
				}
				try {
					String str = result.substring(1);
					JSONTokener parser = new JSONTokener(str);
					JSONObject root = (JSONObject) parser.nextValue();					
					char status = (char) root.getInt("status");
					// A nonzero status shows a failure message and stops there.
					if( status != '\0' ) {
						AppConfig.PrintInfo( getBaseContext(), "修改失败");
						return ;
					}
					// Only result 1 counts as success; any other value shows the failure notice
					// and keeps the screen open.
					int ret = root.getInt("result");
					
					if( ret == 1 ) {			
						AppConfig.PrintInfo(getBaseContext(), "修改成功");
						
						// 存入本地
						for (int i = 0; i < img_count; ++i) {
							// For post_time 1700 and slot 0 the name is "_1700_0", the same name
							// DownLoadImgsThread reads and downloads.
							String art_img_name = "_" + post_time + "_" + i;
							AppConfig.saveArtImg(bmp_list[i], user_name, art_img_name);
						}						
						
						// The screen closes only after the images are saved, so the next load can
						// find them locally.
						finish();
						return ;						
					}
					AppConfig.PrintInfo(getBaseContext(), "修改失败");
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}			
		}
	}	
	
	
	/**
	 * Runs off the main thread, filling bmp_list for slots 0..img_count-1 and then posting one
	 * update that shows them all.
	 */
	private class DownLoadImgsThread extends Thread {
		String query = AppConfig.ImgServerURL;
		Bitmap round_bmp = null;
		Bitmap back_bmp = null;
		Bitmap art_bmp = null;
		InputStream input_stream;
		String art_img_name;
		String user = null;

		int response = -1;
		HashMap<String, Object> empty_map = null;

		public void run() {

			user = user_name;
			
			for (int i = 0; i < img_count; ++i) {
				art_img_name = "_" + post_time + "_" + i;	
				art_bmp = null;
				
				// 先查看文件是否已存在
				if (AppConfig.READ_IMG_FROM_NET == 0) {
					Bitmap curr_bmp = AppConfig.ReadArtImg( user, art_img_name);
					if (curr_bmp != null) {
						art_bmp = AppConfig.compressImage( curr_bmp, 80);
						Log.i("load", "load art:" + user + "/" + art_img_name + " yes" );
					}
				}

				// 本地没有则从网络下载
				if (art_bmp == null) {

					try {
						// The user name is URL-encoded and the image name is appended, giving
						// ImgServerURL plus "user/_1700_0" for the example above.
						String target_url = AppConfig.ImgServerURL + URLEncoder.encode(user, "UTF-8") + "/";
						target_url += art_img_name;
						URL url = new URL(target_url);

						URLConnection conn = url.openConnection();

						if (conn instanceof HttpURLConnection) {
							HttpURLConnection http_conn = (HttpURLConnection) conn;

							http_conn.setAllowUserInteraction(false);
							http_conn.setInstanceFollowRedirects(true);
							http_conn.setRequestMethod("GET");
							http_conn.connect();
							response = http_conn.getResponseCode();

							// Only an HTTP 200 reply is decoded; any other code, or a stream that
							// doesn't decode, leaves art_bmp null.
							if (response == HttpURLConnection.HTTP_OK) {
								InputStream input_stream = conn.getInputStream();
								if( input_stream != null ) {
									Bitmap curr_bmp = BitmapFactory.decodeStream(input_stream);
									if( curr_bmp != null ) {
										Log.i("download", "download art:" + user + "/" + art_img_name + " yes" );
										art_bmp = AppConfig.compressImage( curr_bmp, 80);
										// 存入本地
										AppConfig.saveArtImg( art_bmp, user, art_img_name);
									}
								}
							}
							// Any exception, including a non-HTTP connection, is caught per image,
							// so the loop carries on with the next slot.
							http_conn.disconnect();
						} else {
							throw new IOException("Not a Http Connection");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// A slot that could be neither read nor downloaded keeps its earlier bitmap, which
				// may be null.
				if (art_bmp != null) {
					bmp_list[i] = art_bmp;
					Log.i("load art", "load art view" + i);
				}

			}
		
			// Runs on the main thread through handler, since views can't be touched from this
			// thread.
			handler.post( new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < img_count; ++i) {	
						iv_img_list[i].setVisibility(View.VISIBLE);
						iv_img_list[i].setImageBitmap(bmp_list[i]);
						// Gives each loaded slot its stream, as a picked image has, so the viewer
						// counts it as filled. The upload encodes the bitmaps afresh.
						is_img_list[i] = AppConfig.Bitmap2IS(bmp_list[i], 100);
					}
					// Marking the grid non-empty here lets the add-image button open further slots
					// after a load.
					empty_grid = false;
					tv_add_img.setText("添加图片 " + img_count + "/6" );		
					if( progress_dialog != null ) {
						progress_dialog.cancel();
					}
				}
			});
			
			
		}

	}	
	
	/**
	 * Fetches the article with a GET and, on success, fills the fields and decides whether images
	 * must be downloaded.
	 */
	private class ViewArtTask extends AsyncTask<String, Void, String> {

		InputStream input_stream = null;

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				input_stream = AppConfig.openHttpConnGet( params[0] );
				if (input_stream == null) {
					return null;
				}
				result = AppConfig.ReadInputStream(input_stream);
				input_stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			
			if ( result != null && result.length() > 0 ) {
				// Same reply format as the update: a leading '0' then JSON; anything else, or a
				// nonzero status, returns without changing the screen.
				if( result.charAt(0) != '0') {
					return ;
				}
				try {
					String str = result.substring(1);
					JSONTokener parser = new JSONTokener(str);
					JSONObject root = (JSONObject) parser.nextValue();	
					char status = (char) root.getInt("status");
					if( status != '\0' ) {
						return ;
					}
					int ret = (char) root.getInt("result");
					if( ret == 1 ) {									
						et_content.setText(root.getString("content"));
						et_title.setText(root.getString("title"));
						tv_title.setText(root.getString("title"));
						post_time = root.getLong("post_time");
						img_count = root.getInt("img_count");
						// The count is clamped to the six available slots, so 9 becomes 6 and -1
						// becomes 0.
						if( img_count > iv_img_list.length ) {
							img_count = iv_img_list.length;
						}
						if( img_count < 0 ) {
							img_count = 0;
						}
						// With no images the loading dialog is cancelled here; otherwise the
						// download thread cancels it when it finishes.
						if( img_count <= 0 ) {
							if( progress_dialog != null ) {
								progress_dialog.cancel();
							}
						} else {
							DownLoadImgsThread download_image_thread = new DownLoadImgsThread( );
							download_image_thread.start();
						}
						
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
			
		}

	}	
	
}
