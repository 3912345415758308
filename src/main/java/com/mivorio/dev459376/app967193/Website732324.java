/*
 * Hosts one WebView screen, configures it for JavaScript, DOM and database storage, cookies and
 * zoom, then loads an asset page named by an intent extra, a saved state or a default URL from
 * resources. A nested WebViewClient checks each navigation, sends tel, sms, mailto, geo, market,
 * vnd.youtube and app-specific URIs to other apps through intents, and records the last URL so an
 * about:blank navigation can replay it. A nested WebChromeClient answers geolocation prompts. When
 * it must ask for runtime location permissions, it stores the pending callback and origin in
 * fields that onRequestPermissionsResult later answers and clears. Page start and finish events
 * toggle pageLoading and the refresh item's expanded action view. Lifecycle callbacks pause and
 * resume the WebView and cookie syncing.
 */
package com.mivorio.dev459376.app967193;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website732324 extends MivorioActivity { 

	int parentIndex = -1;
    private int pendingStatus = -1;

    WebView webView;
    private boolean useExternalHandler = false;
    /**
     * Set true by onPageStarted and false by onPageFinished. onCreateOptionsMenu reads it so a
     * menu built in mid-load still shows the loading indicator.
     */
    private boolean pageLoading = false;
    MenuItem refreshItem;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler. While false,
     * every site's location request is denied at once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Only one pending request is held here, so a second prompt that arrives before the permission
     * result overwrites the first callback and origin.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * The load source is chosen in a fixed order: a non-empty NAVIGATION_PAGE extra wins, then a
     * saved state, then the default URL string. Because the extra wins, a recreated activity whose
     * intent carries it reloads the asset page rather than restoring its history.
     */
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 marks the parent index as not yet fetched.
        if (this.parentIndex == -1)
        	this.parentIndex = ActivityConfig.getParentIndex(this);
		
        // Set the toolbar title
	    this.setToolbarTitle(R.string.Website732324_activity_title);
                
		//initialize WebView
        CookieSyncManager.createInstance(this); 
        
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClientHandler());
        if (this.geolocationEnabled)
        	this.webView.getSettings().setGeolocationEnabled(true);        
        this.webView.setWebViewClient(new WebClientHandler());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);

        // Enable the database
        this.webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, for example
        // "/data/data/com.mivorio.dev459376.app967193/databases/".
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        this.webView.getSettings().setDatabasePath(databasePath);
        
        this.webView.getSettings().setDomStorageEnabled(true);
        
        // From Lollipop on, compatibility mode lets some insecure content load inside secure
        // pages, and third-party cookies are accepted for this WebView only.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        	this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
        	//this code works only on Android 2.2 and newer.
        	this.webView.getSettings().setPluginState(WebSettings.PluginState.ON); 

    	// Enable zoom controls
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
	 	// Hides the on-screen zoom buttons. Pinch zoom still works whenever zoomEnabled is true.
	 	this.webView.getSettings().setDisplayZoomControls(false);
	 	this.webView.getSettings().setSupportZoom(zoomEnabled);
	 	this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
	 	this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
                
        this.webView.setDownloadListener(new DownloadListener() {
        	
	        @Override
	        public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
	        	// Hands the download to any app that can view this URL with the given MIME type.
	        	// If none exists, the same URL goes to IntentHelper.openUrl.
	        	Intent i = new Intent(Intent.ACTION_VIEW);
	        	i.setDataAndType(Uri.parse(url), mimeType);
	        	try {
	        		Website732324.this.startActivity(i);
	        	} catch (ActivityNotFoundException e) {
	        		IntentHelper.openUrl(Website732324.this.webView.getContext(), url);
	        	}
        	}

		});            
        
        Intent i = this.getIntent();
        // getStringExtra returns null when the extra is absent, which is why the check below tests
        // both null and empty.
        String webViewContent = "";   
        if (i != null)
        	webViewContent = i.getStringExtra("com.mivorio.dev459376.app967193.NAVIGATION_PAGE");
        
        if (webViewContent != null && !webViewContent.equals("")) {
        	webViewContent = "file:///android_asset/" + "Website732324" + webViewContent;
        	this.webView.loadUrl(webViewContent);
        } else if(savedInstanceState != null) {
        	this.webView.restoreState(savedInstanceState);
        } else
     	   this.webView.loadUrl(this.getString(R.string.Website732324_webview_content));
        
    	// Load an advertisement
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);     
        // Kept so the web client callbacks can expand and collapse it later. If a page is already
        // loading when the menu is built, the indicator starts at once.
        this.refreshItem = menu.findItem(R.id.refresh);  
        if (this.pageLoading)
        	this.startRefreshAnimation();
        return super.onCreateOptionsMenu(menu);
    }

    private String currentUrl;
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() != R.id.refresh)
    		return super.onOptionsItemSelected(item);
    	
    	if (this.webView != null) {
	    	// currentUrl is preferred over reload because after a load error the view shows
	    	// about:blank, and reload would only reload that blank page.
	    	if (this.currentUrl != null)
            	this.webView.loadUrl(this.currentUrl);
	    	else
	    		this.webView.reload();
    	}
    	
    	return true;
    }
    
    /**
     * The expanded action view serves as the loading indicator. Before the menu exists, this does
     * nothing.
     */
    protected final void startRefreshAnimation() {
    	if (this.refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
    	}
    }
        
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Website732324_activity_title);
	}
 
    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Website";
    }
    
    @Override
    protected boolean isParentReachable() {
    	return sharedHelper.isReachable(this, "material");
    }
        
    @Override
    protected boolean isDetailActivity() {
    	return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
		return true;
	}
    
	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		String[] parentClassNames = res.getStringArray(R.array.activity_000_classes);		
		return parentClassNames;
	}
	
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.webview_main);		
	}

	final class ChromeClientHandler extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
		        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page asked for. An estimate of 5 MB raises the quota to 10
			// MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (!Website732324.this.geolocationEnabled) {
				// The third argument false means the WebView does not remember the decision, so
				// the site may prompt again.
				callback.invoke(origin, false, false);
				return;
			}

			// The request is granted at once only when both fine and coarse location are already
			// granted.
			if (ContextCompat.checkSelfPermission(Website732324.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Website732324.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// We already have geolocation permission
				callback.invoke(origin, true, false);
				return;
			}

			// Prompt the user for permission
			Website732324.this.geoCallback = callback;
			Website732324.this.geoOrigin = origin;
			// A rationale dialog appears if either permission calls for one. OK requests both
			// permissions, while Cancel or dismissing the dialog denies the site.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Website732324.this, Manifest.permission.ACCESS_FINE_LOCATION)
					|| ActivityCompat.shouldShowRequestPermissionRationale(Website732324.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
		        String locationPermissionRequest = Website732324.this.getString(R.string.location_permission_request);
		        
			    DialogInterface.OnClickListener locationPromptListener = new DialogInterface.OnClickListener() { 
			    	@Override
			    	public void onClick(DialogInterface dialog, int button) {
			    		switch(button) {
				        	case DialogInterface.BUTTON_POSITIVE:
						        ActivityCompat.requestPermissions(Website732324.this, locationPermissions, 1);				        
						        break;
				        	case DialogInterface.BUTTON_NEGATIVE:
				        		Website732324.this.geoCallback.invoke(Website732324.this.geoOrigin, false, false);
						        break;
			    		}
			        }
			    };
			    
			    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() { 
			    	@Override
			    	public void onCancel(DialogInterface dialog) {
			    		Website732324.this.geoCallback.invoke(Website732324.this.geoOrigin, false, false);
			        }
			    };
		        
			    new android.support.v7.app.AlertDialog.Builder(Website732324.this)
				    .setMessage(locationPermissionRequest)
				    .setPositiveButton(android.R.string.ok, locationPromptListener)
				    .setNegativeButton(android.R.string.cancel, locationPromptListener)
				    .setOnCancelListener(cancelListener)
				    .create()
				    .show();
			} else {
				// Request code 1 matches the check in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(Website732324.this, locationPermissions, 1);				
			}
        }
	}
	
	final class WebClientHandler extends WebViewClient {
				
		/**
		 * Holds the last URL this client handed off, blocked or allowed. The about:blank branch
		 * replays it.
		 */
		String lastUrl = "";
		
	    @Override
	    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	        return super.shouldInterceptRequest(view, url);
	    }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is blocked and still recorded as the last URL.
			if (url == null || url.equals("")) {
				this.lastUrl = url;
				return true;
			}
					    	
			Uri uri = Uri.parse(url);
			return this.handleUrlOverride(view, uri);
	    }

		@TargetApi(android.os.Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
	    	// Unlike the string overload, this one passes the request URL on without a null or
	    	// empty check.
	    	return this.handleUrlOverride(view, request.getUrl());
	    }
				
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();  	
	    	String urlStr = uri.toString();
	    	
	    	// The order of these checks matters: app-specific URIs come first, and every
	    	// special-scheme branch returns true so the WebView never loads that URI itself.
	    	if (UriInspector.isMivorioUri(uri)) {
	    		if (!IntentHelper.openMivorioUri(Website732324.this, uri))
	    				Toast.makeText(getApplicationContext(), Website732324.this.getString(R.string.failed_to_open_url, UriInspector.describe(uri)), Toast.LENGTH_SHORT).show();

	    		this.lastUrl = uri.toString();	    		
		        return true;  
	    	} else if ("tel".equals(scheme)) {	    		
	    		// The number taken by UriInspector.extractTel is rewritten and opened with
	    		// ACTION_DIAL, which shows the dialer without placing the call.
	    		this.launchIntentForUri(Intent.ACTION_DIAL, UriConverter.rewrite(UriInspector.extractTel(uri), 5432), R.string.dialer_not_available);
	    		return true;
	    	} else if (!Website732324.this.useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
	    		Uri uriModified = UriConverter.rewrite(uri, 5432);
	    		this.launchUriWithIntent(uriModified, scheme);
	    		return true;
	    	} else if ("mailto".equals(scheme)) {
	    		Uri uriModified = UriConverter.rewrite(uri, 5418);
	    		this.launchIntentForUri(Intent.ACTION_VIEW, uriModified, R.string.no_email_clients_configured);
	    		return true;
	    	} else if ("geo".equals(scheme)) {
	    		Uri uriModified = UriConverter.rewrite(uri, 5418);
	    		this.launchIntentForUri(Intent.ACTION_VIEW, uriModified, R.string.no_app_found_to_open_map_location);
	    		return true;
	    	} else if ("market".equals(scheme)) {
	    		Uri uriModified = UriConverter.rewrite(uri, 5432);
	    		this.launchIntentForUri(Intent.ACTION_VIEW, uriModified, R.string.no_app_found_to_open_market_link);
	    		return true;
	    	} else if ("vnd.youtube".equals(scheme)) {
	    		Uri uriModified = UriConverter.rewrite(uri, 5383);
	    		this.launchIntentForUri(Intent.ACTION_VIEW, uriModified, R.string.no_app_found_to_open_url);
	    		return true;
	    	} else if (Website732324.this.useExternalHandler) {
	    		Uri externalUrl = null;
	    		try {
					if (UriInspector.isWebUri(uri)) {
						// The URL will be opened by this WebView, so record it and return false
						this.lastUrl = urlStr;
	                    return false;
					}
	                externalUrl = UriConverter.toExternal(uri);
	                urlStr = externalUrl.toString();
                    // The inner catch covers only a missing app. Any other exception reaches the
                    // outer catch, whose toast names the shortened web URI, the converted URL, or
                    // the original URI, depending on how far the conversion got.
                    try {
                        IntentHelper.openUrl(view.getContext(), urlStr);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = urlStr;
	                return true;
				} catch (Exception e) {
					// Failed to launch the URL. Show an error to the user.
					if (UriInspector.isWebUri(uri))
						Toast.makeText(getApplicationContext(), Website732324.this.getString(R.string.failed_to_open_url, UriInspector.shorten(UriInspector.describe(uri))), Toast.LENGTH_SHORT).show();
					else if (externalUrl != null)
						Toast.makeText(getApplicationContext(), Website732324.this.getString(R.string.failed_to_open_url, UriInspector.describe(externalUrl)), Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(getApplicationContext(), Website732324.this.getString(R.string.failed_to_open_url, UriInspector.describe(uri)), Toast.LENGTH_SHORT).show();
					
		            this.lastUrl = urlStr;					
	                return true;	            
	            }
	    	} else if(("file:///android_asset/webkit/".equals(urlStr))) {
			    return false;
	    	} else if ("about:blank".equalsIgnoreCase(urlStr)) {
	    		// If the last URL had one of the hand-off schemes, it is dispatched again. A last
	    		// URL of tel:, for instance, relaunches the dialer, while any other last URL is
	    		// loaded into the view.
	    		Uri lastUri = Uri.parse(this.lastUrl);
				boolean openLastUri = false;
	    		if (lastUri != null) {
	    			String lastScheme = lastUri.getScheme();
	    			openLastUri = "mivorio".equals(lastScheme)
	    				|| "tel".equals(lastScheme)
	    				|| "mailto".equals(lastScheme)
	    				|| "geo".equals(lastScheme)
	    				|| "market".equals(lastScheme)
	    				|| "vnd.youtube".equals(lastScheme)
	    				|| "sms".equals(lastScheme)
	                            || "smsto".equals(lastScheme);

	            }
	    		
	    		if (openLastUri) {
	    			this.handleUrlOverride(view, lastUri);
	    		} else {
	    			view.loadUrl(lastUrl);
	    		}
	    		// Returning true stops the WebView from loading about:blank through this path.
	    		return true;   // load not allowed
			}

	    	// Any other URL is recorded and left for the WebView to load.
	    	this.lastUrl = urlStr;
	        return false;   // load allowed
		}
		
		private boolean launchUriWithIntent(Uri uri, String scheme) {
			// Recorded before the launch, so a failed launch still updates lastUrl. Callers ignore
			// the returned flag.
			this.lastUrl = uri.toString();
			
			try {
				Intent launchIntent = IntentHelper.createIntent(uri, scheme);
				Website732324.this.startActivity(launchIntent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		private boolean launchIntentForUri(String action, Uri uri, int noAppErrorMessageId) {
			this.lastUrl = uri.toString();
			
			try {
				Intent launchIntent = new Intent(action, uri);
		        Website732324.this.startActivity(launchIntent);
		        return true;
			} catch (Exception e) {
				// A message id of 0 suppresses the toast. Any exception from startActivity is
				// caught, not only a missing app.
				if (noAppErrorMessageId != 0)
					Toast.makeText(getApplicationContext(), noAppErrorMessageId, Toast.LENGTH_SHORT).show();
		        return false;
			}			
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
					    
	    }

	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	Website732324.this.pageLoading = false;
	    	if (Website732324.this.refreshItem != null)
	    		android.support.v4.view.MenuItemCompat.collapseActionView(Website732324.this.refreshItem);
	        // Flushes cookies gathered during the page load to storage.
	        CookieSyncManager.getInstance().sync();

            // about:blank is only loaded by showLoadErrorDialog. Clearing history here keeps the
            // back key from returning to the failed page through the blank one.
            if (url.equals("about:blank"))
	        	view.clearHistory();
	    }
	    
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	// about:blank is skipped so that refresh and Retry still target the real page.
	    	if (!url.equals("about:blank"))
	    		Website732324.this.currentUrl = url;
	    	Website732324.this.pageLoading = true;
	    	Website732324.this.startRefreshAnimation();					 
	    }
	    
        @SuppressWarnings("deprecation")
		@Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	// Both error overloads funnel into one dialog routine.
        	this.showLoadErrorDialog(view, failingUrl);
	    }

		@TargetApi(android.os.Build.VERSION_CODES.N)
		@Override
	    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        	this.showLoadErrorDialog(view, request.getUrl().toString());
	    }
	    
	    private void showLoadErrorDialog(final WebView view, String failingUrl) {
	    	// Reacts only when the failing URL equals the current page. A failed image whose URL
	    	// differs from currentUrl is ignored.
	    	if (Website732324.this.currentUrl != null && Website732324.this.currentUrl.equals(failingUrl)) {
	    		view.loadUrl("about:blank");

	    		// The dialog is shown only while the activity is resumed and not finishing. The
	    		// blank page is loaded either way.
	    		if (Website732324.this.resumed && !Website732324.this.isFinishing()) {
	    			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website732324.this);
	    			builder.setTitle("No Internet connection");
	    			builder.setMessage("Please check your connection and try again.");

	    			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() { 
		    			@Override
		    			public void onClick(DialogInterface dialogInterface, int id) {
		    				// Retry reloads the page that failed, which is still held in
		    				// currentUrl.
		    				if (Website732324.this.currentUrl != null)
		    					view.loadUrl(Website732324.this.currentUrl);
		    			}
		    		});		    		

	    			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    			@Override
		    			public void onClick(DialogInterface dialogInterface, int id) {
		    				dialogInterface.dismiss();
		    			}
		    		});
	
		    		Dialog dialog = builder.create();
		    		dialog.show();		
	    		}
	    	}
	    }

		@Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Destroy the WebView whose render process is gone
            if (Website732324.this.webView != null) {
                // After destroy the field is nulled, and refresh, pause, resume, back-key and
                // save-state handling all check for null. Returning true tells the system the app
                // handled the lost renderer.
                Website732324.this.webView.destroy();
                Website732324.this.webView = null;
            }
            return true;
        }
    }

	@Override
    public void onPause() {		
		super.onPause();
		// Calls WebView.onPause by name through reflection. Any lookup or invocation failure is
		// silently ignored.
		this.invokeWebViewNoArgMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	    // showLoadErrorDialog reads this flag to avoid showing dialogs while paused.
	    this.resumed = false;
    }
	
	@Override
    public void onResume() {
		super.onResume();
	    this.invokeWebViewNoArgMethod("onResume");
	    CookieSyncManager.getInstance().startSync();

        this.resumed = true;
    }
    
	private boolean resumed;
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

     	// Display an advertisement
		AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}
	
	private void invokeWebViewNoArgMethod(String methodName) {
		if (this.webView != null) {
			// Invoke the method targeted at the WebView		    
			try {
				// getMethod finds only a public method that takes no arguments.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(this.webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			}
		}
	}
	
	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps back through WebView history while any exists. Otherwise the default
        // behaviour applies.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) {
        	this.webView.goBack();
            return true;
        }
    	
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {	    
	  super.onSaveInstanceState(outState);
	  // Writes the back/forward list into the bundle that onCreate passes to restoreState.
	  if (this.webView != null)
		  this.webView.saveState(outState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a pending callback and origin is handled here. Every other
		// result goes to the superclass.
		if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
			boolean allPermissionsGranted = false;
			// An empty results array, such as from an interrupted request, counts as denied.
			// Otherwise a single non-granted entry denies the site.
			if (grantResults.length > 0) {
				allPermissionsGranted = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allPermissionsGranted = false;
						break;
					}
				}
			}

			this.geoCallback.invoke(this.geoOrigin, allPermissionsGranted, false);

			// Cleared so that a later result cannot answer a request that is already done.
			this.geoCallback = null;
			this.geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Both permissions are requested together, fine location first.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private static MivorioHelper sharedHelper = new MivorioActivity.MivorioHelper();
}
