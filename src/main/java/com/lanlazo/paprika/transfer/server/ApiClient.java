/*
 * Sends a JSON body by HTTP POST and returns the reply parsed as a JSONObject. request lets
 * LocalInfoBase objects add their fields to the body. requestJson turns the body into text and
 * parses the reply. sendRequest opens the connection, sets the headers and auth, writes the body
 * and reads the whole reply. The open connection is kept in a field so cancel, called from another
 * thread, can disconnect it. A shared flag turns such a cancel into an IOException.
 */
package com.lanlazo.paprika.transfer.server;

import android.text.TextUtils;
import android.util.Base64;

import com.lanlazo.paprika.transfer.AuthTokenValue;
import com.lanlazo.paprika.transfer.local.LocalInfoBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

	// http client
	private HttpURLConnection mConn;
	/**
	 * Cleared just before connect and set by cancel, so the checks after connect and after the
	 * status read can see a cancel made during the request.
	 */
	private AtomicBoolean mCancelled = new AtomicBoolean(true);
	/**
	 * Read timeout in seconds, multiplied by 1000 for the connection; 0 or less keeps the
	 * connection's default.
	 */
	private int mReadTimeout;

	// param & connection & response state
	public String apiKey;
	public AuthTokenValue authToken;
	/**
	 * Reset to 0 at the start of each request, so a failure before the status arrives leaves 0.
	 */
	public int responseCode;


	/**
	 * Each call opens a fresh connection and the finally block closes the reader and disconnects
	 * it, so the connection is never reused.
	 */
	private String sendRequest(URL url, String param) throws IOException {
		Reader in;

		this.responseCode = 0;

		mConn = (HttpURLConnection)url.openConnection();

		mConn.setConnectTimeout(10000);
		if (this.mReadTimeout > 0) {
			mConn.setReadTimeout(this.mReadTimeout * 1000);
		}
		mConn.setDoInput(true);


		mConn.setRequestProperty("User-Agent", "paprika/1.0");
		mConn.setRequestProperty("Paprika-Key", this.apiKey);
		mConn.setRequestProperty("Content-Type", "application/json");

		// A bearer token takes priority; Basic auth is used only when the token is empty and both
		// device id and password are non-empty; otherwise no Authorization header is sent.
		if (authToken != null) {
			if (!TextUtils.isEmpty(authToken.getToken())) {
				mConn.setRequestProperty("Authorization", "Bearer " + authToken.getToken());
			} else if (!TextUtils.isEmpty(authToken.getDeviceId()) && !TextUtils.isEmpty(authToken.getDevicePassword())) {
				// For example, id "d1" and password "pw" encode the text "d1:pw"; NO_WRAP keeps
				// the header value on one line with no trailing newline.
				String credentials = android.util.Base64.encodeToString((authToken.getDeviceId() + ":" + authToken.getDevicePassword()).getBytes(), Base64.NO_WRAP);
				mConn.setRequestProperty("Authorization", "Basic " + credentials);
			}
		}
		mConn.setRequestMethod("POST");

		// Output must be enabled before connect; with a null body the POST is sent with no body.
		if (param != null) {
			mConn.setDoOutput(true);
		}

		mCancelled.set(false);
		mConn.connect();
		// A cancel that arrived while connecting is turned into an IOException here instead of
		// going on to write the body.
		if (mCancelled.get()) {
			cancel();
			throw new IOException("received close event.");
		}

		if (param != null) {
			// write request body
			OutputStream out = mConn.getOutputStream();
			Writer writer = new OutputStreamWriter(out);
			writer.write(param);
			writer.close();
		}


		// get response
		this.responseCode = mConn.getResponseCode();

		if (mCancelled.get()) {
			cancel();
			throw new IOException("received close event.");
		}

		Writer writer = new StringWriter();
		in = new BufferedReader(new InputStreamReader(mConn.getInputStream()));

		// The reply is copied in 8K-char chunks into the StringWriter until the reader returns -1.
		char[] buffer = new char[1024 * 8];
		int len;
		try {
			while ((len = in.read(buffer)) != -1) {
				writer.write(buffer, 0, len);
			}
		} catch (NullPointerException e) {
			throw new IOException(e.getMessage());
		} catch (IllegalStateException e) {
			throw new IOException(e.getMessage());
		} finally {
			in.close();
			cancel();
		}

		return writer.toString();

	}

	/**
	 * A null request sends no body; an empty or whitespace-only reply yields an empty JSONObject;
	 * malformed JSON throws JSONException.
	 */
	public JSONObject requestJson(URL url, JSONObject request) throws IOException, JSONException {

		// serialize request body
		String reqString = null;
		if (request != null) {
			reqString = request.toString();
		}

		// send request
		String resString = sendRequest(url, reqString).trim();

		// parse response
		JSONObject rv;
		if (resString.length() > 0) {
			try {
				rv = new JSONObject(resString);
			} catch (JSONException e) {
				throw e;
			}

		} else {
			rv = new JSONObject();
		}

		return rv;
	}

	/**
	 * Every non-null local writes into the same object, so the caller's request is changed in
	 * place; a null request is replaced by a new object only when at least one local is passed.
	 */
	public final JSONObject request(URL url, JSONObject request, LocalInfoBase... locals) throws IOException, JSONException {
		JSONObject rv = request;

		for (LocalInfoBase local : locals) {
			if (rv == null) rv = new JSONObject();
			if (local != null) local.fillJson(rv);
		}

		return requestJson(url, rv);
	}

	/**
	 * Does nothing before the first request; otherwise it marks the request cancelled and
	 * disconnects, which makes a blocked read in sendRequest fail.
	 */
	public final void cancel() {
		if (mConn != null) {
			mCancelled.set(true);
			mConn.disconnect();
		}
	}
}
