/*
 * Shows a sign-in web page in a dialog and captures an authorization code from the redirect.
 * newInstance clears the WebView cookies and stores the authorization and redirect URLs, and
 * onCreateView sets up the WebView, which loads the authorization URL. The WebViewClient sees each
 * navigation; when one starts with the redirect URL it pulls out the "code" query parameter, hands
 * it to the AuthCodeListener and dismisses the dialog. The URLs and the WebView state are written
 * to the saved-instance Bundle and read back when the view is recreated.
 */
package com.peldavo.nplayer.menu.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;

public class CloudLoginFragment extends DialogFragment {
	public final String tag = CloudLoginFragment.class.getSimpleName();
	WebView webView;
	ProgressBar progressBar;
	private String authorizedUrl;
	private String redirectUrl;
	private String type;
	/**
	 * Bundle given to onCreate: null on a first creation, otherwise used by restoreWebView to
	 * restore the WebView's history.
	 */
	private Bundle savedState;
	/**
	 * May stay null, in which case the code is dropped but the dialog still closes.
	 */
	private AuthCodeListener callback;

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		webView.setInitialScale(1);
		
		webView.getSettings().setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
		webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setLoadWithOverviewMode(true);
	    webView.getSettings().setUseWideViewPort(true);
	    webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	    webView.setScrollbarFadingEnabled(false);
	    // Pages are always fetched from the network, never from the WebView cache.
	    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	    String release = Build.VERSION.RELEASE;
	    String model = Build.MODEL;
	    // The user agent is built from the device's Android release and model, followed by fixed
	    // browser tokens.
	    webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android " + release + "; " + model + " Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19");
	    webView.loadUrl(authorizedUrl);
	    webView.setWebViewClient(new WebViewClient() {

	        @Override
	        public void onPageFinished(WebView view, String url) {
	        	// Together with onPageStarted, the progress bar is visible only while a page is
	        	// loading.
	        	progressBar.setVisibility(View.GONE);
	        	
	        }

	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        	progressBar.setVisibility(View.VISIBLE);

	        }

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String targetUrl) {
	        	// Only a parameter that begins exactly with "code=" counts; for
	        	// "state=x&code=ab%2Fc" the raw value is "ab%2Fc", which is then passed through
	        	// Util.urlDecoding as UTF-8.
	        	String strCodeStart = "code=";
	        	String strCode = "";

                // Only intercept navigations to the redirect URL; extract the authorization code from its query
                if (targetUrl.indexOf(redirectUrl) == 0) {
                	// With no "?", the whole URL, redirect prefix included, is split on "&".
                	int queryStart = targetUrl.indexOf("?");
                	String queryString = targetUrl;
                	if(queryStart != -1) {
                		queryString = targetUrl.substring(queryStart + 1); 
                	}
                	
                	java.util.List<String> paramStrings = Util.str_tokenizer(queryString, "&");
                	for (String param : paramStrings) {
                		if(param.indexOf(strCodeStart) == 0) {
                			strCode = param.substring(strCodeStart.length());
                			strCode = Util.urlDecoding(strCode, "UTF-8");

                            if(callback != null) {
                            	callback.onCodeReceived(strCode);
                            }
                            dismiss();
                		}
                	}
                    
                    // Redirect navigations are consumed even when no code parameter is found, so
                    // the redirect page itself is never loaded.
                    return true; // do not load
                }
                
                // Any other URL is loaded into this same WebView, and returning true keeps the
                // default handling from loading it again.
                view.loadUrl(targetUrl);
                return true;
			}
        });
        webView.setWebChromeClient(new WebChromeClient() {});
	}

	/**
	 * Clears all WebView cookies before returning, so the sign-in page does not reuse a session
	 * from an earlier login. From API 22 this uses removeAllCookies and flush; below that it uses
	 * the CookieSyncManager sequence.
	 */
	public static CloudLoginFragment newInstance(Context context, String authorizedUrl, String redirectUrl, String type) {
		CloudLoginFragment fragment = new CloudLoginFragment();
		fragment.init(context, authorizedUrl, redirectUrl, type);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
    		CookieManager.getInstance().removeAllCookies(null);
    		CookieManager.getInstance().flush();
		}
		else {
			CookieSyncManager manager =CookieSyncManager.createInstance(context);
		    manager.startSync();
		    CookieManager cookieManager=CookieManager.getInstance();
		    cookieManager.removeAllCookie();
		    cookieManager.removeSessionCookie();
		    manager.stopSync();
		    manager.sync();
		}
	    return fragment;
	}
	
	/**
	 * Stores the values that onSaveInstanceState persists and onCreateView reads back.
	 */
	private void init(Context context, String authorizedUrl, String redirectUrl, String type) {
		this.authorizedUrl = authorizedUrl;
		this.redirectUrl = redirectUrl;
		this.type = type;
	}
	
	/**
	 * Restores the back/forward state when a Bundle was kept, then runs setupWebView, which loads
	 * authorizedUrl again.
	 */
	public void restoreWebView() {
		if(savedState != null)
			webView.restoreState(savedState);
		
		setupWebView();

	}

	public void setCallback(AuthCodeListener callback) {
		this.callback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Kept for restoreWebView, which runs later in onCreateView.
		savedState = savedInstanceState;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
 
        View view = inflater.inflate(R.layout.cloud_login_pop_view, container, false);

		webView = (WebView) view.findViewById(R.id.web_view);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
 
        Dialog dialog = getDialog();
        if (dialog != null) {
        	// getDialog is null when the fragment is not shown as a dialog, so the title bar is
        	// only removed for a dialog.
        	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        
        // Uses the same keys as onSaveInstanceState. After the system recreates the fragment, init
        // has not run on the new instance, so these values refill the fields.
        if (savedInstanceState != null) {
        	authorizedUrl = savedInstanceState.getString("AuthorizedUrl");
        	redirectUrl = savedInstanceState.getString("RedirectUrl");
        	type = savedInstanceState.getString("Type");
        }

		restoreWebView();
        
        return view;
    }

    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	
    	// Clears history and cache, then destroys the WebView and drops the reference; the next
    	// onCreateView binds a new one.
    	if(webView != null) {
    		webView.clearHistory();
    		webView.clearCache(true);
        	webView.destroy();
        	webView = null;
    	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// The WebView history goes into the same Bundle, which comes back through onCreate and is
    	// applied by restoreWebView.
    	webView.saveState(outState);
    	outState.putString("AuthorizedUrl", authorizedUrl);
    	outState.putString("RedirectUrl", redirectUrl);
    	outState.putString("Type", type);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
	        // The dialog window exists by onStart, so it can be sized to wrap its content here.
	        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Receives the decoded code once for each matching parameter, just before the dialog is
     * dismissed.
     */
    public interface AuthCodeListener {
    	void onCodeReceived(String code);
    }
}
