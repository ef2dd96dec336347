package com.app.papa;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Registers a new user name with a password, then leads to the login screen.
 */
public class RegActivity extends ReturnActivity {
	private EditText reg_user, reg_pass;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg);
		reg_user = (EditText) findViewById(R.id.reg_user);
		reg_pass = (EditText) findViewById(R.id.reg_pass);
	}

	// the same checks and messages as the login screen
	public void onClick(View view) {
		String UserName = reg_user.getText().toString();
		String Password = reg_pass.getText().toString();
		if (UserName.length() <= 0) {
			AppConfig.PrintInfo(this, "请输入您的用户名");
		} else if (UserName.length() > 10) {
			AppConfig.PrintInfo(this, "用户名最长为 10");
		} else if (Password.length() <= 0) {
			AppConfig.PrintInfo(this, "请输入您的密码");
		} else if (Password.length() > 12) {
			AppConfig.PrintInfo(this, "密码最长为 12");
		} else {
			new FormPostTask() {
				@Override
				void onResult(int result) {
					if (result == 1) {
						AppConfig.PrintInfo(RegActivity.this, "注册成功");
						startActivity(new Intent("PaPalogin"));
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						finish();
					} else if (result == 3) {
						AppConfig.PrintInfo(RegActivity.this, "用户名已存在");
					} else {
						AppConfig.PrintInfo(RegActivity.this, "注册失败");
					}
				}
			}.execute(AppConfig.ServerURL + "papa_reg", FormPostTask.form("UserName", UserName, "Password", Password));
		}
	}
}
