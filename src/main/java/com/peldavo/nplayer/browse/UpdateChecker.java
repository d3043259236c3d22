/*
 * Checks a JSON release manifest in the background and compares the installed versionCode with the
 * manifest's latest and lowest release codes. doInBackground fetches and parses the manifest and
 * stores the description and install URL in fields. onPostExecute then reports a forced update, an
 * optional update or plain completion to the listener, and onPreExecute reports the start.
 */
package com.peldavo.nplayer.browse;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.peldavo.nplayer.utils.HttpFetcher;
import com.peldavo.nplayer.utils.Util;

import java.util.Locale;

import org.json.JSONObject;

public class UpdateChecker extends AsyncTask<Void, Void, Integer>{
	private static int RESULT_FORCE_UPDATE = 1;
	private static int RESULT_UPDATE = 2;
	private static int RESULT_NONE = 0;
	
	private String url;
	private String description;
	private String installUrl;
	private UpdateListener listener;

	private Context context;
	
	public UpdateChecker(Context context, String url, UpdateListener listener){
		this.context = context;
		this.url = url;
		this.listener = listener;
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		try{
			// With neither Wi-Fi nor cellular, the check ends as "no update", and the listener
			// gets onComplete.
			if(!Util.isWifi(context) && !Util.isCellular(context))
				return RESULT_NONE;
			
			String strJSON = HttpFetcher.fetchUrl(context, url, null, null);
			if(strJSON == null)
				return RESULT_NONE;
			
			JSONObject jsonRoot = new JSONObject(strJSON);
			JSONObject jsonLatestRelease = jsonRoot.getJSONObject("LatestRelease");
			JSONObject jsonLowestRelease = jsonRoot.getJSONObject("LowestRelease");
			
			String language = Locale.getDefault().getLanguage();

			// The description is localized. A device language of "fr" reads "Description_fr", then
			// falls back to "Description". If both are absent, the field keeps its earlier value,
			// which is null on a first run.
			String descriptionKey = String.format("Description_%s", language);
			if(jsonLatestRelease.has(descriptionKey)){
				description = jsonLatestRelease.getString(descriptionKey);
			}else if(jsonLatestRelease.has("Description")){
				description = jsonLatestRelease.getString("Description");
			}
			
			if(jsonLatestRelease.has("InstallUrl")){
				installUrl = jsonLatestRelease.getString("InstallUrl");
			}else{
				installUrl = null;
			}

			int latestVersionCode = jsonLatestRelease.getInt("VersionCode");
			int lowestVersionCode = jsonLowestRelease.getInt("VersionCode");
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			// Example: with lowest 42 and latest 45, an installed code of 40 forces an update, 43
			// offers one, and 45 gives none.
			if(packageInfo.versionCode < lowestVersionCode)
				return RESULT_FORCE_UPDATE;
			else if(packageInfo.versionCode < latestVersionCode)
				return RESULT_UPDATE;
			else
				return RESULT_NONE;
			
		}catch(Exception e){
			// Any failure, such as a network error, a missing key or bad JSON, falls through to
			// RESULT_NONE.
			e.printStackTrace();
			
		}
		
		return RESULT_NONE;
	}
	
	@Override
	public void onPostExecute(Integer result){
		super.onPostExecute(result);
		// result is unboxed for the comparison with the int constants.
		if(result == RESULT_FORCE_UPDATE){
			if(listener != null)
				listener.onForcedUpdate(description, installUrl);
		}else if(result == RESULT_UPDATE){
			if(listener != null)
				listener.onOptionalUpdate(description, installUrl);
		}else{
			if(listener != null)
				listener.onComplete();
		}	
	}

	@Override
	public void onPreExecute(){
		super.onPreExecute();
		if(listener != null)
			listener.onCheckStarted();
	}
	
	public static interface UpdateListener
	{
		public void onCheckStarted();
		public void onComplete();
		public void onForcedUpdate(String description, String installUrl);
		public void onOptionalUpdate(String description, String installUrl);
	}
}
