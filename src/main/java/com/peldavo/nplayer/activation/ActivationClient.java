/*
 * Activates the app against a server: a device identifier is derived from a device UUID and the
 * build model through Certificate, then posted with other device fields as a multipart form on a
 * background AsyncTask, and the JSON reply is checked on the main thread. A reply is accepted only
 * when its code is "200" and Certificate validates the returned activation code for the same UUID
 * and model, which leads to onActivated. Other outcomes, including no network, transport errors
 * and malformed JSON, end in onFailure when a callback is set, unless the task was cancelled. The
 * static helpers repeat the identifier and validation steps for a UUID taken from Util.
 */
package com.peldavo.nplayer.activation;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.peldavo.nplayer.utils.Certificate;
import com.peldavo.nplayer.utils.Util;
import com.peldavo.nplayer.utils.Logger;

import j.a.a.b.b.e;
import j.a.a.b.b.j_2;
import j.a.a.b.b.m.d;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivationClient{
	/**
	 * onFailure receives the static errorCode and either the server's message or an empty string.
	 */
	public interface ActivationCallback{
		public void onActivated(String activationCode);
		public void onFailure(int code, String message);
	}
	private Certificate certificate;
	private String serverUrl;
	private String model;
	private String deviceUuid;
	private String identifier;	
	
	private Context context;
	private ActivationCallback callback;
	
	/**
	 * Passed unchanged as the code of every onFailure call here; nothing in this class assigns it.
	 */
	public static int errorCode;
	
	/**
	 * Holds only the most recent task; calling activate again replaces the reference without
	 * cancelling the earlier task.
	 */
	private ActivationTask activationTask;
	

	public void cancelActivation() {
		if(activationTask != null){
			// cancel(true) may interrupt doInBackground, and a cancelled AsyncTask skips
			// onPostExecute, so the callback gets no notice.
			activationTask.cancel(true);

			activationTask = null;	
		}
		
	}
	/**
	 * Derives the identifier from the UUID that Util reports rather than a caller-supplied one,
	 * and returns it uppercased.
	 */
	public static String generateIdentifier(Context context){
		String uuid = Util.getNewDeviceUUID(context);
		Certificate cert = new Certificate();
		return cert.getIdentifier(uuid, Build.MODEL).toUpperCase();
	}
	
 	/**
 	 * Checks a stored activation code against this device's UUID and model, the same test
 	 * onPostExecute applies to a fresh code.
 	 */
 	public static boolean verifyCertificate(Context context, String activationCode){
		String uuid = Util.getNewDeviceUUID(context);
		Certificate cert = new Certificate();
		
		return cert.isValidCertificate(uuid, Build.MODEL, activationCode);
	}
	
	/**
	 * The identifier sent to the server and the later certificate check both use deviceUuid and
	 * Build.MODEL, so the request and the check of its reply refer to the same device values.
	 */
	public ActivationClient(Context context, String serverUrl, String deviceUuid, ActivationCallback callback){
		this.certificate = new Certificate();
		this.serverUrl = serverUrl;
		this.model = Build.MODEL;

		this.context = context;
		
		String identifier = certificate.getIdentifier(deviceUuid, model);
		
		this.deviceUuid = deviceUuid;
		this.identifier = identifier;
		this.callback = callback;
	}
	
	
	public void activate(){
		// Without Wi-Fi or cellular according to Util, failure is reported synchronously with an
		// empty message and no task starts.
		if(Util.isWifi(context) || Util.isCellular(context)){
			activationTask = new ActivationTask();
			activationTask.execute();
		} else {
			if(this.callback != null){
				this.callback.onFailure(errorCode, "");
			}
		}
	}
	/**
	 * Runs the request on a background thread and hands the parsed JSON, or null, to onPostExecute
	 * on the main thread.
	 */
	private class ActivationTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Any exception in building, sending or parsing is caught here and yields null, which
			// onPostExecute turns into onFailure with an empty message.
			try {
				HashMap<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("model", model);
				paramMap.put("identifier", identifier);
				
				String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				paramMap.put("android_id", androidId);
				
			    PackageInfo pInfo;
				// A missing package only drops versionName and versionCode; the request still goes
				// out.
				try {
					pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					paramMap.put("versionName", pInfo.versionName);
					paramMap.put("versionCode", "" + pInfo.versionCode);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				
				paramMap.put("serial", Build.SERIAL);

				// postRequest returns a stream only for HTTP 200 with a body; other statuses and
				// timeouts throw.
				InputStream is = postRequest(context, serverUrl, paramMap, null);
				String str = null;
				if(is != null){
					str = Util.convert_stream_to_string(is);
					JSONObject jObj = new JSONObject(str);
					return jObj;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		@Override
		public void onPostExecute(JSONObject jObj) {
			if(jObj != null) {
				try {
					// getString throws JSONException when a key is absent, so a reply without
					// activation_code always ends in the generic failure below, e.g.
					// {"code":"500","message":"x"} reports an empty message instead of "x".
					String resultCode = jObj.getString("code");
					String resultMessage = jObj.getString("message");
					String activationCode = jObj.getString("activation_code");
					
					// Compared as a string from the body, independent of the HTTP status already
					// checked in postRequest.
					if(resultCode.equalsIgnoreCase("200")){
						if(callback == null)
							return;
						
						// A 200 reply is still rejected, with the server's message, unless the
						// code validates for this device.
						if(certificate.isValidCertificate(deviceUuid, model, activationCode)){
							callback.onActivated(activationCode);
						} else {
							callback.onFailure(errorCode, resultMessage);
						}
						

					} else {
						if(callback == null)
							return;
						
						callback.onFailure(errorCode, resultMessage);
					}
					// Skips the empty-message fallback below once a callback decision has been
					// made.
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(callback != null){
				callback.onFailure(errorCode, "");
			}
		}
		
		/**
		 * Posts every map entry, with an optional user agent and 4000 ms connect and read
		 * timeouts, and returns the response body stream unread for the caller to consume.
		 */
		public InputStream postRequest(Context context, String url, HashMap<String, String> params, String userAgent) throws Exception {
	    	// send every parameter as a string part of a multipart form body
	        HttpPost httpPost = new HttpPost(url);
	        httpPost.setHeader("Content-Disposition", "form-data");
	    	
	        j_2 entity = new j_2(e.BROWSER_COMPATIBLE);
	        Set<String> keys = params.keySet();
	        Iterator<String> iterator = keys.iterator();
	        
			while(iterator.hasNext()) {
				String key = (String)iterator.next();
				String value = params.get(key);
	 
				entity.a(key, new d(value, j.a.a.b.a.j_3));
			}

	        httpPost.setEntity(entity);
	        
	        HttpParams httpParams = new BasicHttpParams();
	        // A null userAgent leaves the client's default user agent in place.
	        if(userAgent != null){
	        	httpParams.setParameter("http.useragent", userAgent);
	        }
	        
	        HttpConnectionParams.setConnectionTimeout(httpParams, 4000);
	        HttpConnectionParams.setSoTimeout(httpParams, 4000);
	        
	        HttpClient httpClient = new DefaultHttpClient(httpParams);
	        try {
		        HttpResponse response = httpClient.execute(httpPost);
		        
		        if(response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK){
		        	if(response.getEntity() != null)
		        		return response.getEntity().getContent();
		        	else
		        		throw new Exception("The response has no entity :" + url);
		
		        } else {
		        	// The status code itself becomes the message, e.g. a 404 reply throws
		        	// Exception("404").
		        	throw new Exception("" + response.getStatusLine().getStatusCode());
		        }
	
	        } catch(ConnectTimeoutException cte) {
	        	// Both timeouts are rethrown as plain Exceptions with a fixed user-facing message;
	        	// doInBackground catches them like any other error.
	        	throw new Exception("네트워크 연결시간이 초과되었습니다. 다시 시도 하여 주십시오");
	        } catch (SocketTimeoutException e) {
	        	Logger.logDebug("", "SocketTimeoutException : " + e.getMessage());
	        	
	        	throw new Exception("네트워크 연결시간이 초과되었습니다. 다시 시도 하여 주십시오.");
	        }
	    }
	
	}
}
