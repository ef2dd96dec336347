/*
 * Lets a logged-in user write an article with a title, body text and up to six images, then posts
 * it to the server. onCreate reads the user name and session key from the "papa" preferences and
 * finishes at once when no user is stored. It then binds six image slots by consecutive view ids.
 * Tapping a slot records click_index and offers gallery, camera or preview; onActivityResult
 * decodes, compresses or crops the returned picture and stores it in that slot. Submitting checks
 * the text lengths, shows a progress dialog and runs UploadArticleTask, whose reply must start
 * with '0' followed by JSON status and result codes.
 */
package com.app.papa;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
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
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PostArtActivity extends Activity {

	private EditText et_title;
	private EditText et_content;
	private TextView tv_add_img;
	
	/**
	 * These three arrays run in parallel, indexed by slot 0 to 5; a slot gets a bitmap and a
	 * stream only after onActivityResult accepts an image for it.
	 */
	private ImageView[] iv_img_list;
	private InputStream[] is_img_list;
	private Bitmap[] bmp_list;
	
	/**
	 * empty_grid stays true until the first image is accepted, and the add-image button refuses to
	 * work while it is true.
	 */
	private boolean empty_grid = true;
	/**
	 * img_count counts filled slots and grows only when an image lands at or past its current
	 * value; click_index is the slot that the next picker result is written to.
	 */
	private int img_count = 0;
	private int click_index = 0;
	
	/**
	 * Set by the submit branch of onClick and read later by the background upload task.
	 */
	private String title;
	private String content;
	
	private ProgressDialog progress_dialog;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.post_art);

		shared_data = getSharedPreferences("papa", Context.MODE_PRIVATE);
		editor = shared_data.edit();
		
		// 获得用户名称
		user_name = shared_data.getString("user", null);
		// Without a stored non-empty user name nothing can be posted, so the activity finishes;
		// the return skips all view setup below.
		if ((null == user_name) || (user_name.length() <= 0)) {
			AppConfig.PrintInfo(this, "您未登陆");
			finish();
			return;
		}
		
		// 获取Session
		session_key = shared_data.getLong("session_key", 0);

		// 初始化ImgArray
		iv_img_list = new ImageView[6];
		is_img_list = new InputStream[6];
		bmp_list = new Bitmap[6];
		for (int i = 0; i < 6; ++i) {
			// The six image views are looked up as R.id.iv_post_art_img_first plus 0 to 5, so their ids
			// must be consecutive. Slot 3, for example, is iv_post_art_img_first + 3.
			iv_img_list[i] = (ImageView)findViewById(R.id.iv_post_art_img_first + i);
			is_img_list[i] = null;
			bmp_list[i] = null;
		}

		// 标题
		et_title = (EditText)findViewById(R.id.et_post_art_title);
		// 内容
		et_content = (EditText)findViewById(R.id.et_post_art_content);
		// 添加图片
		tv_add_img = (TextView)findViewById(R.id.tv_post_art_add_img);

        // Shows the up arrow, whose clicks reach MenuChoice as android.R.id.home.
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
        	actionBar.setHomeButtonEnabled(true);
        	actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	MobclickAgent.onResume(this);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	MobclickAgent.onPause(this);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	// Only slots below img_count are visited, and the null check skips slots that never
    	// received a stream.
    	for (int i = 0; i < img_count; ++i) {
    		if (null != is_img_list[i]) {
    			try {
					is_img_list[i].close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
		}
    	
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
        }
        return super.onKeyDown(keyCode, event);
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

	/**
	 * Returns true for every item, unknown ones included, so every menu event is reported as
	 * handled.
	 */
	private boolean MenuChoice(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked
			finish();
			break;
		case R.id.only_return_return:
			finish();
			break;
		default:
			break;
		}
		return true;
	}
	
	/** 主动调用 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_post_art_add_img:
			// The next hidden slot is revealed only once at least one image exists and fewer than
			// six are filled; with img_count 2, slot 2 becomes visible.
			if (empty_grid) {
				AppConfig.PrintInfo(this, "当前未选择图片");
				return;
			}
			if (img_count >= 6) {
				AppConfig.PrintInfo(this, "已到达上传图片上限");
				return;
			}
			// 打开一个新的图片
			iv_img_list[img_count].setVisibility(View.VISIBLE);
			break;
		case R.id.btn_post_art_submit:
			// 标题
			title = et_title.getText().toString();
			// Title length is checked inclusively: "Hi" (2 characters) is rejected, while a 4 to
			// 20 character title passes.
			if (null == title || title.length() < 4 || title.length() > 20) {
				AppConfig.PrintInfo(this, "标题必须4-20字");
				return;
			}
			
			// 内容
			content = et_content.getText().toString();
			// Body must be 16 to 1000 characters inclusive.
			if (null == content || content.length() < 16 || content.length() > 1000) {
				AppConfig.PrintInfo(this, "文章内容长度16-1000字");
				return;
			}
		
			// 提交操作
			progress_dialog = new ProgressDialog(this);
			progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress_dialog.setMessage("正在发表...");
			progress_dialog.setIcon(R.drawable.ic_launcher);
			progress_dialog.setIndeterminate(false);
			// The dialog can be cancelled by the user, but that does not stop the running task.
			progress_dialog.setCancelable(true);
			progress_dialog.show();

			// The full URL reaches the task as params[0].
			String postUrl = AppConfig.ServerURL + "papa_upload_article";
			UploadArticleTask  task = new UploadArticleTask();
			task.execute(postUrl);
			break;
		default:
			break;
		}
	}

	/** 主动调用 */
	public void onClickImg(View v) { 
		// Relies on consecutive slot ids; a view id of iv_post_art_img_first + 2 gives click_index
		// 2.
		if (v.getId() >= R.id.iv_post_art_img_first && v.getId() <= R.id.iv_post_art_img_first+5) {
			click_index = v.getId() - R.id.iv_post_art_img_first;
			// 显示对话框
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
					// 照相
					Intent intentFromCapture = new Intent();  
			    	intentFromCapture.setAction(MediaStore.ACTION_IMAGE_CAPTURE);  
			    	intentFromCapture.addCategory(Intent.CATEGORY_DEFAULT);
			        // Request code 3 sends the result to the gallery/camera branch of
			        // onActivityResult.
			        startActivityForResult(intentFromCapture, 3);
				}
			});
			builder.setNeutralButton("查看", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Preview needs both the stream and the bitmap of the chosen slot.
					if (null != is_img_list[click_index] && null != bmp_list[click_index]) {
						final AlertDialog img_dialog = new AlertDialog.Builder(PostArtActivity.this).create();
						LayoutInflater inflater = LayoutInflater.from(PostArtActivity.this);
						View content_view = inflater.inflate(R.layout.dialog_photo_entry, null);
						
						ImageView iv_large = (ImageView)content_view.findViewById(R.id.iv_large_dig_photo_entry);
						iv_large.setImageBitmap(bmp_list[click_index]);
						
						img_dialog.setView(content_view);
						img_dialog.show();
					} else {
						AppConfig.PrintInfo(PostArtActivity.this, "还没有选择图片");
					}
				}
			});
			builder.create().show();
		}
	}
	
	/**
	 * Uses request code 1 and accepts any openable content type; if no picker app exists, the
	 * exception is swallowed and nothing happens.
	 */
	private void onClickChooseImg() {
		AppConfig.PrintInfo(this, "选择图片");
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			startActivityForResult(Intent.createChooser(intent, "请选择一个要上传的图片"), 1);
		} catch (ActivityNotFoundException ex) {
		}
	}
	
	/**
	 * Asks for a square 300 by 300 crop returned in the "data" extra under request code 2; on API
	 * 19 and up the content URI is first turned into a file URI through AppConfig.getPath.
	 */
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		if (Build.VERSION.SDK_INT >= 19) {
			String realPath = AppConfig.getPath(this, uri);
			Uri uri2 = Uri.fromFile(new File(realPath));
			intent.setDataAndType(uri2, "image/*");
		} else {
			intent.setDataAndType(uri, "image/*");
		}

		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed pickers, or a camera that returned nothing, leave the slot unchanged.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}

		// bmp_get is the final image for the slot; when it is still null at the end, the slot
		// stays unchanged.
		Bitmap bmp_get = null, bmp_tmp = null;
		// 处理结果
		switch (requestCode) {
		// Gallery (1) results carry the image URI in getData(). A camera (3) started without an
		// output file returns its photo in the "data" extra instead.
		case 1:
		case 3: {
			Uri tmp_uri = data.getData();
			// No URI means the camera returned only a bitmap extra, which is compressed at quality
			// 80.
			if (tmp_uri == null)
				bmp_get = AppConfig.compressImage((Bitmap) data.getParcelableExtra("data"), 80);
			
			if (tmp_uri != null) {
				ContentResolver cr = this.getContentResolver();
				try {
					InputStream is_img = cr.openInputStream(tmp_uri);
					// 检查照片大小是否超过 (整张读出, available() 不一定是它的大小)
					byte[] img_bytes = AppConfig.ReadInput2Bytes(is_img);
					is_img.close();
					// 102400 bytes is 100 KB; a larger image is handed to the cropper and this
					// call returns, so the slot is filled later by the request code 2 result.
					if (img_bytes.length > 102400) {
						// 直接进行裁剪
						AppConfig.PrintInfo(this, "您的图片大小已经超过100KB.需要进行裁剪");
						 startPhotoZoom(data.getData());
						 return;
					}
					// Smaller images are decoded from the bytes already read, then compressed at
					// quality 80.
					bmp_tmp = BitmapFactory.decodeByteArray(img_bytes, 0, img_bytes.length);
					// 压缩图片
					bmp_get = AppConfig.compressImage(bmp_tmp, 80);
					if (null == bmp_get) {
						AppConfig.PrintInfo(this, "压缩图片出错，请重新选择");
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
		case 2:
			// 裁剪完成
			bmp_tmp = (Bitmap)data.getParcelableExtra("data");
			bmp_get = AppConfig.compressImage(bmp_tmp, 100);
			break;
		default:
			break;
		}

		// 处理图片
		if (null != bmp_get) {
			// Writes the slot chosen by the last onClickImg, replacing any earlier image there.
			bmp_list[click_index] = bmp_get;
			iv_img_list[click_index].setImageBitmap(bmp_list[click_index]);
			// Each slot keeps an encoded stream of its bitmap, which onDestroy closes. The upload
			// task encodes the bitmaps afresh for each attempt.
			is_img_list[click_index] = AppConfig.Bitmap2IS(bmp_list[click_index], 100);
			empty_grid = false;
			
			// Replacing an existing slot does not change the count: filling slot 0 with img_count
			// 0 gives 1 and the label "添加图片 1/6"; refilling slot 0 later keeps it at 1.
			if (click_index >= img_count) {
				img_count ++;
				tv_add_img.setText("添加图片 " + img_count + "/6");
			}
		}
	}


	/**
	 * Runs the upload off the main thread and reads the activity's user, session, text and image
	 * fields at the moment it runs.
	 */
	private class UploadArticleTask extends AsyncTask<String, Void, String> {
		InputStream input_stream = null;
		
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				HashMap<String, Object> paramsMap = new HashMap<String, Object>();
				paramsMap.put("UserName", user_name);
				paramsMap.put("SessionKey", session_key);
				paramsMap.put("ImgCount", img_count);
				paramsMap.put("Title", title);
				paramsMap.put("Content", content);
				paramsMap.put("Version", 2);

				ArrayList<InputStream> isArray = new ArrayList<InputStream>();
				// Only the first img_count slots are sent, in slot order.
				// Each upload gets fresh streams, so a retry after a failed post sends the images again.
				for (int i = 0; i < img_count; i ++) {
					isArray.add(AppConfig.Bitmap2IS(bmp_list[i], 100));
				}
				// 网络上传
				input_stream = AppConfig.uploadFile(params[0], paramsMap, isArray);
				if (null == input_stream)
					return null;
				
				result = AppConfig.ReadInputStream(input_stream);
				// 关闭Stream
				input_stream.close();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
	    protected void onPostExecute(final String result) {
			// Dismissed before any check, so the dialog closes whatever the reply is.
			if (null != progress_dialog) {
				progress_dialog.dismiss();
			}
			
			// 判断结果
			if (null == result || result.length() <= 0 || result.charAt(0) != '0') {
				return;
			}
			try {
				String result_str = result.substring(1);
				JSONTokener json_parser = new JSONTokener(result_str);
				JSONObject root = (JSONObject) json_parser.nextValue();
				// 获取结果
				char status = (char) root.getInt("status");
				if (status != 0) {
					AppConfig.PrintInfo(getBaseContext(), "发表失败");
					return;
				}
				// 服务器处理结果
				if (root.getInt("result") == 1) {
					AppConfig.PrintInfo(getBaseContext(), "发表成功");
					// 结束此界面
					finish();
				} else if (root.getInt("result") == 3) {
					AppConfig.PrintInfo(getBaseContext(), "文章标题与已有的重复");
				} else if (root.getInt("result") == 4) {
					AppConfig.PrintInfo(getBaseContext(), "每日最多发布" + AppConfig.MAX_POST_A_DAY + "篇文章");
					// 结束此界面
					finish();
				} else {
					AppConfig.PrintInfo(getBaseContext(), "发表失败");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Both are set in onCreate from the private "papa" preferences.
	 */
	private SharedPreferences shared_data;
	private SharedPreferences.Editor editor;

	/**
	 * Set once in onCreate and sent with every upload.
	 */
	private String user_name;
	private long session_key;
}
