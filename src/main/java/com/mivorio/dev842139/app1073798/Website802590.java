package com.mivorio.dev842139.app1073798;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website802590 extends MivorioActivity {
	
	WebView webView;
	MenuItem refreshItem = null;
	
	private boolean resumed;
	
	private String currentUrl;
	
	int themeId = - 1;

    private int requestCode = -1;

	private boolean customSchemeHandling = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	private static String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION, 
			Manifest.permission.ACCESS_COARSE_LOCATION };

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
    final class AppWebViewClient extends WebViewClient {

		String lastUrl = "";
    	
	    /**
	     * Give the host application a chance to take over the control when a new
	     * url is about to be loaded in the current WebView. If WebViewClient is not
	     * provided, by default WebView will ask Activity Manager to choose the
	     * proper handler for the url. If WebViewClient is provided, return true
	     * means the host application handles the url, while return false means the
	     * current WebView handles the url.
	     * This method is not called for requests using the POST "method".
	     * @param view The WebView that is initiating the callback.
	     * @param url The url to be loaded. 
	     * @return True if the host application wants to leave the current WebView
	     *         and handle the url itself, otherwise return false.
	     */
	    @Override
	    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
	    	if (url != null && !url.equals(""))
	    		return handleUrlScheme(view, Uri.parse(url));
	    	else
                lastUrl = url;
	    		return true;
	    }

		/**
	     * Give the host application a chance to take over the control when a new
	     * url is about to be loaded in the current WebView. If WebViewClient is not
	     * provided, by default WebView will ask Activity Manager to choose the
	     * proper handler for the url. If WebViewClient is provided, return true
	     * means the host application handles the url, while return false means the
	     * current WebView handles the url.
	     * This method is not called for requests using the POST "method".
	     * @param view The WebView that is initiating the callback.
	     * @param request WebResourceRequest
	     * @return True if the host application wants to leave the current WebView
	     *         and handle the url itself, otherwise return false.
	     */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Android N and later use this overload; both overloads go through handleUrlScheme.
			return handleUrlScheme(view, request.getUrl());
		}

	    /**
	     * Notify the host application that a page has started loading. This method
	     * is called once for each main frame load so a page with iframes or
	     * framesets will call onPageStarted one time for the main frame. This also
	     * means that onPageStarted will not be called when the contents of an
	     * embedded frame changes, i.e. clicking a link whose target is an iframe.
	     * @param view The WebView that is initiating the callback.
	     * @param url The url to be loaded.
	     */
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        // about:blank is not recorded, so refresh and Retry go back to the real page, not the
	        // blank placeholder.
	        if (!url.equals("about:blank"))
	            currentUrl = url;
	        
	        pageLoading = true;
	        startRefreshAnimation();
	    }
	
	    /**
	     * Notify the host application that a page has finished loading. This method
	     * is called only for main frame. When onPageFinished() is called, the
	     * rendering picture may not be updated yet.
	     * @param view The WebView that is initiating the callback.
	     * @param url The url of the page.
	     */
	    @Override
	    public void onPageFinished(WebView view, String url) {
	        pageLoading = false;
	        
	        if (refreshItem != null)
	        	MenuItemCompat.setActionView(refreshItem, (View) null);
            
            // Flushes cookies to persistent storage after each main-frame load.
            CookieSyncManager.getInstance().sync();
	        
	        // about:blank is only reached as an error placeholder, and clearing here drops the
	        // whole history, so canGoBack is false afterwards.
	        if (url.equals("about:blank")) {
	        	view.clearHistory();
	        }
        }

	    /**
	     * Notify the host application that the WebView will load the resource
	     * specified by the given url.
	     * @param view The WebView that is initiating the callback.
	     * @param url The url of the resource the WebView will load.
	     */
	    @Override
	    public void onLoadResource(WebView view, String url) {
	    }

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			WebResourceResponse response = super.shouldInterceptRequest(view, url);

			return response;
		}

	    /**
	     * Notify the host application that there have been an error while loading the
	     * resource specified by the given url.
	     * @param view The WebView that is initiating the callback.
	     * @param errorCode The type of error. For possible values see the ERROR_* constants of WebViewClient.
	     * @param description A string representing the description of the error. 
	     * @param failingUrl The url that failed to load.
	     */
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    	handleLoadError(view, failingUrl);
	    }

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		/**
		 * Returning true keeps the app process alive after the renderer is gone. The destroyed
		 * WebView is nulled, and the refresh item, the lifecycle calls and onSaveInstanceState all
		 * check for null.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}

			return true;
		}

		/**
		 * Only an error for the current main page swaps in about:blank; failed subresources are
		 * ignored. onPageFinished then clears the history, so Back cannot return to the failed
		 * page.
		 */
		private void handleLoadError(WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                // The blank page is loaded either way, but the dialog is shown only while the
                // activity is resumed and not finishing.
                if (!resumed || isFinishing())
                    return;
                
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Website802590.this);
                dialogBuilder.setTitle("No Internet connection");
                dialogBuilder.setMessage("Please check your connection and try again.");
                dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Retry reloads currentUrl, which still holds the failed page because
                        // onPageStarted skips about:blank.
                        if (currentUrl != null)
                            view.loadUrl(currentUrl);
                    }
                });
                dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                dialogBuilder.create().show();
            }
        }
	    
	    /**
	     * Returning true means the link was handled here and the WebView does not load it; false
	     * lets the WebView load it. The order matters: app links are checked before any scheme,
	     * and "sms"/"smsto" are opened directly only when custom scheme handling is off.
	     */
	    private boolean handleUrlScheme(WebView view, Uri uri) {
	    	String scheme = uri.getScheme();
	    	String url = uri.toString();

			if (UriChecker.isAppLink(uri)) {
				if (IntentLauncher.launch(Website802590.this, uri) != true) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url,
									UriChecker.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				// lastUrl keeps the last link handled, so that a later about:blank navigation can
				// send it out again.
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				uri = UriRewriter.rewrite(UriChecker.toDialUri(uri), 5432);
	    		startIntentWithFallback(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
	    		return true;
			} else if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				uri = UriRewriter.rewrite(uri, 5432);
	    		openUriExternally(uri, scheme);
	    		return true;
			} else if ("mailto".equals(scheme)) {
				uri = UriRewriter.rewrite(uri, 5418);
	    		startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
	    		return true;
	    	} else if ("geo".equals(scheme)) {
				uri = UriRewriter.rewrite(uri, 5418);
	    		startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
	    		return true;
	    	} else if ("market".equals(scheme)) {
				uri = UriRewriter.rewrite(uri, 5432);
	    		startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
	    		return true;
	    	} else if ("vnd.youtube".equals(scheme)) {
				uri = UriRewriter.rewrite(uri, 5383);
	    		startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
	    		return true;
	    	} else if (customSchemeHandling) {
	    		Uri launchUri = null;
	    		try {
	    			if (UriChecker.isWebUri(uri)) {
		    			lastUrl = url;
		    			return false;
		    		}
		    		
	    			launchUri = UriRewriter.toExternalUri(uri);
	    			url = launchUri.toString();
	    			try {
	    				IntentLauncher.openUrl(view.getContext(), url);
	    			} catch (ActivityNotFoundException e) {
	    				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	    			}
	    			
	    			lastUrl = url;
	    			return true;
	    		} catch (Exception e) {
                    // The catch always returns true, so a URI that failed to open is never loaded
                    // in the WebView. Only the message differs, depending on how far the
                    // conversion got.
                    if (UriChecker.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, 
                                        UriChecker.shortenForDisplay(UriChecker.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (launchUri != null) {            			
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, 
                                        UriChecker.toDisplayString(launchUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
	    			} else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, 
                                        UriChecker.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
	    			}
	    			
	    			lastUrl = uri.toString();
	    			return true;
	    		}
			} else if ("file:///android_asset/webkit/".equals(url)) {
	    		return false;
	    	} else if ("about:blank".equalsIgnoreCase(url)) {
	    		// An about:blank navigation is never shown. If the previous link used a scheme
	    		// handled above, it is sent through this method again; otherwise the previous URL
	    		// is loaded in the WebView.
	    		Uri lastUri = Uri.parse(lastUrl);

	    		boolean isCustomScheme = false;

	    		if (lastUri != null) {
	    			String lastScheme = lastUri.getScheme();
	    			// This list has to stay in step with the schemes handled earlier in this
	    			// method.
	    			isCustomScheme = "mivorio".equals(lastScheme) ||
	    					"tel".equals(lastScheme) ||
	    					"mailto".equals(lastScheme) ||
	    					"geo".equals(lastScheme) ||
	    					"market".equals(lastScheme) ||
	    					"vnd.youtube".equals(lastScheme) ||
	    					"sms".equals(lastScheme) ||
	    					"smsto".equals(lastScheme);
	    		}

	    		// Re-dispatch the previous non-web link instead of showing the blank page
	    		if (isCustomScheme) {
	    			handleUrlScheme(view, lastUri);
	    		} else {
	    			view.loadUrl(lastUrl);
	    		}
	    		return true;
	    	}
	    	
    		lastUrl = url;
	    	return false;
		}
	    
	    /**
	     * lastUrl is set before the attempt, so it is updated even when no activity can open the
	     * URI.
	     */
	    private boolean openUriExternally(Uri uri, String scheme) {
	    	lastUrl = uri.toString();
	    	
	    	try {
	    		Intent intent = IntentLauncher.createIntent(uri, scheme);
				startActivity(intent);
			}
			catch(Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}

			return true;
	    }

	    /**
	     * Returns false when no activity could be started; a toastMessage of 0 means no toast is
	     * shown.
	     */
	    private boolean startIntentWithFallback(String action, Uri uri, int toastMessage) {
	    	lastUrl = uri.toString();
	    	
	    	try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			} 
			catch (Exception e) {
				if (toastMessage != 0)
					Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();

				return false;
			}

			return true;
	    }
    }

    final class AppWebChromeClient extends WebChromeClient {

	    @Override
	    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
	        // Grants twice the estimated size, e.g. an estimate of 5 MB allows 10 MB.
	        quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Notify the host application that web content from the specified origin
         * is attempting to use the Geolocation API, but no permission state is
         * currently set for that origin. The host application should invoke the
         * specified callback with the desired permission state. See
         * {@link GeolocationPermissions} for details.
         * @param origin The origin of the web content attempting to use the
         *               Geolocation API.
         * @param callback The callback to use to set the permission state for the
         *                 origin.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {

            // Geolocation is off, so the request is denied, and the false last argument means the
            // answer is not remembered.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both fine and coarse location must already be granted before the origin is allowed.
            if (
                    ContextCompat.checkSelfPermission(Website802590.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(Website802590.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED) {

                callback.invoke(origin, true, false);

            } else {

                // Only one prompt can wait at a time; a new prompt replaces the stored callback
                // and origin.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;

                // With no rationale needed, the system dialog is requested directly. Otherwise an
                // explanation dialog comes first, and its negative button or a cancel denies the
                // origin.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Website802590.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(Website802590.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    // Request code 1 is the code onRequestPermissionsResult matches.
                    ActivityCompat.requestPermissions(Website802590.this, locationPermissions,
                            1);

                } else {
                    DialogInterface.OnClickListener activateLocationPermission = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website802590.this, locationPermissions,
                                            1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    DialogInterface.OnCancelListener deniedListener = new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };

                    new AlertDialog.Builder(Website802590.this)
                            .setMessage(getString(R.string.location_permission_request))
                            .setPositiveButton(android.R.string.ok, activateLocationPermission)
                            .setNegativeButton(android.R.string.cancel, activateLocationPermission)
                            .setOnCancelListener(deniedListener)
                            .create()
                            .show();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes, or results with no waiting prompt, go to the superclass.
        if (requestCode != 1 ||
                pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean allGranted = false;

        // An empty result array, as from an interrupted request, counts as denied.
        if (grantResults.length > 0)
        {
            allGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
        }

        pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
        // Cleared so a later result with code 1 cannot answer a prompt that was already answered.
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    /** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// -1 means no theme chosen yet.
		if (themeId == -1)
			themeId = AppUtils.getDefaultTheme(this);
		
    	setToolbarTitle(R.string.Website802590_activity_title);

		// Must run before any CookieSyncManager.getInstance() call in the page callbacks, onPause
		// or onResume.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
    	
    	webView.setWebChromeClient(new AppWebChromeClient());
    	
    	// The WebView setting follows the same flag that makes the chrome client deny prompts.
    	if (geolocationEnabled == true)
    		webView.getSettings().setGeolocationEnabled(true);
    	
    	webView.setWebViewClient(new AppWebViewClient());
    	webView.getSettings().setJavaScriptEnabled(true);
    	webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    	webView.getSettings().setLightTouchEnabled(true);
    	
        webView.getSettings().setDatabaseEnabled(true);
        // Keeps WebView databases under this app's private data directory.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Allow HTTP and HTTPS resources in HTTPS pages
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // Lets pages inside the WebView set and read third-party cookies.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
    	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
    	    webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
    	}
    	
    	webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    	
    	// Pinch zoom stays active, but the on-screen zoom buttons are hidden.
    	webView.getSettings().setDisplayZoomControls(false);
        
    	webView.getSettings().setSupportZoom(zoomEnabled);
    	webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    	webView.getSettings().setUseWideViewPort(zoomEnabled);

    	// A download is handed to an app for its MIME type; if none exists, the URL is opened with
    	// IntentLauncher instead.
    	webView.setDownloadListener(new DownloadListener() {

    		public void onDownloadStart(String url, String userAgent,
    		      String contentDisposition, String mimetype, long contentLength) {
    			Intent i = new Intent(Intent.ACTION_VIEW);
    			i.setDataAndType(Uri.parse(url), mimetype);
    			try {
    				startActivity(i);
    			} catch (ActivityNotFoundException e) {
    				IntentLauncher.openUrl(webView.getContext(), url);
    			}
    		}
    	});

    	String navigationPage = "";
    	
    	final Intent intent = getIntent();

    	if (intent != null) {
    		navigationPage = intent.getStringExtra("com.mivorio.dev842139.app1073798.NAVIGATION_PAGE");
    	}

    	// Priority: a navigation page extra, then saved WebView state, then the default URL from
    	// resources.
    	if (navigationPage == null || navigationPage.equals(""))
    		if (savedInstanceState != null)
    			webView.restoreState(savedInstanceState);
    		else
    			webView.loadUrl(getString(R.string.Website802590_webview_content));
    	else {
    		String assetPath = "file:///android_asset/" + 
				"Website802590" +
				navigationPage;
    		
    		webView.loadUrl(assetPath);
    	}
    	
    	AdManager.attachBanner(this,
    			findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.attachBanner(this,
    			findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	protected final void startRefreshAnimation() {
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);

        // The menu may be created after a load has started, so the refresh animation is restarted
        // here.
        if (pageLoading)
        	startRefreshAnimation();

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
    	switch (item.getItemId())
    	{
	    	case R.id.refresh:
	    	{
	    		if (webView != null) {
		    		// Loading currentUrl instead of reloading avoids refreshing the about:blank
		    		// placeholder after an error.
		    		if (currentUrl != null)
		    			webView.loadUrl(currentUrl);
		    		else
		    			webView.reload();
	    		}
	    		return true;
	    	}
    	}
    	
		return super.onOptionsItemSelected(item);
	}
    
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website802590_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Calls a WebView lifecycle method by name via reflection, ignoring failures
	private void invokeWebViewMethod(String name)
	{
		if (webView != null)
		{
			try {
				Class<?> webViewClass = WebView.class;
	
				Method method = webViewClass.getMethod(name);
				method.invoke(webView);
			}
			catch (NoSuchMethodException nme) {
	
			} catch (IllegalAccessException iae) {
	
			} catch (InvocationTargetException ite) {
	
			}
		}
	}

	@Override
	public void onPause() {
	    super.onPause();
	    invokeWebViewMethod("onPause");

	    CookieSyncManager.getInstance().stopSync();
	    // handleLoadError reads this flag to decide whether to show its dialog.
	    resumed = false;
	}

	@Override
	public void onResume() {
	    super.onResume();
	    invokeWebViewMethod("onResume");
        
	    CookieSyncManager.getInstance().startSync();
	    resumed = true;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// This state is restored in onCreate only when no navigation page extra is present.
    	if (webView != null)
    		webView.saveState(outState);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

	    // Back walks the WebView history first and leaves the activity only when there is nothing
	    // to go back to.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) 
	    {
	    	webView.goBack();
	        return true;
	    }

		return super.onKeyDown(keyCode, event);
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return Website802590.parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
