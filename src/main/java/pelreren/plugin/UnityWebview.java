/*
 * Shows web pages over the running Unity activity using three stacked full-screen WebViews in one
 * shared FrameLayout: an error view at the bottom, the content view in the middle and a
 * half-transparent mask on top. Every view change is posted to the UI thread with runOnUiThread,
 * so callers may use any thread. initialize must run first, because the other public methods use
 * the view fields without null checks. open shows all three views and loads the URL, and the mask
 * stays up until the content page finishes loading. A load error on the content view hides the
 * content and the mask, leaving the static error page showing.
 */
package pelreren.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class UnityWebview
	extends WebViewClient
	implements View.OnTouchListener {

	private static final String TAG = "UnityWebview";

	private static final String BLANK_PAGE = "about:blank";
	/**
	 * Shared by every instance; the first initialize creates it, and release only removes views
	 * from it, never the layout itself.
	 */
	private static FrameLayout layout = null;

	private WebView mMaskView;
	private WebView mContentView;
	private WebView mErrorView;

	/**
	 * Set by open and close on the caller's thread and read in onPageFinished on the UI thread.
	 */
	private boolean m_ClosingPage = false;
	/**
	 * Raised only for the content view and cleared when onPageFinished handles it or when close
	 * runs.
	 */
	private boolean m_HasError = false;

	public UnityWebview () {
		Log.d(TAG, "Constructor");

		mMaskView = null;
		mContentView = null;
		mErrorView = null;
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void initialize (final String gameobject_name) {
		Log.d(TAG, "initialize");

		// A repeat call is ignored while views exist; release nulls mContentView so a later
		// initialize can build new ones.
		if (mContentView != null)
			return;

		final Activity activity = UnityPlayer.currentActivity;
		final UnityWebview webview = this;

		activity.runOnUiThread (new Runnable () {
			@Override
			public void run () {
				createLayout ();
				createErrorView ();
				createContentView ();
				createMaskView ();

				// FrameLayout draws later children on top, so this order puts the mask above the
				// content and the content above the error page.
				addWebViewToLayout (mErrorView);
				addWebViewToLayout (mContentView);
				addWebViewToLayout (mMaskView);

				// The error page is loaded now, with no network, so it is already rendered under
				// the content when a load fails.
				loadErrorPage ();
			}

			private void createLayout () {
				if (layout == null) {
					layout = new FrameLayout (activity);
					layout.setFocusable (true);
					layout.setFocusableInTouchMode (true);
					activity.addContentView (layout, new FrameLayout.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				}
			}

			private void createMaskView () {
				mMaskView = new WebView (activity);
				mMaskView.setVisibility (View.GONE);
				mMaskView.setFocusable (true);
				mMaskView.setFocusableInTouchMode (true);
				mMaskView.setInitialScale (100);
				mMaskView.resumeTimers ();
				mMaskView.setOnTouchListener (webview);
				mMaskView.setBackgroundColor (Color.BLACK);
				// Black at alpha 0.5 dims whatever is beneath while the content page loads.
				mMaskView.setAlpha (0.5f);

				final WebSettings webSettings = mMaskView.getSettings ();
				webSettings.setSupportZoom (false);
				webSettings.setJavaScriptEnabled (false);
				webSettings.setAllowUniversalAccessFromFileURLs (false);
				webSettings.setSaveFormData (false);
				webSettings.setLoadWithOverviewMode (true);
				webSettings.setCacheMode (WebSettings.LOAD_NO_CACHE);
			}

			private void createContentView () {
				mContentView = new WebView (activity);
				mContentView.setVisibility (View.GONE);
				mContentView.setFocusable (true);
				mContentView.setFocusableInTouchMode (true);
				mContentView.setInitialScale (100);
				mContentView.resumeTimers ();
				mContentView.setOnTouchListener (webview);
				mContentView.setWebViewClient (webview);
				// Only the content view runs JavaScript, and its pages reach this interface object
				// under the name "Unity".
				mContentView.addJavascriptInterface (new WebViewPluginInterface (gameobject_name), "Unity");

				final WebSettings webSettings = mContentView.getSettings ();
				webSettings.setSupportZoom (false);
				webSettings.setJavaScriptEnabled (true);
				webSettings.setAllowUniversalAccessFromFileURLs (false);
				webSettings.setSaveFormData (false);
				webSettings.setLoadWithOverviewMode (true);
				webSettings.setUseWideViewPort (true);
				webSettings.setCacheMode (WebSettings.LOAD_NO_CACHE);
			}

			private void createErrorView () {
				mErrorView = new WebView (activity);
				mErrorView.setVisibility (View.GONE);
				mErrorView.setFocusable (true);
				mErrorView.setFocusableInTouchMode (true);
				mErrorView.setInitialScale (100);
				mErrorView.resumeTimers ();
				mErrorView.setOnTouchListener (webview);

				final WebSettings webSettings = mErrorView.getSettings ();
				webSettings.setSupportZoom (false);
				webSettings.setJavaScriptEnabled (false);
				webSettings.setAllowUniversalAccessFromFileURLs (false);
				webSettings.setSaveFormData (false);
				webSettings.setLoadWithOverviewMode (true);
				webSettings.setCacheMode (WebSettings.LOAD_NO_CACHE);
			}

			private void addWebViewToLayout (final WebView wv) {
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams (FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY);
				layout.addView (wv, layoutParams);
			}

			private void loadErrorPage () {
				final String html = "<html><head><style type=\"text/css\"><!-- #box_title {font-size:48pt;} #box_text{font-size:32pt;} --></style></head><body><h1 id=\"box_title\">通信エラーが発生しました</h1><p id=\"box_text\">時間をおいて、電波の状態の良い場所から再度アクセスしてください。</p></body></html>";
				// loadData renders the inline markup directly, so the error message needs no
				// connection.
				mErrorView.loadData (html, "text/html;charset=utf-8", "utf-8");
			}
		});
	}

	public void release () {
		Log.d(TAG, "release");

		if (mContentView != null) {
			final Activity activity = UnityPlayer.currentActivity;
			// Captured before the field is cleared below, since the runnable may run later
			final WebView contentView = mContentView;

			activity.runOnUiThread (new Runnable () {
				@Override
				public void run () {
					removeWebView (contentView);
					// The error and mask views are read from their fields when the runnable runs,
					// unlike the captured content view.
					removeWebView (mErrorView);
					removeWebView (mMaskView);
				}

				private void removeWebView (final WebView webview) {
					if (webview != null) {
						if (webview.getParent () != null)
							layout.removeView (webview);

						// Detaching clients and listeners before destroy keeps callbacks from
						// reaching this object after teardown.
						webview.setWebChromeClient (null);
						webview.setWebViewClient (null);
						webview.setOnTouchListener (null);
						activity.unregisterForContextMenu (webview);
						webview.destroy ();
					}
				}
			});

			// Cleared at once, before the posted teardown runs, so a second release does nothing.
			mContentView = null;
		}
	}

	public void open (final String url) {
		Log.d(TAG, "open url:" + url);

		final Activity activity = UnityPlayer.currentActivity;

		// Reset before the page loads, so onPageFinished for the new page hides the mask instead
		// of leaving it up.
		m_ClosingPage = false;

		activity.runOnUiThread (new Runnable () {
			@Override
			public void run () {
				// All three become visible; the mask covers the content until onPageFinished hides
				// it, and the error view sits beneath.
				showMaskView ();
				showContentView ();
				showErrorView ();

				mContentView.loadUrl (url);

				layout.requestFocus ();
				// The layout is focused first, then the content view, so key input goes to the
				// page.
				mContentView.requestFocus ();
			}
		});
	}

	public void close () {
		Log.d(TAG, "close");

		// Set before posting so a content load finishing in the meantime leaves the mask alone.
		m_ClosingPage = true;

		final Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread (new Runnable () {
			@Override
			public void run () {
				hideContentView ();
				hideErrorView ();
				hideMaskView ();

				// Drops any pending error so the next open does not start in the error state.
				disableError ();

				// Replacing the page with a blank one stops the old page from running or loading
				// while hidden.
				mContentView.loadUrl (BLANK_PAGE);
			}
		});
	}

	public void clearCache () {
		Log.d (TAG, "clearCache");

		final Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread (new Runnable () {
			@Override
			public void run () {
				// Passing false clears only the in-memory cache and leaves disk cache files in
				// place.
				mContentView.clearCache (false);
			}
		});
	}

	public void setMargins (final int left, final int top, final int right, final int bottom) {
		Log.d(TAG, "setMargins(" + left + ", " + top + ", " + right + ", " + bottom + ")");

		final Activity activity = UnityPlayer.currentActivity;
		// One params object, built on the caller's thread, is shared by all three views so they
		// stay aligned; for example, setMargins(0, 100, 0, 0) leaves the top 100 pixels of the
		// activity uncovered.
		final FrameLayout.LayoutParams layoutParam =
			new FrameLayout.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY);
		layoutParam.setMargins (left, top, right, bottom);

		activity.runOnUiThread (new Runnable () {
			@Override
			public void run () {
				mErrorView.setLayoutParams (layoutParam);
				mContentView.setLayoutParams (layoutParam);
				mMaskView.setLayoutParams (layoutParam);
			}
		});
	}

	public void setBackgroundColor (final int red, final int green, final int blue, final int alpha) {
		Log.d(TAG, "setBackgroundColor(" + red + ", " + green + ", " + blue + ", " + alpha + ")");

		final Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread (new Runnable () {
			@Override
			public void run () {
				// Color.argb takes alpha first, so setBackgroundColor(255, 0, 0, 128) gives
				// half-transparent red.
				final int bgColor = Color.argb (alpha, red, green, blue);

				mContentView.setBackgroundColor (bgColor);
				mMaskView.setBackgroundColor (bgColor);
				mErrorView.setBackgroundColor (bgColor);
			}
		});
	}

	private boolean isPageClosing () {
		return m_ClosingPage;
	}

	private boolean hasError () {
		return m_HasError;
	}

	private void raiseError () {
		m_HasError = true;
	}

	private void disableError () {
		m_HasError = false;
	}

	private void showContentView () {
		mContentView.setVisibility (View.VISIBLE);
	}

	private void hideContentView () {
		mContentView.setVisibility (View.GONE);
	}

	private void showMaskView () {
		mMaskView.setVisibility (View.VISIBLE);
	}

	private void hideMaskView () {
		mMaskView.setVisibility (View.GONE);
	}

	private void showErrorView () {
		mErrorView.setVisibility (View.VISIBLE);
	}

	private void hideErrorView () {
		mErrorView.setVisibility (View.GONE);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	}

	@Override
	public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
		// Errors from the other views are ignored; only a failed content load switches to the
		// error page.
		if (view.equals (mContentView))
			raiseError ();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (view.equals (mMaskView)) {
			showMaskView ();
		}
		else if (view.equals (mErrorView)) {
			showErrorView ();
		} else if (view.equals (mContentView)) {
			// On error, hiding the content and the mask leaves the error view showing, and the
			// flag is reset for the next load.
			if (hasError ()) {
				hideContentView ();
				hideMaskView ();
				disableError ();
			}
			else if (!isPageClosing ())
				hideMaskView ();
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean ret = false;

		// Returning true stops the WebView from loading a blank page itself, while http and https
		// links load in place.
		if (url.startsWith (BLANK_PAGE))
			ret = true;
		else if (url.startsWith ("http://") || url.startsWith ("https://"))
			ret = false;
		else
			ret = super.shouldOverrideUrlLoading (view, url);

		return ret;
		
	}

	@Override
	public boolean onTouch (View v, MotionEvent event) {
		// Always returns false, so the WebView still handles the touch itself; on ACTION_UP
		// performClick also reports the touch as a click.
		Log.d (TAG, "onTouch " + event.getAction ());

		switch (event.getAction ()) {
		case MotionEvent.ACTION_UP:
			Log.d (TAG, "onTouch ACTION_UP");
			v.performClick();

			break;
		default:
			break;
		}

		return false;
	}

}
