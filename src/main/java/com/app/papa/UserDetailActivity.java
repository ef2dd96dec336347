/*
 * Shows a read-only profile of another user. onCreate reads the target name, sex, registration
 * time, email, city and description from the launching Intent and fills the views. It then loads a
 * locally stored head image through AppConfig.ReadHeadImg, keyed by the target name, and keeps it
 * in bmp_img so onImgClick can show it enlarged later. onResume and onPause forward to
 * MobclickAgent, and the home button and the menu return item both close the screen with a slide
 * animation.
 */
package com.app.papa;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class UserDetailActivity extends Activity{
    private ImageView iv_head;
    private TextView tv_email,tv_city,tv_selfdesc,tv_sex,tv_reg_time;
    private String target_name,Email=null,City=null, SelfDesc=null;
    private long reg_time;
    private int sex;
    /**
     * Stays null when no local head image exists for target_name; onImgClick checks this to choose
     * between a notice and the enlarged dialog.
     */
    private Bitmap bmp_img=null;
    private SharedPreferences shared_data;
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_detail);
        shared_data=getSharedPreferences("papa",MODE_PRIVATE);
        editor=shared_data.edit();
        tv_email=(TextView)findViewById(R.id.tv_user_detail_email);
        tv_city=(TextView)findViewById(R.id.tv_user_detail_city);
        tv_selfdesc=(TextView)findViewById(R.id.tv_user_detail_desc);
        iv_head=(ImageView)findViewById(R.id.iv_user_detail_head);
        tv_reg_time=(TextView)findViewById(R.id.tv_user_detail_reg_time);
        tv_sex=(TextView)findViewById(R.id.tv_user_detail_sex);
        ActionBar actionBar=getActionBar();
        if(actionBar!=null){
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Intent intent=this.getIntent();
        target_name=intent.getStringExtra("target");
        // Missing extras default to 0. An absent sex therefore falls to the female label below,
        // and an absent reg_time is formatted as Unix time 0.
        sex=intent.getIntExtra("sex",0);
        reg_time=intent.getLongExtra("reg_time",0);
        Email=intent.getStringExtra("email");
        City=intent.getStringExtra("city");
        SelfDesc=intent.getStringExtra("desc");

        if(sex==1){tv_sex.setText("性别:男");}else{tv_sex.setText("性别:女");}
        tv_reg_time.setText(AppConfig.ConverUnixTime2Str(reg_time));

        // Each null check keeps the layout's own text when the caller did not pass that extra.
        if(Email!=null){
            tv_email.setText(Email);
        }
        if(City!=null){
            tv_city.setText(City);
        }
        if(SelfDesc!=null){
            tv_selfdesc.setText(SelfDesc);
        }
        // This is only a local lookup; when it returns null, the layout's default image stays in
        // place.
        bmp_img=AppConfig.ReadHeadImg(target_name);
        if (bmp_img!=null){
            Log.i("local","local head img:"+target_name+" yes");
            iv_head.setImageBitmap(bmp_img);
        }

    }


    @Override
    public void onResume(){
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause(){
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.only_return, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        return MenuChoice(item);
    }

    /**
     * The up arrow (android.R.id.home) and the return item share one case.
     * overridePendingTransition is called right after finish so the exit uses the left-to-right
     * slide. True is returned for every item, so unlisted items are also reported as handled.
     */
    private boolean MenuChoice(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home:
            case R.id.only_return_return:
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                break;
        }
        return true;
    }

    /**
     * With no bitmap this shows a short notice. Otherwise it inflates dialog_photo_entry and shows
     * the same bitmap, larger, in an AlertDialog.
     */
    public void onImgClick(View v){
        if(bmp_img==null){
            AppConfig.PrintInfo(UserDetailActivity.this,"还没有头像");
        }else{
            AlertDialog img_dialog=new AlertDialog.Builder(UserDetailActivity.this).create();
            View content_view= LayoutInflater.from(this).inflate(R.layout.dialog_photo_entry,null);
            ImageView iv_large=(ImageView)content_view.findViewById(R.id.iv_large_dig_photo_entry);
            iv_large.setImageBitmap(bmp_img);
            img_dialog.setView(content_view);
            img_dialog.show();
        }
    }
}
