package com.app.papa;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Edits the logged-in user's own profile (sex, city, email, description), prefilled from the
 * profile screen's extras.
 */
public class UpdateSelfActivity extends ReturnActivity {
	private RadioGroup rg_sex;
	private EditText et_city, et_email, et_desc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_self);
		rg_sex = (RadioGroup) findViewById(R.id.rg_update_self_sex);
		et_city = (EditText) findViewById(R.id.et_update_self_city);
		et_email = (EditText) findViewById(R.id.et_update_self_email);
		et_desc = (EditText) findViewById(R.id.et_update_self_desc);
		Intent intent = getIntent();
		rg_sex.check(intent.getIntExtra("sex", 1) == 1 ? R.id.rb_update_self_male : R.id.rb_update_self_female);
		((TextView) findViewById(R.id.tv_update_self_reg_time))
				.setText("注册时间:" + AppConfig.ConverUnixTime2Str(intent.getLongExtra("reg_time", 0)));
		et_city.setText(intent.getStringExtra("city"));
		et_email.setText(intent.getStringExtra("email"));
		et_desc.setText(intent.getStringExtra("desc"));
	}

	// the save button
	public void onClick(View v) {
		SharedPreferences shared_data = getSharedPreferences("papa", MODE_PRIVATE);
		String sex = rg_sex.getCheckedRadioButtonId() == R.id.rb_update_self_male ? "1" : "2";
		new FormPostTask() {
			@Override
			void onResult(int result) {
				if (result == 1) {
					AppConfig.PrintInfo(UpdateSelfActivity.this, "修改成功");
					finish();
				} else {
					AppConfig.PrintInfo(UpdateSelfActivity.this, "修改失败");
				}
			}
		}.execute(AppConfig.ServerURL + "papa_update_self", FormPostTask.form("UserName",
				shared_data.getString("user", ""), "SessionKey", Long.toString(shared_data.getLong("session_key", 0)),
				"Sex", sex, "City", et_city.getText().toString(), "Email", et_email.getText().toString(),
				"Desc", et_desc.getText().toString()));
	}
}
