package com.app.papa;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import android.os.AsyncTask;

/**
 * Posts a form to one of the server's programs (execute(url, body)) and hands the reply's result
 * code to onResult: -1 when no valid reply came.
 */
abstract class FormPostTask extends AsyncTask<String, Void, Integer> {
	/** "k1=v1&k2=v2", keys and values URL-encoded */
	static String form(String... kv) {
		StringBuilder body = new StringBuilder();
		try {
			for (int i = 0; i < kv.length; i += 2)
				body.append(i > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body.toString();
	}

	@Override
	protected Integer doInBackground(String... params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "UTF-8");
			DataOutputStream output = new DataOutputStream(conn.getOutputStream());
			output.write(params[1].getBytes("UTF-8"));
			output.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return -1;
			InputStream in = conn.getInputStream();
			String reply = AppConfig.ReadInputStream(in);
			in.close();
			if (reply.length() <= 0 || reply.charAt(0) != '0')
				return -1;
			JSONObject root = new JSONObject(reply.substring(1));
			return root.getInt("status") == 0 ? root.getInt("result") : -1;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	protected void onPostExecute(Integer result) {
		onResult(result);
	}

	abstract void onResult(int result);
}
