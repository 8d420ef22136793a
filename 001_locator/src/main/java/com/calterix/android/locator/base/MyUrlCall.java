/*
 * Opens an HTTP connection to a URL string and reads one buffer of up to 2000 bytes of the
 * response through readStream.
 */
package com.calterix.android.locator.base;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyUrlCall {

	private void readStream(InputStream aIn) {

		try {
			int lBufSize = 2000;
			byte[] 	lBuffer = new byte[lBufSize];
			aIn.read(lBuffer);
			
		} catch (Exception e) {
			e.getMessage();
		}
	}

	public String doCall(String aUrl) {

		String responText = "";

		try {
			URL lUrl = new URL(aUrl);
			HttpURLConnection lUrlConnection = (HttpURLConnection) lUrl
					.openConnection();
			InputStream lIn = new BufferedInputStream(
					lUrlConnection.getInputStream());
			try {
				readStream(lIn);
			} finally {
				// Closing in finally releases the stream even when reading fails, and the outer
				// catch means doCall never throws.
				lIn.close();
			}

		} catch (Exception e) {
			e.getMessage();
		}
		return responText;
	}
}
