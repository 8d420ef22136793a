package com.calterix.android.locator.webservices;

import android.os.Handler;
import android.os.Message;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts SOAP 1.2 envelopes to serviceURL, with the method element in serviceNamespace, and
 * returns the raw response text.
 */
public class LocatorBaseWebService {

	private static final int TIMEOUT_IN_MS = 10000;

	protected String serviceURL;
	private final String serviceNamespace;

	public LocatorBaseWebService(String serviceURL, String serviceNamespace) {
		this.serviceURL = serviceURL;
		this.serviceNamespace = serviceNamespace;
	}

	/**
	 * Only calls started after this use the new URL.
	 */
	public void renameServiceUrl(String newServiceUrl) {
		serviceURL = newServiceUrl;
	}

	/**
	 * Blocks until the answer is read; params is inserted as ready-made XML between the method tags.
	 * Throws on a failed connection or an HTTP error status.
	 */
	protected String callOrThrow(String methodName, String params) throws Exception {
		String query = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
				+ "<soap12:Body><" + methodName + " xmlns=\"" + serviceNamespace + "\">" + params
				+ "</" + methodName + "></soap12:Body></soap12:Envelope>";
		byte[] body = query.getBytes("UTF-8");

		HttpURLConnection rc = (HttpURLConnection) new URL(serviceURL).openConnection();
		rc.setConnectTimeout(TIMEOUT_IN_MS);
		rc.setReadTimeout(TIMEOUT_IN_MS);
		rc.setRequestMethod("POST");
		rc.setDoOutput(true);
		rc.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		rc.setRequestProperty("Content-Length", Integer.toString(body.length));
		try {
			OutputStream out = rc.getOutputStream();
			out.write(body);
			out.close();

			InputStreamReader read = new InputStreamReader(rc.getInputStream(), "UTF-8");
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[8192];
			int count;
			while ((count = read.read(buffer)) != -1) {
				sb.append(buffer, 0, count);
			}
			read.close();
			return sb.toString();
		} finally {
			rc.disconnect();
		}
	}

	/**
	 * The same call on a worker thread. The answer reaches handler on its own thread:
	 * what == 0 with the response text in obj, or what == 1 on failure.
	 */
	protected void callAsync(final String methodName, final String params, final Handler handler) {
		new Thread("WebServiceCall_" + methodName) {
			@Override
			public void run() {
				Message msg = Message.obtain();
				try {
					msg.obj = callOrThrow(methodName, params);
					msg.what = 0;
				} catch (Exception e) {
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
}
