package com.peldavo.nplayer.browse;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;

import com.peldavo.nplayer.net.NsdDiscovery;
import com.peldavo.nplayer.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NetworkScanner extends ItemSource{

	private Context context;
	private boolean stopped = false;
	private NetItemSource smbScanner;
	private NetItemSource upnpScanner;
	private NsdDiscovery webdavDiscovery;
	private NsdDiscovery ftpDiscovery;
	private NsdDiscovery sftpDiscovery;

	private Handler handler;
	
	public NetworkScanner(Context _context){
		context = _context;
		// Handler() binds to the Looper of the constructing thread, so the scanner must be built
		// on a thread that has one, and the NSD start posted later runs on that thread.
		handler = new Handler();
	}
	
	@Override
	public void cancel(){
		// The flag is set before the helpers are released, so a UPnP callback or a pending NSD
		// start that races with the release drops its work.
		stopped = true;
		if(smbScanner != null){
			smbScanner.release();
			smbScanner = null;
		}

		if(upnpScanner != null){
			upnpScanner.release();
			upnpScanner = null;
		}

		if(webdavDiscovery != null){
			webdavDiscovery.stop();
			webdavDiscovery = null;
		}

		if(ftpDiscovery != null){
			ftpDiscovery.stop();
			ftpDiscovery = null;
		}

		if(sftpDiscovery != null){
			sftpDiscovery.stop();
			sftpDiscovery = null;
		}
	}
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void enumerate(String path, EnumerateListener listener) {
		// onSetup is sent for every path, even one that matches neither prefix and starts no scan.
		if(listener != null)
			listener.onSetup(this);
		
		if(path.toLowerCase().startsWith("upnp://")){
			// Releasing the previous source first keeps repeated enumerate calls from leaving two
			// UPnP scans reporting at once.
			if(upnpScanner != null)
				upnpScanner.release();
			upnpScanner = new NetItemSource(context, "upnp://");
			upnpScanner.setRetOnMessageHandler(true);
			upnpScanner.enumerate("upnp://", new EnumerateListener(){

				@Override
				public void onSetup(ItemSource source) {}

				@Override
				public void onItem(ItemSource source, String path) {
					if(stopped)
						return;
					// Items can arrive from several sub-sources, and holding this object's monitor
					// delivers them to the listener one at a time.
					synchronized (NetworkScanner.this) {
						if(listener != null)
							listener.onItem(NetworkScanner.this, path);
					}
				}

				@Override
				public void onError(ItemSource source, String path, int errorCode, String message) {
					if(stopped)
						return;
					// Errors keep the sub-source as their source, unlike items and completion,
					// which are relabelled as this scanner.
					if(listener != null)
						listener.onError(source, path, errorCode, message);
				}

				@Override
				public void onComplete(ItemSource source) {
					if(stopped)
						return;
					if(listener != null)
						listener.onComplete(NetworkScanner.this);
				}

				@Override
				public void onTearDown(ItemSource source) {
					if(stopped)
						return;
					if(listener != null)
						listener.onTearDown(NetworkScanner.this);
				}
				
			});
		}else if(path.toLowerCase().startsWith("scanserver://")){
			
			// NsdServiceInfo needs API 16, so older devices skip only the three NSD browsers; the
			// SMB and UPnP scans below still run.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				if (webdavDiscovery != null) {
					webdavDiscovery.stop();
				}

				if (ftpDiscovery != null) {
					ftpDiscovery.stop();
				}

				if (sftpDiscovery != null) {
					sftpDiscovery.stop();
				}

				NsdDiscovery.Listener nsdListener = new NsdDiscovery.Listener() {
					@Override
					public void onServiceFound(NsdServiceInfo serviceInfo) {
						try {
							JSONObject jsonServer = new JSONObject();
							// service names carry escaped spaces ("\032") and backslashes
							if (serviceInfo.getServiceType().indexOf("_webdav._tcp") != -1) {
								jsonServer.put("type", "Server");
								jsonServer.put("URL", String.format("http://%s:%d", serviceInfo.getHost().getHostAddress(), serviceInfo.getPort()));
								// For example, a name "Office\032NAS" becomes "Office NAS" before
								// the URL decoding.
								jsonServer.put("name", Util.urlDecoding(serviceInfo.getServiceName().replaceAll("\\\\032", " ").replace("\\", ""), "UTF-8"));
								if (listener == null)
									return;
								listener.onItem(NetworkScanner.this, jsonServer.toString());
							}else if(serviceInfo.getServiceType().indexOf("_ftp._tcp") != -1) {
								jsonServer.put("type", "Server");
								jsonServer.put("URL", String.format("ftp://%s:%d", serviceInfo.getHost().getHostAddress(), serviceInfo.getPort()));
								jsonServer.put("name", Util.urlDecoding(serviceInfo.getServiceName().replaceAll("\\\\032", " ").replace("\\", ""), "UTF-8"));
								if (listener == null)
									return;
								listener.onItem(NetworkScanner.this, jsonServer.toString());
							}else if(serviceInfo.getServiceType().indexOf("_sftp-ssh._tcp") != -1) {
								jsonServer.put("type", "Server");
								jsonServer.put("URL", String.format("sftp://%s:%d", serviceInfo.getHost().getHostAddress(), serviceInfo.getPort()));
								jsonServer.put("name", Util.urlDecoding(serviceInfo.getServiceName().replaceAll("\\\\032", " ").replace("\\", ""), "UTF-8"));
								if (listener == null)
									return;
								listener.onItem(NetworkScanner.this, jsonServer.toString());
							}
						} catch (JSONException e) {
							// A JSON failure loses only this one service; discovery keeps running.
							e.printStackTrace();
						}
					}
				};

				 // The discoveries are created on the handler's thread. The stopped check means a
				 // cancel made before this runs keeps them from starting at all.
				 handler.post(new Runnable() {
					@Override
					public void run() {
						if(stopped)
							return;
						webdavDiscovery = new NsdDiscovery(context);
						webdavDiscovery.setListener(nsdListener);
						webdavDiscovery.setServiceType("_webdav._tcp");
						webdavDiscovery.start();

						ftpDiscovery = new NsdDiscovery(context);
						ftpDiscovery.setListener(nsdListener);
						ftpDiscovery.setServiceType("_ftp._tcp");
						ftpDiscovery.start();

						sftpDiscovery = new NsdDiscovery(context);
						sftpDiscovery.setListener(nsdListener);
						sftpDiscovery.setServiceType("_sftp-ssh._tcp");
						sftpDiscovery.start();
					}
				 });
			}

			if(smbScanner != null)
				smbScanner.release();
			// The SMB results are forwarded without a stopped check, and its onComplete and
			// onTearDown are the ones the listener sees on this path.
			smbScanner = new NetItemSource(context, "smb://");
			smbScanner.setRetOnMessageHandler(true);
			smbScanner.enumerate("smb://", new EnumerateListener(){

				@Override
				public void onSetup(ItemSource source) {}

				@Override
				public void onItem(ItemSource source, String path) {
					synchronized (NetworkScanner.this) {
						if(listener != null)
							listener.onItem(NetworkScanner.this, path);
					}
				}

				@Override
				public void onError(ItemSource source, String path, int errorCode, String message) {
					if(listener != null)
						listener.onError(source, path, errorCode, message);
				}

				@Override
				public void onComplete(ItemSource source) {
					if(listener != null)
						listener.onComplete(NetworkScanner.this);
				}

				@Override
				public void onTearDown(ItemSource source) {
					if(listener != null)
						listener.onTearDown(NetworkScanner.this);
				}
				
			});
			
			if(upnpScanner != null)
				upnpScanner.release();
			// This second UPnP source only adds items. Its errors, completion and teardown are
			// dropped, so it never ends the listing for the caller.
			upnpScanner = new NetItemSource(context, "upnp://");
			upnpScanner.setRetOnMessageHandler(true);
			upnpScanner.enumerate("upnp://", new EnumerateListener(){

				@Override
				public void onSetup(ItemSource source) {}

				@Override
				public void onItem(ItemSource source, String path) {
					if(stopped)
						return;
					synchronized (NetworkScanner.this) {
						if(listener != null)
							listener.onItem(NetworkScanner.this, path);
					}
				}

				@Override
				public void onError(ItemSource source, String path, int errorCode, String message) {}

				@Override
				public void onComplete(ItemSource source) {}

				@Override
				public void onTearDown(ItemSource source) {
					if(stopped)
						return;
				}
				
			});
			
		}
	}

	/**
	 * This is a no-op: the flag is set on each sub-source directly in enumerate.
	 */
	@Override
	public void setRetOnMessageHandler(boolean ret) {
		
	}
	
	@Override
	public String getType(){
		// This is the type string that identifies this source.
		return "scan";
	}

	/**
	 * Nothing is removed, and the listener is never called.
	 */
	@Override
	public void remove(FileItem[] items, RemoveListener listener) {
		
	}
}
