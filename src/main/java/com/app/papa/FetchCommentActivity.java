/*
 * Shows the comments of one article as a paged list and lets the user vote a comment up or down,
 * open a commenter's profile, or post a new comment with inline face images. onCreate reads the
 * login name and session key from the "papa" preferences and the article id and author from the
 * intent, then starts FetchCommentTask; each time the list comes to rest at its last row, another
 * fetch starts with the LatestTime cursor. FetchCommentTask appends parsed rows to the shared
 * content list that MyAdapter renders, numbering floors with CurrLevel. Tapping a row records
 * pressed_pos for the vote path (ClickUpOrDown, OptCommentTask) and the profile path, while new
 * comments go through onClickDoComment, openDoCommentPost and DoCommentTask. All three tasks act
 * on a reply only when it starts with '0' followed by a JSON object whose status is zero.
 */
package com.app.papa;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.io.DataOutputStream;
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

public class FetchCommentActivity extends ListActivity {
	private ListView lv_self;
	/**
	 * Paging cursor sent as LatestTime on every fetch; each batch raises it to the newest
	 * post_time seen, so it stays 0 until the first non-empty reply.
	 */
	private long LatestTime = 0;
	/**
	 * Floor number given to the next appended comment; while it is still 1, a non-empty reply
	 * replaces the list instead of extending it.
	 */
	private int CurrLevel = 1; // from 1 to ...
	/**
	 * Cleared when a fetch returns an empty item_list, after which reaching the bottom no longer
	 * starts a fetch.
	 */
	private boolean has_more = true;
	// progress bar
	private ProgressDialog progress_dialog;
	/**
	 * One map per comment with keys level, real_author, author, send_time, content, id, up and
	 * down; MyAdapter holds this same list object, so edits show after notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, Object>> content;
	private MyAdapter adpater;
	// opt for click
	private int pressed_pos = -1;
	// opt for up or down
	private int up_or_down = 0; // 0-null, 1-up, 2-down
	// shares
	private SharedPreferences shared_data;
	private Editor editor;
	// for do comment
	private String user_name;
	/**
	 * The comment popup; its listeners look their views up through this field, and
	 * onClickDoComment dismisses an older one before replacing it.
	 */
	private Dialog dialog;
	/**
	 * Read once in onCreate with default 0 and sent with new comments; ClickUpOrDown reads its own
	 * copy instead.
	 */
	private long session_key;
	/**
	 * Set by the send button on the UI thread and read afterwards by openDoCommentPost on the
	 * background thread.
	 */
	private String comment_content;
	private int art_id;
	private String art_author;
	private TextView tv_fetch_comment_count;
	/**
	 * Placeholder image, hidden as soon as any comment arrives.
	 */
	private ImageView iv_chair;
	/**
	 * Loading dialog for scroll-triggered fetches, dismissed by FetchCommentTask; null until the
	 * first such fetch.
	 */
	private Dialog load_dig = null;
	/**
	 * True from the start of a FetchCommentTask until its onPostExecute, so the scroll listener
	 * never has two fetches with the same cursor out at once.
	 */
	private boolean fetching = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// content is still null when onCreate returned early for a bad intent, hence the check.
		if (content != null) {
			content.clear();
		}
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.fetch_comment);

		shared_data = getSharedPreferences("papa", MODE_PRIVATE);
		editor = shared_data.edit();
		user_name = shared_data.getString("user", null);
		// A missing or empty name falls back to the guest literal, the same literal
		// onListItemClick refuses to open a profile for.
		if (user_name == null || user_name.length() <= 0) {
			user_name = "游客";
		}

		session_key = shared_data.getLong("session_key", 0);

		Intent my_intent = getIntent();
		art_id = my_intent.getIntExtra("art_id", 0);
		art_author = my_intent.getStringExtra("art_author");
		// Without a positive article id and an author name nothing can be fetched or posted, so
		// the activity closes before any list, adapter or dialog is set up.
		if (art_id <= 0 || art_author == null || art_author.length() <= 0) {
			AppConfig.PrintInfo(this, "出现意外问题");
			finish();
			return;
		}

		lv_self = getListView();
		lv_self.setOnScrollListener(new ListViewListener());

		// add up bar.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// MyAdapter keeps a reference to this list rather than a copy, so FetchCommentTask and
		// OptCommentTask update the rows by editing content.
		content = new ArrayList<HashMap<String, Object>>();
		adpater = new MyAdapter(this, content);
		setListAdapter(adpater);

		iv_chair = (ImageView) findViewById(R.id.iv_default_back);

		// FetchCommentTask cancels whatever progress_dialog holds when it finishes, which for the
		// first load is this spinner.
		progress_dialog = new ProgressDialog(this);
		progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress_dialog.setMessage("正在拉取评论，请稍后...");
		progress_dialog.setIcon(R.drawable.ic_launcher);
		progress_dialog.setIndeterminate(false);
		progress_dialog.setCancelable(true);
		progress_dialog.show();

		String wholeurl;
		try {
			// First page: LatestTime is still 0, so the URL reads ServerURL +
			// papa_fetch_art_comment?LatestTime=0&ArtId=12&Version=2 for article 12.
			wholeurl = AppConfig.ServerURL + "papa_fetch_art_comment";
			wholeurl += "?LatestTime=" + LatestTime;
			wholeurl += "&ArtId="
					+ URLEncoder.encode(Integer.toString(art_id), "UTF-8");
			wholeurl += "&Version="
					+ URLEncoder.encode(
							Integer.toString(2), "UTF-8");

			// Set before execute so reaching the bottom during the first load does not start a
			// second request.
			fetching = true;
			new FetchCommentTask().execute(wholeurl);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// ////////////////////////////////////////////////////////////
	// image switch. not used...
	// ////////////////////////////////////////////////////////////
	private class MyViewBinder implements SimpleAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			// Handles only Bitmap data in an ImageView; returning false lets SimpleAdapter apply
			// its default binding to every other view and data pair.
			if ((view instanceof ImageView) && (data instanceof Bitmap)) {
				ImageView iv = (ImageView) view;
				Bitmap bmp = (Bitmap) data;
				iv.setImageBitmap(bmp);
				return true;
			}
			return false;
		}
	}

	// ////////////////////////////////////////////////////////////
	// click pupup
	// ////////////////////////////////////////////////////////////

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		HashMap<?, ?> map = (HashMap<?, ?>) parent.getItemAtPosition(position);
		// Saved because the dialog buttons run later and index content with this position.
		pressed_pos = position;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton("赞一个",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Both vote buttons only record the choice (1 up, 2 down) and defer to
						// ClickUpOrDown, which checks the login first.
						up_or_down = 1;
						ClickUpOrDown();
					}
				});
		builder.setNeutralButton("踩一下",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						up_or_down = 2;
						ClickUpOrDown();
					}
				});
		builder.setNegativeButton("查看资料",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						if (pressed_pos >= 0) {
							// real_author keeps the raw commenter name, whereas author may hold
							// the article-author label, so the profile lookup uses this key.
							String target = content.get(pressed_pos)
									.get("real_author").toString();
							if (target.compareTo("游客") == 0) {
								AppConfig.PrintInfo(getBaseContext(),
										"无法查看匿名用户");
							} else if (user_name.compareTo(target) == 0) {
								AppConfig.PrintInfo(getBaseContext(),
										"请回个人空间查看自己");
							} else {
								// Starts the profile screen by action string;
								// FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing
								// instance of it in this task rather than stacking another.
								Intent to_other_home = new Intent(
										"PaPaUserInfo");
								to_other_home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								to_other_home.putExtra("target", target);
								startActivity(to_other_home);
							}
						}
					}
				});
		AlertDialog ad = builder.create();
		ad.show();
	}

	// ////////////////////////////////////////////////////////////
	// scroll
	// ////////////////////////////////////////////////////////////
	private class ListViewListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only the idle state is handled, so paging waits until a fling settles at the last
			// row; with an empty list both getLastVisiblePosition() and getCount() - 1 are -1, so
			// an idle empty list also counts as the bottom.
			switch (scrollState) {
			// 当不滚动时
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// 判断滚动到底部
				if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
					// no second fetch with the same cursor while one is still out
					if (has_more && art_id > 0 && !fetching) {
						// This dialog, unlike the first load's spinner, goes into load_dig and is
						// dismissed by FetchCommentTask.
						load_dig = AppConfig.CreateLoadProcDig(FetchCommentActivity.this);
						load_dig.show();
						String wholeurl;
						try {
							wholeurl = AppConfig.ServerURL
									+ "papa_fetch_art_comment";
							// The cursor now carries the newest post_time from earlier batches.
							wholeurl += "?LatestTime=" + LatestTime;
							wholeurl += "&ArtId="
									+ URLEncoder.encode(
											Integer.toString(art_id), "UTF-8");
							wholeurl += "&Version="
									+ URLEncoder.encode(Integer
											.toString(2),
											"UTF-8");

							fetching = true;
							new FetchCommentTask().execute(wholeurl);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// 判断滚动到顶部
				else if (view.getFirstVisiblePosition() == 0) {
				}
				break;
			}
		}
	}

	// ////////////////////////////////////////////////////////////
	// adapter
	// ////////////////////////////////////////////////////////////
	private class MyAdapter extends BaseAdapter {
		private Context context = null;
		private List<HashMap<String, Object>> chatList = null;
		private LayoutInflater inflater = null;

		public MyAdapter(Context context,
				List<HashMap<String, Object>> chatList) {
			// Stores the context and builds the inflater from it in one expression.
			inflater = LayoutInflater.from(this.context = context);
			this.chatList = chatList;
		}

		@Override
		public int getCount() {
			// Reads the shared list live, so rows appended by FetchCommentTask are counted once
			// notifyDataSetChanged runs.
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

		/**
		 * Caches the seven text views of a row so recycled rows skip findViewById.
		 */
		private class ChatHolder {
			private TextView tv_author, tv_content, tv_time, tv_level, tv_id,
					tv_up, tv_down;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChatHolder chatHolder;
			// New rows are inflated and looked up once; recycled rows reuse the holder kept in the
			// view's tag.
			if (convertView == null) {
				chatHolder = new ChatHolder();
				convertView = inflater.inflate(R.layout.comment_list, null);
				chatHolder.tv_author = (TextView) convertView
						.findViewById(R.id.author_comment_list);
				chatHolder.tv_time = (TextView) convertView
						.findViewById(R.id.time_comment_list);
				chatHolder.tv_content = (TextView) convertView
						.findViewById(R.id.content_comment_list);
				chatHolder.tv_level = (TextView) convertView
						.findViewById(R.id.level_comment_list);
				chatHolder.tv_id = (TextView) convertView
						.findViewById(R.id.id_comment_list);
				chatHolder.tv_up = (TextView) convertView
						.findViewById(R.id.tv_up_comment_list);
				chatHolder.tv_down = (TextView) convertView
						.findViewById(R.id.tv_down_comment_list);
				convertView.setTag(chatHolder);
			} else {
				chatHolder = (ChatHolder) convertView.getTag();
			}

			HashMap<String, Object> item = chatList.get(position);
			chatHolder.tv_author.setText(item.get("author").toString());

			// replace "_N_" markers with face images
			String src_content = item.get("content").toString();
			// Scans for pairs of underscores; text between them of 1 to 6 characters that parses
			// to 0..15 becomes an image span over the whole marker. Example: in "hi_3_ok", start
			// is 2, end is 4, the face index is 3 and the span covers [2, 5).
			SpannableString sp = new SpannableString(src_content);
			int curr_head = 0;
			while (true) {
				final int start = src_content.indexOf('_', curr_head);
				if (start < 0) {
					break;
				}
				// The next search starts just after the opening underscore, so a closing
				// underscore can open the next pair: in "a_b_5_", "b" fails to parse and then
				// "_5_" at 3..5 becomes a face.
				curr_head = start + 1;
				final int end = src_content.indexOf('_', curr_head);
				if (end < 0) {
					break;
				}
				// Adjacent underscores give an empty name and are passed over.
				if (start + 1 < end) {
					String face_name = src_content.substring(start + 1, end);
					// The length limit keeps parseInt input short; a name such as "-1" parses but
					// fails the range test below.
					if (face_name != null && face_name.length() > 0
							&& face_name.length() <= 6) {
						int face_offset;
						try {
							face_offset = Integer.parseInt(face_name);
						} catch (NumberFormatException nfe) {
							// continue resumes from curr_head, which is already past start, so the
							// loop always advances.
							continue;
						}
						if (face_offset >= 0
								&& face_offset < 16) {
							// The face index is added to the first face's id, so the sixteen face
							// drawables need consecutive resource ids. The same base is used when
							// inserting faces in the comment dialog.
							Drawable my_face = getResources().getDrawable(
									R.drawable.grin_face_001 + face_offset);
							// Faces are drawn as 30dp squares, the same size the comment popup
							// uses.
							my_face.setBounds(
									0,
									0,
									AppConfig
											.dip2px(getBaseContext(),
													30.0F),
									AppConfig
											.dip2px(getBaseContext(),
													30.0F));
							ImageSpan span = new ImageSpan(my_face,
									ImageSpan.ALIGN_BOTTOM);
							// end + 1 makes the span cover the closing underscore too, so the
							// whole marker is replaced by the image.
							sp.setSpan(span, start, end + 1,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
				}
			}
			chatHolder.tv_content.setText(sp);

			// id, up and down are stored as Integers; toString also renders the updated counts
			// OptCommentTask writes back.
			chatHolder.tv_time.setText(item.get("send_time").toString());
			chatHolder.tv_level.setText(item.get("level").toString());
			chatHolder.tv_id.setText(item.get("id").toString());
			chatHolder.tv_up.setText(item.get("up").toString());
			chatHolder.tv_down.setText(item.get("down").toString());
			return convertView;
		}
	}

	// ////////////////////////////////////////////////////////////
	// ActionBar
	// ////////////////////////////////////////////////////////////
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.only_return, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuChoice(item);
	}

	/**
	 * Both the menu's return item and the action bar's home arrow close the activity; every item
	 * is reported as handled.
	 */
	private boolean MenuChoice(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.only_return_return:
		case android.R.id.home:
			this.finish();
			break;
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// MobclickAgent session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// ////////////////////////////////////////////////////////////
	// Comment
	// ////////////////////////////////////////////////////////////
	public void onClick(View v) {
		// Public with a single View parameter, the signature an android:onClick layout attribute
		// requires; only the comment button id is acted on.
		switch (v.getId()) {
		case R.id.iv_do_comment:
			onClickDoComment();
			break;
		}
	}

	// ////////////////////////////////////////////////////////////
	// up or down
	// ////////////////////////////////////////////////////////////
	private void ClickUpOrDown() {
		// Rereads the name from preferences because the user_name field holds the guest fallback,
		// which would pass this check.
		String user_name = shared_data.getString("user", null);
		if (user_name == null || user_name.length() <= 0) {
			AppConfig.PrintInfo(getBaseContext(), "对不起，登录用户才能操作！");
			return;
		}
		long session_key = shared_data.getLong("session_key", 0);
		// A missing key reads as 0, so only a positive stored key lets a vote through.
		if (session_key <= 0) {
			AppConfig.PrintInfo(getBaseContext(), "对不起，您的登录信息错误，请重新登录！");
			return;
		}
		// Guards against a vote without a prior row tap or with an unknown choice.
		if (pressed_pos < 0 || (up_or_down != 1 && up_or_down != 2)) {
			return;
		}

		HashMap<String, Object> item = content.get(pressed_pos);
		// id was stored as an Integer; parsing its text gives the Long sent as CommentId.
		Long comment_id = Long.parseLong(item.get("id").toString());
		if (comment_id <= 0) {
			AppConfig.PrintInfo(this, "相关信息错误");
			return;
		}

		String author = item.get("real_author").toString();
		if (author == null || author.length() <= 0) {
			AppConfig.PrintInfo(this, "相关信息错误");
			return;
		}
		// This local shadows the content list; from here on content means the comment text, sent
		// as Short.
		String content = item.get("content").toString();

		// Replaces progress_dialog, so OptCommentTask dismisses this spinner when the reply
		// arrives.
		progress_dialog = new ProgressDialog(this);
		progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress_dialog.setMessage("请稍等...");
		progress_dialog.setIcon(R.drawable.ic_launcher);
		progress_dialog.setIndeterminate(false);
		progress_dialog.setCancelable(true);
		progress_dialog.show();

		String wholeurl;
		try {
			// All vote fields travel URL-encoded in the query string of a GET request.
			wholeurl = AppConfig.ServerURL + "papa_opt_comment";
			wholeurl += "?UserName="
					+ URLEncoder.encode(user_name, "UTF-8");
			wholeurl += "&SessionKey=" + URLEncoder.encode(Long.toString(session_key), "UTF-8");
			wholeurl += "&CommentId=" + URLEncoder.encode(Long.toString(comment_id), "UTF-8");
			wholeurl += "&Opt=" + URLEncoder.encode(Integer.toString(up_or_down), "UTF-8");
			wholeurl += "&Author=" + URLEncoder.encode(author, "UTF-8");
			wholeurl += "&Short=" + URLEncoder.encode(content, "UTF-8");

			// The task copies pressed_pos and up_or_down when it is constructed here, so later
			// taps do not change which row it updates.
			new OptCommentTask().execute(wholeurl);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// ////////////////////////////////////////////////////////////
	// pop window
	// ////////////////////////////////////////////////////////////
	private void onClickDoComment() {
		// Only one popup exists at a time; a second press discards the first along with any typed
		// text.
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = new Dialog(this, R.style.popupDialog);
		dialog.setContentView(R.layout.send_dialog);
		dialog.setCancelable(true);

		TextView dig_title = (TextView) dialog
				.findViewById(R.id.send_dialog_title);
		dig_title.setText("评论");

		// face
		for (int i = 0; i < 16; i++) {
			// find face view.
			ImageView btn_iv_face = (ImageView) dialog
					.findViewById(R.id.iv_send_dialog_face_001 + i);
			// button listener.
			btn_iv_face.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// get context content.
					EditText et_send_content = (EditText) dialog
							.findViewById(R.id.send_dialog_content);

					// add content number limit
					if (et_send_content.length() >= 120) {
						// The limit is checked against the current length, and each face marker
						// counts by its characters: 3 for "_7_", 4 for "_12_".
						AppConfig.PrintInfo(getBaseContext(), "您的输入超出120字");
					} else {
						// get face image view.
						ImageView iv_face_grin = (ImageView) dialog
								.findViewById(R.id.iv_send_dialog_face_001);
						// get face number.
						int face_offset = v.getId() - iv_face_grin.getId();
						// The offset is the tapped view's id minus the first face view's id, so
						// the sixteen face views need consecutive ids like the drawables; tapping
						// the third face gives offset 2 and inserts "_2_".
						String face_str = "_"
								+ Integer.toString(face_offset) + "_";
						SpannableString sp = new SpannableString(face_str);
						// get face image.
						Drawable d = getResources().getDrawable(
								R.drawable.grin_face_001 + face_offset);
						d.setBounds(0, 0, AppConfig.dip2px(
								getBaseContext(), 30.0F), 
								AppConfig.dip2px(getBaseContext(), 30.0F));
						ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
						// The span covers the whole marker, so the editor shows the image while
						// getText().toString() still yields the _N_ text that MyAdapter turns back
						// into a face.
						sp.setSpan(span, 0, face_str.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						// insert pic.
						et_send_content.append(sp);
					}
				}
			});
		}
		ImageView iv_show_face = (ImageView) dialog
				.findViewById(R.id.iv_send_dialog_show_face);
		iv_show_face.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The face panel toggles between GONE and VISIBLE on each press; any other state
				// is treated as visible and hidden.
				LinearLayout ll_face_panel = 
						(LinearLayout) dialog
						.findViewById(R.id.ll_send_dialog_face_panel);
				if (ll_face_panel.getVisibility() == View.GONE) {
					ll_face_panel.setVisibility(View.VISIBLE);
				} else {
					ll_face_panel.setVisibility(View.GONE);
				}
			}
		});

		Button btn_send_ok = (Button) dialog
				.findViewById(R.id.send_dialog_ok);
		btn_send_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText et_send_content = 
						(EditText) dialog.findViewById(R.id.send_dialog_content);
				et_send_content.setHint("评论内容4-120字");
				if (user_name == null || user_name.length() <= 0) {
					user_name = "游客";
				}
				// Only texts of 4 to 119 characters reach the upload branch; shorter or longer
				// ones keep the popup open with a message.
				comment_content = et_send_content.getText().toString();
				// Only lengths from 4 to 119 characters pass these two checks.
				if (comment_content == null
						|| comment_content.length() < 4) {
					AppConfig.PrintInfo(getBaseContext(), "评论字数不能少于4个字");
				} else if (comment_content.length() >= 120) {
					AppConfig.PrintInfo(getBaseContext(), "您的输入超出120字");
				} else {
					// The popup is dismissed before the spinner replaces progress_dialog, which
					// DoCommentTask dismisses.
					dialog.dismiss();
					progress_dialog = new ProgressDialog(
							FetchCommentActivity.this);
					progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progress_dialog.setMessage("正在提交...");
					progress_dialog.setIcon(R.drawable.ic_launcher);
					progress_dialog.setIndeterminate(false);
					progress_dialog.setCancelable(true);
					progress_dialog.show();

					// Only the endpoint goes in the URL; openDoCommentPost sends the fields as a
					// form body.
					String wholeurl = AppConfig.ServerURL + "papa_do_art_comment";

					new DoCommentTask().execute(wholeurl);
				}
			}
		});

		dialog.show();
	}

	// ////////////////////////////////////////////////////////////
	// delegate for FetchCommentTask
	// ////////////////////////////////////////////////////////////
	private class FetchCommentTask extends
			AsyncTask<String, Void, String> {
		InputStream input_stream = null;

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				// A null stream becomes a null result, which onPostExecute ignores after closing
				// the dialogs.
				input_stream = AppConfig.openHttpConnGet(params[0]);
				if (input_stream == null) {
					result = null;
				} else {
					try {
						result = AppConfig.ReadInputStream(input_stream);
					} finally {
						// The stream is closed even when reading throws.
						input_stream.close();
					}
				}
			} catch (IOException e) {
				result = null;
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Dialogs are closed and fetching cleared before the reply is checked, so a failed or
			// malformed reply still lets the next scroll fetch again.
			if (progress_dialog != null) {
				progress_dialog.cancel();
			}
			
			if (load_dig != null) {
				load_dig.dismiss();
			}
			fetching = false;

			// Expected reply: '0' then JSON, as in 0{"status":0,"item_list":[...]}; a reply with
			// any other first character is ignored.
			if (result != null && result.length() > 0 && result.charAt(0) == '0') {
				try {
					String str = result.substring(1);
					JSONTokener jsonParser = new JSONTokener(str);
					JSONObject root = (JSONObject) jsonParser.nextValue();
					// The int status is narrowed to a char and compared with '\0', which accepts
					// only the value 0.
					char status = (char) root.getInt("status");
					if (status == '\0') {
						JSONArray item_list = root.getJSONArray("item_list");
						if (item_list.length() > 0) {
							iv_chair.setVisibility(View.GONE);
							// On the first page the list is cleared before appending; later pages
							// extend it.
							if (CurrLevel == 1) {
								content.clear();
								adpater.notifyDataSetChanged();
							}

							// Remembered so the list scrolls to the first new row: with 10 rows
							// loaded, CurrLevel is 11 and the selection moves to index 10.
							int Focus_Level = CurrLevel;
							for (int i = 0; i < item_list.length(); i++) {
								JSONObject item_content = item_list.getJSONObject(i);
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("level",
										Integer.toString(CurrLevel) + "楼");
								String comment_author = item_content.getString("commenter");
								map.put("real_author", comment_author);
								if (art_author != null
										&& art_author.compareTo(comment_author) == 0) {
									map.put("author", "作者");
								} else {
									map.put("author", comment_author);
								}
								map.put("send_time",
										AppConfig.ConverUnixTime2Str(item_content.getLong("post_time")));
								map.put("content", item_content.getString("content"));
								map.put("id", item_content.getInt("id"));
								map.put("up", item_content.getInt("up"));
								map.put("down", item_content.getInt("down"));
								content.add(map);

								// Keeps the largest post_time of all batches, whatever order the
								// items come in.
								if (LatestTime < item_content.getLong("post_time")) {
									LatestTime = item_content.getLong("post_time");
								}
								CurrLevel++;
							}
							adpater.notifyDataSetChanged();
							lv_self.setSelection(Focus_Level - 1);
						} else {
							// An empty item_list stops further paging; the list itself is left as
							// it was.
							AppConfig.PrintInfo(getBaseContext(), "没有更多");
							has_more = false;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// ////////////////////////////////////////////////////////////
	// delegate for DoCommentTask
	// ////////////////////////////////////////////////////////////
	private InputStream openDoCommentPost(String http_url) throws IOException {
		// Runs on DoCommentTask's background thread and returns the response stream only for HTTP
		// 200, null for any other code.
		URL url = new URL(http_url);
		URLConnection conn = url.openConnection();
		InputStream in = null;
		if (!(conn instanceof HttpURLConnection)) {
			throw new IOException("Not a Http Connection");
		}

		try {
			HttpURLConnection http_conn = (HttpURLConnection) conn;
			http_conn.setDoInput(true);
			http_conn.setDoOutput(true);
			http_conn.setRequestMethod("POST");
			http_conn.setUseCaches(false);
			http_conn.setRequestProperty("Charset", "UTF-8");
			http_conn.connect();
			DataOutputStream output = new DataOutputStream(
					http_conn.getOutputStream());

			// Form body with UserName, ArtId, CommentContent, SessionKey and ArtAuthor, each key
			// and value URL-encoded.
			String all_content = URLEncoder.encode("UserName", "UTF-8") + "="
					+ URLEncoder.encode(user_name, "UTF-8") + "&"
					+ URLEncoder.encode("ArtId", "UTF-8") + "="
					+ URLEncoder.encode(Integer.toString(art_id), "UTF-8")
					+ "&"
					+ URLEncoder.encode("CommentContent", "UTF-8") + "="
					+ URLEncoder.encode(comment_content, "UTF-8") + "&"
					+ URLEncoder.encode("SessionKey", "UTF-8") + "="
					+ URLEncoder.encode(Long.toString(session_key), "UTF-8") + "&"
					+ URLEncoder.encode("ArtAuthor", "UTF-8") + "="
					+ URLEncoder.encode(art_author, "UTF-8");

			// After URL encoding the body is plain ASCII, so the default charset of getBytes()
			// gives the same bytes as UTF-8.
			output.write(all_content.getBytes());
			output.flush();
			output.close();

			int response = http_conn.getResponseCode();
			if (response == HttpURLConnection.HTTP_OK) {
				in = http_conn.getInputStream();
			}
		} catch (Exception ex) {
			// Any failure inside is rethrown as an IOException, which DoCommentTask catches and
			// turns into a null result.
			throw new IOException("error connecting");
		}
		return in;
	}

	private class DoCommentTask extends
			AsyncTask<String, Void, String> {
		InputStream input_stream = null;

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				input_stream = openDoCommentPost(params[0]);
				if (input_stream == null) {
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
			// Closes the "submitting" spinner created by the send button.
			progress_dialog.dismiss();

			if (result != null && result.length() > 0
					&& result.charAt(0) == '0') {
				try {
					String str = result.substring(1);
					JSONTokener jsonParser = new JSONTokener(str);
					JSONObject root = (JSONObject) jsonParser.nextValue();
					char status = (char) root.getInt("status");
					if (status == '\0') {
						// Result 1 reports success and 2 failure; other codes are silent, and the
						// list is left unchanged either way.
						switch (root.getInt("result")) {
						case 1:
							AppConfig.PrintInfo(getBaseContext(), "评论成功！,请稍后查看！");
							break;
						case 2:
							AppConfig.PrintInfo(getBaseContext(), "失败");
						default:
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// ////////////////////////////////////////////////////////////
	// delegate for OptCommentTask
	// ////////////////////////////////////////////////////////////
	private class OptCommentTask extends
			AsyncTask<String, Void, String> {
		/**
		 * Closed by doInBackground once read.
		 */
		InputStream input_stream = null;
		// the comment and vote this request was sent for, even if another is tapped meanwhile
		int pressed_pos = FetchCommentActivity.this.pressed_pos, up_or_down = FetchCommentActivity.this.up_or_down;

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				input_stream = AppConfig.openHttpConnGet(params[0]);
				if (input_stream == null) {
					result = null;
				} else {
					try {
						result = AppConfig.ReadInputStream(input_stream);
					} finally {
						input_stream.close();
					}
				}
			} catch (IOException e) {
				result = null;
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (progress_dialog != null) {
				progress_dialog.dismiss();
			}

			if (result != null && result.length() > 0
					&& result.charAt(0) == '0') {
				try {
					String str = result.substring(1);
					JSONTokener jsonParser = new JSONTokener(str);
					JSONObject root = (JSONObject) jsonParser.nextValue();
					char status = (char) root.getInt("status");
					if (status == '\0') {
						switch (root.getInt("result")) {
						case 1:
							AppConfig.PrintInfo(getBaseContext(), "操作成功！");
							// On success the local count is raised by one instead of refetching: a
							// row showing 4 up votes shows 5.
							if (pressed_pos >= 0) {
								HashMap<String, Object> item = content.get(pressed_pos);
								if (up_or_down == 1) {
									item.put(
											"up",
											Integer.parseInt(item.get("up")
													.toString()) + 1);
								} else {
									item.put(
											"down",
											Integer.parseInt(item.get("down")
													.toString()) + 1);
								}
								// Removing the map and inserting it back at the same index keeps
								// row order; notifyDataSetChanged then redraws the updated counts.
								content.remove(pressed_pos);
								content.add(pressed_pos, item);
								adpater.notifyDataSetChanged();
							}
							break;
						case 2:
							AppConfig.PrintInfo(getBaseContext(), "失败");
							break;
						case 3:
							// Result 3 means this user already voted on the comment, so the counts
							// stay as they are.
							AppConfig.PrintInfo(getBaseContext(), "您已处理过这条评论");
							break;
						default:
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
