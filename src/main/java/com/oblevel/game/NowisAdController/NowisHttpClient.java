/*
 * Sends one-off HTTP requests off the caller's thread and hands each reply's body, read as UTF-8,
 * to the handler field. That field is read when the reply arrives, not when the request starts, so
 * a handler set after the call but before the reply still receives it.
 */
package com.oblevel.game.NowisAdController;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a request on a thread of its own. Params, when not empty, go as a form POST body, else a
 * GET. The reply's body goes to the response handler, where one is set; a failure calls none.
 */
public class NowisHttpClient {

	NowisResponseHandler	mResponseHandler;

	public void setResponseHandler(NowisResponseHandler responseHandler)
	{
		mResponseHandler = responseHandler;
	}

	public void sendHttpRequest(final String url, final String params)
	{
		Log.d("Nowis", "request: " + url + " " + params);
		// Each call starts a new thread, so replies can reach the handler in any order, and on a
		// thread other than the caller's.
		new Thread() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
					// A null params throws here inside the try and is caught below, so nothing is
					// sent and no handler runs.
					if ( params.length() > 0 ) {
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = conn.getOutputStream();
						out.write(params.getBytes("UTF-8"));
						out.close();
					}
					// A failed connection or an HTTP error status throws from getInputStream, so
					// only successful replies reach the handler.
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int count;
					while ( (count = in.read(buffer)) != -1 )
						body.write(buffer, 0, count);
					in.close();
					if ( mResponseHandler != null )
						mResponseHandler.handle(body.toString("UTF-8"));
				} catch (Exception e) {
					// Failures are only printed; the caller is never told.
					e.printStackTrace();
				}
			}
		}.start();
	}
}
