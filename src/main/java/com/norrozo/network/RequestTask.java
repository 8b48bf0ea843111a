package com.norrozo.network;

import android.os.AsyncTask;

import com.norrozo.custom.AppDebugLog;
import com.norrozo.data.AppConstant;
import com.norrozo.parser.ParseManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs a request body (params[1]) to a URL (params[0]), parses the answer with the ParseManager
 * method of its request type on the background thread (a failed request is parsed as null), and
 * hands back through the delegate's backgroundActivityComp on the UI thread.
 */
public class RequestTask extends AsyncTask<String, Integer, String> {

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 20000;

	public RequestTaskDelegate delegate;
	private String url;
	private AppConstant.HttpRequestType type;
	private Object obj;

	public RequestTask(String url, AppConstant.HttpRequestType type, Object obj) {
		this.url = url;
		this.type = type;
		this.obj = obj;
	}

	@Override
	protected String doInBackground(String... params) {
		String requestURL = (params != null && params.length > 0 && params[0] != null) ? params[0] : url;
		String postContent = (params != null && params.length > 1 && params[1] != null) ? params[1] : "";

		String response = sendPostRequest(requestURL, postContent);

		try {
			switch (type) {
				case LatestApplicationRequest:
					ParseManager.parseLatestApplicationResponse(response, obj);
					break;
				case FAQRequest:
					ParseManager.parseFAQResponse(response);
					break;
				default:
					break;
			}
		} catch (Exception e) {
			AppDebugLog.println("Exception in parsing of RequestTask : " + e.getLocalizedMessage());
		}
		return response;
	}

	/**
	 * Returns the answer body, or null when the request fails or the status is not 200.
	 */
	private String sendPostRequest(String requestURL, String postContent) {
		HttpURLConnection connection = null;
		try {
			AppDebugLog.println("In sendPostRequest of RequestTask : " + requestURL);
			connection = (HttpURLConnection) new URL(requestURL).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// a POST is not retried on a kept-alive connection the server has closed
			connection.setRequestProperty("Connection", "close");

			byte[] body = postContent.getBytes("UTF-8");
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream outputStream = connection.getOutputStream();
			outputStream.write(body);
			outputStream.flush();
			outputStream.close();

			int statusCode = connection.getResponseCode();
			AppDebugLog.println("statusCode in sendPostRequest of RequestTask : " + statusCode);
			if (statusCode != HttpURLConnection.HTTP_OK) {
				return null;
			}

			InputStream inputStream = connection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line).append('\n');
			}
			reader.close();
			return builder.toString().trim();
		} catch (Exception e) {
			AppDebugLog.println("Exception in sendPostRequest of RequestTask : " + e.getLocalizedMessage());
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String response) {
		AppDebugLog.println("In onPostExecute of RequestTask : " + type);
		if (delegate != null) {
			delegate.backgroundActivityComp(response, type);
		}
	}
}
