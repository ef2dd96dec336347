/*
 * Lists one row per chat partner from the chat table in AppConfig.db, newest first, and opens that
 * partner's conversation on tap. onCreate binds MyAdapter to the content list, which it shares
 * with onResume and onPause: onResume refills it from queryChats and onPause empties it, so each
 * return to the screen rebuilds the rows without duplicates. MyAdapter draws each row and swaps
 * underscore-wrapped numbers in the message text for face images. The screen needs AppConfig.db to
 * have been opened beforehand; without it the activity closes during creation.
 */
package com.app.papa;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//聊天概览界面
public class ChatMainActivity extends ListActivity {
	private MyAdapter adpater;
	private SharedPreferences shared_data;
	private SharedPreferences.Editor editor;
	/**
	 * Backing list owned by the activity and handed to MyAdapter by reference, so changes here
	 * show after notifyDataSetChanged; each map holds user_name, first and time strings.
	 */
	private ArrayList<HashMap<String, Object>> content;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.chat_main);
		shared_data = getSharedPreferences("papa", MODE_PRIVATE);
		editor = shared_data.edit();
		content = new ArrayList<HashMap<String, Object>>();
		adpater = new MyAdapter(this, content);
		setListAdapter(adpater);
		ActionBar actionBar = getActionBar();
		if( actionBar != null ){
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		// Calling finish() inside onCreate makes Android skip onStart and onResume, so queryChats
		// never runs against a null database.
		if( AppConfig.db == null ){
			AppConfig.PrintInfo(this, "无法查看聊天记录，请检查内存卡空间是否足够");
			this.finish();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		//友盟
		MobclickAgent.onResume(this);
		
	    try{
		    // Rows are appended to content, which onPause emptied, so the list mirrors this query
		    // each time the screen returns.
		    Cursor c = queryChats();
		    while( c.moveToNext() ){
		    	String chat_name = c.getString(c.getColumnIndex("chat_user"));
		    	String chat_content = c.getString(c.getColumnIndex("chat_content"));
		    	String chat_time = c.getString(c.getColumnIndex("chat_time"));
		    	HashMap<String, Object> item = new HashMap<String, Object>();
		    	item.put("user_name", chat_name);
		    	item.put("first", chat_content);
		    	item.put("time", chat_time);
		    	content.add( item );
		    }
		    // With no rows the list is already empty from creation or onPause, so no refresh is
		    // needed.
		    if( c.getCount() > 0 ){
		    	adpater.notifyDataSetChanged();
		    }
		    c.close();
	    } catch (SQLException e){
	    	AppConfig.PrintInfo(this, "查询失败");
	    }
	}
	
	// The rows to list, as chat_user, chat_content and chat_time. ChatDetailActivity lists one
	// conversation instead.
	protected Cursor queryChats() {
		    // Grouping by chat_user gives each partner one row, and the ordering puts partners
		    // with the latest chat_time first.
		    String sql = "SELECT chat_user,chat_content,chat_time FROM tbchat GROUP BY chat_user HAVING COUNT(*)>0 ORDER BY chat_time desc";
		    return AppConfig.db.rawQuery(sql, null);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		//友盟
		MobclickAgent.onPause(this);
		// Emptying the list here is what keeps the next onResume from adding the same rows twice.
		content.clear();
		adpater.notifyDataSetChanged();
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
	 * Both the up arrow and the return item close the screen; every item, handled or not, is
	 * reported as consumed by returning true.
	 */
	private boolean MenuChoice(MenuItem item){
        switch(item.getItemId()){
        case android.R.id.home:
        case R.id.only_return_return:
        	this.finish();
        	break;
        default:
        	break;
        }
        return true;
    }
	
	@Override  
    public void onListItemClick(ListView parent, View v, int position, long id) {
		// getItemAtPosition hands back MyAdapter.getItem, the same map built in onResume, so
		// user_name names the partner to open.
		HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
		// The detail screen is started by action name and receives the partner as chat_name.
		Intent intent = new Intent("PaPaChatDetail");
		intent.putExtra("chat_name", item.get("user_name").toString());
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	//自定义适配器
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
			return chatList.get( position );
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id, since rows carry no database key here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChatHolder chatHolder = null;  
            // Holder pattern: a newly inflated row caches its three TextViews in a ChatHolder tag,
            // and recycled rows reuse it instead of looking the views up again.
            if (convertView == null) {  
                chatHolder = new ChatHolder();  
                convertView = inflater.inflate(R.layout.chat_main_list, null);   
                chatHolder.tv_user = (TextView) convertView.findViewById(R.id.user_chat_main_list);  
                chatHolder.tv_time =  (TextView) convertView.findViewById(R.id.time_chat_main_list);
                chatHolder.tv_first =  (TextView) convertView.findViewById(R.id.first_chat_main_list);  
                convertView.setTag(chatHolder);  
            } else {  
                chatHolder = (ChatHolder) convertView.getTag();  
            }  
            HashMap<String, Object> item = chatList.get(position);
            chatHolder.tv_user.setText(item.get("user_name").toString());
            
            //处理可能的表情
            final String src_content = item.get("first").toString();
		    SpannableString sp = new SpannableString( src_content );
		    // Scans for pairs of underscores; each opening '_' moves curr_head just past it, so a
		    // closing '_' can become the next opening one. For "_a_5_": the pair at 0..2 holds
		    // "a", fails parseInt and is skipped; the scan restarts at 1, pairs 2..4 around "5"
		    // and spans indices 2 through 4.
		    int start, curr_head = 0;
		    while( (start = src_content.indexOf('_',curr_head)) >= 0 ){
		    	curr_head = start+1;
		        int end = src_content.indexOf('_',curr_head);
		        if( end < 0 )break;
		        // Adjacent underscores ("__") enclose nothing and stay plain text.
		        if( start+1 < end ){
		        	String face_name = src_content.substring(start+1, end);
		        	// Names longer than six characters are rejected before parsing.
		        	if( face_name == null || face_name.length() <=0 || face_name.length() > 6 )continue;
		        	int face_offset;
		        	try{
		        	    face_offset = Integer.parseInt(face_name);
		        	} catch (java.lang.NumberFormatException e){
		        		continue;
		        	}
		        	// Only offsets 0 to 15 select a face; other numbers stay as text.
		        	if( face_offset <0 || face_offset >=16 )continue;
		        	
		            // The offset is added to grin_face_001's resource id, so the faces are taken
		            // from consecutive ids.
		            final Drawable my_face = getResources().getDrawable(R.drawable.grin_face_001+face_offset);
		            // Each face is drawn as a 30dp square, converted to pixels by
		            // AppConfig.dip2px.
		            my_face.setBounds(0, 0,AppConfig.dip2px(getBaseContext(), 30), AppConfig.dip2px(getBaseContext(), 30));
		            ImageSpan span = new ImageSpan(my_face,ImageSpan.ALIGN_BOTTOM);
		            // end+1 makes the span cover both underscores, so the image replaces the whole
		            // token such as "_3_".
		            sp.setSpan(span, start, end+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        }
		    }
		    chatHolder.tv_first.setText(sp);
		    
            chatHolder.tv_time.setText(item.get("time").toString()); 
            return convertView;  
		}
		
		//定义列表内容
		private class ChatHolder {  
	        private TextView tv_user; 
	        private TextView tv_time;
	        private TextView tv_first;    
	    } 
	}
	
    /**
     * Binds Bitmap data into ImageViews for a SimpleAdapter; returning false hands every other
     * view and data pair back to SimpleAdapter's default binding.
     */
    private class MyViewBinder implements SimpleAdapter.ViewBinder {  
          
        @Override  
        public boolean setViewValue(View view, Object data,  
                String textRepresentation) {  
            boolean bool = false;  
            if (view instanceof ImageView && data instanceof Bitmap) {  
                ImageView iv = (ImageView) view;  
                Bitmap bmp = (Bitmap) data;  
                iv.setImageBitmap(bmp);  
                bool = true;  
            }  
              
            return bool;  
        }  
    };
}
