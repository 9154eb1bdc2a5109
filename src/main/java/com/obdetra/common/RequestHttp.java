/*
 * Sends one form-encoded POST off the main thread and hands the response body to a callback.
 * request flattens the JSON params into name-value pairs by calling toString on each value, then
 * starts the task. doInBackground runs the POST, and onPostExecute delivers the result on the UI
 * thread. Since an AsyncTask can be executed only once, each instance serves a single request.
 */
package com.obdetra.common;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestHttp extends AsyncTask<Void, Void, Void> {
	String result = "";
	String url = "";
	List<NameValuePair> nameValuePairs = null;
	Callback listener;

	public interface Callback {
		void responseHttp(String result);
	}

	public void request(String url, JSONObject params, Callback listener) {
		this.url = url;

		// A null or empty params object gives an empty form body rather than an error.
		nameValuePairs = new ArrayList<>(1);

		if (params != null) {
			if (params.length() > 0) {
				for (int i = 0; i < params.names().length(); i++) {
					try {
						Log.v("javara", "key = " + params.names().getString(i) + ", value = "
								+ params.get(params.names().getString(i)));

						String key = params.names().getString(i);
						Object value = params.get(key);

						nameValuePairs.add(new BasicNameValuePair(key, value.toString()));

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Without a callback, the response is still fetched but then discarded.
		if (listener != null) this.listener = listener;

		this.execute();
	}

	protected void onPreExecute() {
		super.onPreExecute();
	}

	protected void onPostExecute(Void _void) {
		if (this.listener != null) listener.responseHttp(result);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			result = goHttpPost(url, nameValuePairs);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the body of a successful reply. Any failure, including a status of 300 or above,
	 * which BasicResponseHandler raises as an exception, is logged and gives an empty string. As a
	 * result, the callback cannot tell an error from an empty reply.
	 */
	public String goHttpPost(String url, List<NameValuePair> nameValuePairs)
			throws ClientProtocolException, IOException {

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);

		String responseBody = "";

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		BasicResponseHandler basicResponseHandler = new BasicResponseHandler();
		try {
			responseBody = httpClient.execute(httpPost, basicResponseHandler);
		} catch (Exception e) {
			Log.d("javara", "goHttpPost::host : " + url);
			e.printStackTrace();
		}
		// A new client is built for each call, and it is shut down on every path so its
		// connections are released.
		httpClient.getConnectionManager().shutdown();

		return responseBody;
	}
}
