/*
 * Sends SOAP 1.2 requests by HTTP POST to a service URL and returns the response body as a string.
 * Each call overload wraps the parameters in an element named after the method, in the service
 * namespace, inside a soap12 envelope. It posts this as text/xml and reads the reply in
 * 100000-char chunks. One overload takes the parameters as a sorted map and one as a ready XML
 * fragment. A third also stores each response in a file named by a hash of the whole request. All
 * three return an empty string when anything throws.
 */
package com.calterix.android.maps;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

class BaseWebService {
	
	/**
	 * Not final because renameServiceUrl reassigns it. Each call reads it anew, so a rename
	 * affects only later requests.
	 */
	protected String serviceURL;
	/**
	 * Written as the default xmlns on the method element of every request.
	 */
	private final String serviceNamespace;

	public BaseWebService(String serviceURL, String serviceNamespace) {

		this.serviceURL = serviceURL;
		this.serviceNamespace = serviceNamespace;
	}

        public void renameServiceUrl(String newServiceUrl) {
            serviceURL = newServiceUrl;
        }
	
	/** This method sends a web-service request based on the given parameter.
	 **/
	protected String call(String methodeName, TreeMap<String, String> params) {
				
		// compose your request
		String query = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		query += "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">";
		query += "<soap12:Body>";
		query += "<" + methodeName + " xmlns=\"" + serviceNamespace + "\">";
		// TreeMap iteration puts the parameter elements in ascending key order, so {b=2, a=1}
		// becomes <a>1</a><b>2</b>. Keys and values are inserted exactly as given.
		Set<String> keys = params.keySet();
        Iterator<String> itr = keys.iterator();
        String key;
        String value;
        while (itr.hasNext())  {
    	   key = itr.next();
    	   value = params.get(key);
    	   query += "<"+key+">"+value+"</"+key+">";
        }
		query += "</" + methodeName + ">";
		query += "</soap12:Body>";
		query += "</soap12:Envelope>";

		try {
			// create a url connection
			URL url = new URL(serviceURL);
			HttpURLConnection rc = (HttpURLConnection) url.openConnection();
			rc.setRequestMethod("POST");
			rc.setDoOutput(true);
			rc.setDoInput(true);

			// POST the request
			rc.setRequestProperty("Content-Type",
					"text/xml; charset=utf-8");
			// Content-Length is the UTF-8 byte count of the envelope, which differs from
			// query.length() once non-ASCII characters appear.
			rc.setRequestProperty("Content-Length",
					java.lang.Integer.toString(query.getBytes("UTF-8").length));
			rc.connect();
			OutputStreamWriter out = new OutputStreamWriter(
					rc.getOutputStream());
			out.write(query, 0, query.length());
			out.flush();
			out.close();

			// Responce
			System.out.println("Request sent, reading response ");
			InputStreamReader read = new InputStreamReader(rc
					.getInputStream());
			StringBuilder sb = new StringBuilder();
			// Reads until read returns -1, appending only the chars actually filled on each pass.
			char[] buffer = new char[100000];
			int count; 
			while ((count = read.read(buffer)) != -1) {
				sb.append(buffer,0,count);
			}
			read.close();
			
			rc.disconnect();
			// return Responce
			return sb.toString(); 
		} catch (Exception err) {
			// Every failure yields an empty string, from a malformed URL to an HTTP error status
			// that makes getInputStream throw. Callers therefore cannot tell a failure from an
			// empty reply.
			return "";
		}		
	}
	
	/** This method sends a web-service request based on the given parameter
	 and caches the response in the revision directory.
	 **/
	protected String call(Context context, String methodeName, String params, int revision) {

		// compose your request
		String query = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		query += "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">";
		query += "<soap12:Body>";
		query += "<" + methodeName + " xmlns=\"" + serviceNamespace + "\">";
		query += params;
		query += "</" + methodeName + ">";
		query += "</soap12:Body>";
		query += "</soap12:Envelope>";

		try {
                           // The cache file sits in the revision's directory, named by the hash of
                           // the full envelope. An identical request for the same revision is then
                           // answered from disk with no network access.
                           String dirName = DirTools.getRevisionDir(context, revision);
                           String fileName = dirName + "/" + HashTools.GetHash(query);
                           File file = new File(fileName);

                        // The service is contacted only on a cache miss, and the raw response is
                        // copied to the file in 102400-byte chunks. In both cases the answer is
                        // then read from the file.
                        if(file.exists() == false) {
				// create a url connection
				URL url = new URL(serviceURL);
				HttpURLConnection rc = (HttpURLConnection) url.openConnection();

                                // The wait for a connection is limited to 10 seconds; no read
                                // timeout is set here.
                                rc.setConnectTimeout(10000);
                                rc.getConnectTimeout();

				rc.setRequestMethod("POST");
				rc.setDoOutput(true);
				rc.setDoInput(true);

				// POST the request
				rc.setRequestProperty("Content-Type",
						"text/xml; charset=utf-8");
                                
				rc.setRequestProperty("Content-Length",
                                                Integer.toString(query.getBytes("UTF-8").length));
				rc.connect();
				OutputStreamWriter out = new OutputStreamWriter(
						rc.getOutputStream());
				out.write(query, 0, query.length());
				out.flush();

				// Responce
				System.out.println("Request sent, reading response ");
                                
                                BufferedInputStream sin;
                                FileOutputStream sout;
                                if((sin=new BufferedInputStream(rc.getInputStream()))==null)
                                    	return null;
                                // Written under a temporary name and renamed once complete, so a
                                // response that breaks off leaves no partial file under the cache name.
                                File part = new File(fileName + ".part");
                                sout=new FileOutputStream(part);
                                
                                byte buffer[]=new byte[102400];
                                int c;
                                while((c=sin.read(buffer))>=0) {
                                        if(c>0) {
                                                sout.write(buffer,0,c);
                                        }
                                }
                                sout.flush();
                                sout.close();
                                part.renameTo(file);
			
								rc.disconnect();
                        }

                        // Fresh and cached responses alike are read back from the file as text in
                        // the platform default charset.
                        FileInputStream inputStream = new FileInputStream(file);
                        InputStreamReader read = new InputStreamReader(inputStream);
                        StringBuilder sb = new StringBuilder();
                        char[] buffer = new char[100000];
                        int count;
                        while ((count = read.read(buffer)) != -1) {
                                sb.append(buffer,0,count);
                        }
                        read.close();
			// return Responce
			return sb.toString();
		} catch (Exception err) {
			// An error in the download, the rename or the reading of the cached file also returns
			// an empty string.
			return "";
		}		
	}
	/** This method sends a web-service request based on the given parameter.
	 **/
	protected String call(String methodeName, String params) {

		// compose your request
		String query = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		// Builds the same envelope as the map overload, but params is pasted in verbatim as an XML
		// fragment, and the connection gets a 10-second connect timeout.
		query += "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">";
		query += "<soap12:Body>";
		query += "<" + methodeName + " xmlns=\"" + serviceNamespace + "\">";
		query += params;
		query += "</" + methodeName + ">";
		query += "</soap12:Body>";
		query += "</soap12:Envelope>";

		try {
			// create a url connection
			URL url = new URL(serviceURL);
			HttpURLConnection rc = (HttpURLConnection) url.openConnection();

                        rc.setConnectTimeout(10000);
                        rc.getConnectTimeout();
                        
			rc.setRequestMethod("POST");
			rc.setDoOutput(true);
			rc.setDoInput(true);

			// POST the request
			rc.setRequestProperty("Content-Type",
					"text/xml; charset=utf-8");

                        rc.setRequestProperty("Content-Length",
				Integer.toString(query.getBytes("UTF-8").length));
			rc.connect();
			OutputStreamWriter out = new OutputStreamWriter(
					rc.getOutputStream());
			out.write(query, 0, query.length());
			out.flush();

			// Responce
			System.out.println("Request sent, reading response ");
			InputStreamReader read = new InputStreamReader(rc
					.getInputStream());
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[100000];
			int count; 
			while ((count = read.read(buffer)) != -1) {
				sb.append(buffer,0,count);
			}
			read.close();
			
			rc.disconnect();
			// return Responce
			return sb.toString(); 
		} catch (Exception err) {
			return "";
		}	
	}
		
}
