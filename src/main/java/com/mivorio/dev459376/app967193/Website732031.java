/*
 * Hosts a WebView screen that shows either a bundled asset page, a restored session or a default
 * URL from resources, and sends non-web links to other apps through intents. onCreate sets up the
 * WebView with ContentWebViewClient, which tracks the current page and routes each link, and
 * ContentChromeClient, which handles storage quota and geolocation prompts. The activity's lastUrl
 * is set in onPageStarted and read by the refresh item and by the network-error dialog. Pending
 * location prompts are kept in geoCallback and geoOrigin until onRequestPermissionsResult or a
 * dialog button answers them. Pause and resume are forwarded to the WebView and to cookie syncing,
 * and isResumed decides whether an error dialog may be shown.
 */
package com.mivorio.dev459376.app967193;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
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

//section=APP_CONTENT/WebSite
public class Website732031 extends MivorioActivity {
	
	/**
	 * Both location permissions are requested together, and onRequestPermissionsResult grants the
	 * page access only if every entry comes back granted.
	 */
	private static String[] LOCATION_PERMISSIONS = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	/**
	 * Request code that links permission results to the geolocation prompt; results with any other
	 * code go to the superclass.
	 */
	private static final int REQUEST_LOCATION = 1;
	
	private static MivorioHelper helper = new MivorioHelper();
	
	//section=WebSite_Common
	WebView webView;
	MenuItem refreshItem;
	/**
	 * Last non-blank page whose load started. The refresh item and the error dialog's Retry button
	 * reload it. The client class has its own field with the same name, so unqualified uses inside
	 * that class mean the client's field.
	 */
	private String lastUrl;
	/**
	 * True between onResume and onPause; the error dialog is shown only while it is true.
	 */
	private boolean isResumed;
	
	/**
	 * Stays -1 until onCreate fills it from ActivityConfig.
	 */
	int parentIndex=-1;
	
	private int pendingIndex = -1;
	@Override
	public void onDelayedAdLoad() {
	   super.onDelayedAdLoad();
	   // Loads the content-area ad into contentAdLayout again once the delayed ad load fires.
	   AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website732031_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
	   return true;
	}
	
	 @Override
	 protected boolean getHandleCustomWindowColor() {
	 	return false;
	 }

 @Override
 protected boolean isDetailActivity() {
    return false;
 }

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Looked up only when no index has been set yet.
		if(parentIndex==-1) {
			parentIndex = ActivityConfig.getParentIndex(this);
		}
		//Content specific below
		setToolbarTitle(R.string.Website732031_activity_title);
		// The sync manager must exist before onPause, onResume and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
		
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ContentChromeClient());
		// geolocationEnabled starts as false. While it stays false,
		// onGeolocationPermissionsShowPrompt denies every prompt.
		if (geolocationEnabled) {
   		 webView.getSettings().setGeolocationEnabled(true);
   	 }
		webView.setWebViewClient(new ContentWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Points WebView database storage at the app's own databases directory, built from the
		// package name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// From Lollipop on, pages may mix secure and insecure content in compatibility mode, and
		// third-party cookies are accepted for this WebView.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
		    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		    android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		 }
		 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
		    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		 }
		 // The single zoomEnabled flag (initially true) drives built-in zoom, overview mode and
		 // wide viewport together, while the on-screen zoom buttons stay hidden.
		 webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		 webView.getSettings().setDisplayZoomControls(false);
		 webView.getSettings().setSupportZoom(zoomEnabled);
		 webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		 webView.getSettings().setUseWideViewPort(zoomEnabled);
		 // Downloads are not saved by the WebView. They are handed to another app as ACTION_VIEW
		 // with the server's MIME type, or opened as a plain URL when no app accepts that type.
		 webView.setDownloadListener(new DownloadListener() {
		     public void onDownloadStart(String url, String userAgent,
		                                 String contentDisposition, String mimeType,
		                                 long contentLength) {
		
		       Intent i = new Intent(Intent.ACTION_VIEW);
		       i.setDataAndType(Uri.parse(url), mimeType);
		       try {
		       	startActivity(i);
		       } catch(ActivityNotFoundException ancfe) {
		       	// Got no app to open the mime type, try and open the url directly
		        IntentHelper.openUrl(webView.getContext(), url);
		       }
		     }
		 });
		 
		 String startingPage = "";
	    Intent startedIntent = getIntent();
	    if (startedIntent != null) {
	        startingPage = startedIntent.getStringExtra("com.mivorio.dev459376.app967193.NAVIGATION_PAGE");
	    }
		 if(startingPage != null && !startingPage.equals("")) {
	        startingPage = "file:///android_asset/Website732031" + startingPage;
		     webView.loadUrl(startingPage);
		 } else if(savedInstanceState != null) {
        // Saved state is restored only when no navigation extra is present, so an extra wins even
        // when the activity is recreated.
        webView.restoreState(savedInstanceState);
    } else {
        webView.loadUrl(getString(R.string.Website732031_webview_content));
		}
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // refreshItem is kept so the page callbacks can expand and collapse its action view. If a
        // load started before the menu existed, the item is expanded now.
        refreshItem = menu.findItem(R.id.refresh);
        if(isLoading) {
        	showRefreshIcon();
        }
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first walks the WebView's history. Default handling runs only when there is
		// nothing to go back to or the WebView was destroyed.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case R.id.refresh:
            if(webView != null) {
              // Loads the tracked page instead of calling reload(), because after an error the
              // WebView shows about:blank. The tracked page still holds the failed URL, since
              // onPageStarted never records about:blank.
              if(lastUrl != null) {
                webView.loadUrl(lastUrl);
              } else {
                webView.reload();
              }
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
		}
	}
	
    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method or a
     * failed call is swallowed, so the lifecycle forwarding below then does nothing.
     */
    private void invokeWebViewMethod(String name)
    {
        if (webView != null)
        {
            try
            {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            }
            catch (NoSuchMethodException abe)
            {
            }
            catch (IllegalAccessException abe)
            {
            }
            catch (InvocationTargetException abe)
            {
            }
        }
    }
    
	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView, stops cookie syncing and clears isResumed, so errors that arrive
		// while paused do not open a dialog.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		isResumed = false;
	}	

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
				isResumed = true;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(webView != null) {
	        // Writes the WebView's back/forward list into the bundle that onCreate passes to
	        // restoreState.
	        webView.saveState(outState);
		}
	}
	//end section=WebSite_Common
	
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

   //section=WebSite_Common

   private boolean useExternalHandler = false;
   private boolean isLoading = false;
   /**
    * Expands the refresh item's action view while a page loads. Before the menu is created this
    * does nothing.
    */
   protected final void showRefreshIcon(){
      if(refreshItem != null){
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      }
   }

   final class ContentWebViewClient extends WebViewClient
   {
      /**
       * URL last routed by handleUrl or the launch helpers. It is separate from the activity's
       * lastUrl and starts empty. The about:blank branch of handleUrl reloads or re-dispatches it.
       */
      String lastUrl = "";
   
      @Override
      public void onLoadResource(WebView view, String url)
      {
         // don't do anything
      }
      
	   private void showErrorDialog(final WebView view, String url) {
   	  	// Reacts only when the failing URL equals the page whose load started last, so other
   	  	// failing URLs are ignored. The page is replaced with about:blank, and the dialog appears
   	  	// only while the activity is resumed and not finishing.
   	  	if (Website732031.this.lastUrl != null && Website732031.this.lastUrl.equals(url)) {
  	  			view.loadUrl("about:blank");
                    if (Website732031.this.isResumed && !Website732031.this.isFinishing()) {
	       			AlertDialog.Builder builder = new AlertDialog.Builder(Website732031.this);
	       			builder.setTitle("No Internet connection");
	       			builder.setMessage("Please check your connection and try again.");
	       			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {		
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (Website732031.this.lastUrl != null) {
						    	// Retry reloads the tracked page, which the about:blank
						    	// placeholder did not overwrite.
						    	view.loadUrl(Website732031.this.lastUrl);
							}
						}
					});
	       			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
	       			builder.create().show();
           			}
  	  		}
   	}
      
      @Override
      public boolean onRenderProcessGone(android.webkit.WebView view, RenderProcessGoneDetail detail) {
        	// Here we will destroy the webView in case the render process has been terminated
          if (webView != null) {
          	 webView.destroy();
             webView = null;
          }
			 return true;
		}

      
         /**
          * Request-based error callback; it passes the request URL to the same dialog path as the
          * older callback below.
          */
         @TargetApi(android.os.Build.VERSION_CODES.N)
      	 @Override
          public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
          	 // TODO: Check error codes for errors which we want to ignore...
             showErrorDialog(view, request.getUrl().toString());          	 
		 }	

 		 /**
 		  * Older error callback that takes the failing URL as a string.
 		  */
 		 @Override
	     public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
	         // TODO: Check error codes for errors which we want to ignore...
             showErrorDialog(view, failingUrl);          	 
		 }
      
      /**
       * The request-based variant passes its Uri straight to handleUrl, while the string variant
       * parses the URL first.
       */
      @TargetApi(android.os.Build.VERSION_CODES.N)
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleUrl(view, request.getUrl());
      }
      
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url)
      {
         return super.shouldInterceptRequest(view, url);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
          // A null or empty URL is recorded and swallowed by returning true, so the WebView does
          // not try to load it.
          if(url==null || url.equals("")) {
              lastUrl = url;
              return true;
      		}
                      
          return handleUrl(view, Uri.parse(url));   
      }
      
      /**
       * Builds the intent through IntentHelper, passing the scheme as the app name. On any
       * exception it shows a toast and returns false, although every caller shown ignores the
       * result.
       */
      private boolean launchUri(Uri uri, String appName) {
         lastUrl = uri.toString();
         try {
              Intent intent = IntentHelper.createIntent(uri, appName);
              startActivity(intent);
              return true;
         } catch (Exception ex) {
              Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
         }
         return false;
      }

      /**
       * An errorResourceId of 0 suppresses the toast when no activity accepts the intent.
       */
      private boolean launchIntent(String intentString, Uri uri, int errorResourceId) {
         lastUrl = uri.toString();
         try {
              Intent intent = new Intent(intentString, uri);
              startActivity(intent);
              return true;
         } catch (Exception ex) {
            if (errorResourceId != 0) {
              Toast.makeText(getApplicationContext(), errorResourceId, Toast.LENGTH_SHORT).show();
            }
         }
         return false;
      }

      /**
       * Returning true keeps the WebView from loading the URI, and returning false lets it load.
       * Checks run in order: URIs flagged by UriInspector first, then tel, sms/smsto, mailto, geo,
       * market, vnd.youtube, the external-handler branch, the WebKit asset URL and about:blank.
       * Anything else is recorded and loaded.
       */
      private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if(UriInspector.isMivorioUri(uri)) {
                if (!IntentHelper.openMivorioUri(Website732031.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.describe(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
        	}  else if ("tel".equals(scheme)) {
               // The number taken from the tel URI is rewritten and opened with ACTION_DIAL, which
               // shows the dialer without placing the call.
               launchIntent(Intent.ACTION_DIAL, UriConverter.rewrite(UriInspector.extractTel(uri), 5432), R.string.dialer_not_available);
               return true;
            } else if ((!useExternalHandler) && ("sms".equals(scheme)||"smsto".equals(scheme) )) {
               launchUri(UriConverter.rewrite(uri, 5432), scheme);
               return true;
            } else if("mailto".equals(scheme)) {
               launchIntent(Intent.ACTION_VIEW, UriConverter.rewrite(uri, 5418), R.string.no_email_clients_configured);
               return true;
            } else if("geo".equals(scheme)) {
               launchIntent(Intent.ACTION_VIEW, UriConverter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
               return true;
            } else if("market".equals(scheme)) {
               launchIntent(Intent.ACTION_VIEW, UriConverter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
               return true;
            } else if("vnd.youtube".equals(scheme)) {
               launchIntent(Intent.ACTION_VIEW, UriConverter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
               return true;
            } else if(useExternalHandler) {
                Uri altUri = null;
                String altUrl = null;
                try {
                    if(UriInspector.isWebUri(uri)) {
                      // Nowhere we can go with these scheme
                      lastUrl = url;
                      return(false);
                    } else {
                        altUri = UriConverter.toExternal(uri);
                        altUrl = altUri.toString();
                    }
            		} catch (Exception e) {
            		}
		
                if (altUrl != null) {
            		try {
                    // TODO: Check that we have an application that can be launched with this uri/url
                    try {
                    	// ActivityNotFoundException gets its own toast. Other exceptions skip to
                    	// the generic failure toasts below without recording the URL.
                    	IntentHelper.openUrl(view.getContext(), altUrl);
                    } catch(ActivityNotFoundException ancfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = altUrl;
                    return true;
            		} catch (Exception e) {
            		}
                }
		
            		// We did not handle this so inform the user via a transient message
            		if(UriInspector.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.shorten(UriInspector.describe(uri))), Toast.LENGTH_SHORT).show();
            		} else if(altUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.describe(altUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = altUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.describe(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url;
                return true;
		      } else if ("file:///android_asset/webkit/".equals(url)) {
                 return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Navigation to about:blank is resolved against the client's lastUrl. If that URL
                // used one of the intent schemes, it is routed through handleUrl again; otherwise
                // the WebView loads it. For example, a stored "tel:555" opens the dialer again.
                Uri lastUri= Uri.parse(lastUrl);
                boolean useIntentHandler = false;
                if(lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    useIntentHandler = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto". equals(lastScheme) ||
                        "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                        "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if(useIntentHandler) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            lastUrl = url;
            return false;
      }
      
		@Override
		public void onPageFinished(WebView view, String url)
		{
            // Clears the loading flag, collapses the refresh item and flushes cookies to storage.
            isLoading = false;
            if(refreshItem != null){
            	android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history on the blank placeholder keeps the back key from returning to the
            // failed page or to pages before it.
            if (url.equals("about:blank")) {
            	view.clearHistory();
            }
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{	
			// about:blank is never recorded, so the error placeholder cannot replace the real page
			// used by refresh and Retry.
			if (!url.equals("about:blank")) {
				Website732031.this.lastUrl = url;
			}
			isLoading = true;
			showRefreshIcon();
		}
	}
   
   private boolean geolocationEnabled = false;
   private boolean zoomEnabled = true;
   final class ContentChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; an estimate of 5000000 bytes gives a quota of
			// 10000000 bytes.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
               // Denies at once and asks the WebView not to remember the answer.
               callback.invoke(origin, false, false);
               return;
            }

            // When both permissions are already held, the origin is allowed without asking, and
            // the answer is not remembered.
            if (ContextCompat.checkSelfPermission(Website732031.this, Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(Website732031.this, Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // The callback and origin are stored before any dialog or request so a later answer
            // can reach them. Only one prompt is held, so a second prompt replaces the first.
            Website732031.this.geoCallback = callback;
            Website732031.this.geoOrigin = origin;

            // When the system asks for a rationale, a dialog explains it first. OK requests the
            // permissions, while Cancel or dismissing the dialog denies the origin.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Website732031.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                ActivityCompat.shouldShowRequestPermissionRationale(Website732031.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {


                String rationale = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Continue with request
                                ActivityCompat.requestPermissions(Website732031.this, LOCATION_PERMISSIONS, REQUEST_LOCATION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Website732031.this.geoCallback.invoke(Website732031.this.geoOrigin, false, false);
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Website732031.this.geoCallback.invoke(Website732031.this.geoOrigin, false, false);
                    }
                };

                new AlertDialog.Builder(Website732031.this)
                        .setMessage(rationale)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();
            } else {
                // No need to show text
                ActivityCompat.requestPermissions(Website732031.this, LOCATION_PERMISSIONS, REQUEST_LOCATION);
            }
        }
	}

    /**
     * Pending geolocation prompt, cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or results arriving with no pending prompt, go to the
        // superclass.
        if (requestCode != REQUEST_LOCATION || Website732031.this.geoCallback == null || Website732031.this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result array, as when the request was interrupted, counts as denied. Any
        // non-granted entry denies too, so {GRANTED, DENIED} yields false.
        boolean allGranted = grantResults.length > 0;
        for(int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        Website732031.this.geoCallback.invoke(Website732031.this.geoOrigin, allGranted, false);
        // Cleared so a repeated result cannot invoke the same callback twice.
        Website732031.this.geoCallback = null;
        Website732031.this.geoOrigin = null;
        return;
    }


	//end section=WebSite_Common
}
