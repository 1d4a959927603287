/*
 * Tests UnityWebview's three-view overlay (error, content, mask) in a fresh Robolectric activity
 * per test. Each test checks how the plug-in's calls, and its WebViewClient and touch callbacks
 * invoked directly, change view visibility, loading, layout, and messages to Unity. setUp clears
 * the shared static overlay first, so views do not carry over between tests.
 */
package pelreren.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith (RobolectricTestRunner.class)
public class UnityWebviewTest {

	// Child positions of the three web views inside the overlay.
	private static final int ERROR = 0, CONTENT = 1, MASK = 2;
	private static final String URL = "https://example.com/";

	private Activity mActivity;
	private UnityWebview mWebview;

	@Before
	public void setUp () throws Exception {
		// Each test is a new Unity process: the shared overlay is not made yet
		final Field layout = UnityWebview.class.getDeclaredField ("layout");
		// The null target works because the field is static; this forces initialize to build a new
		// overlay in this test's activity.
		layout.setAccessible (true);
		layout.set (null, null);

		mActivity = Robolectric.buildActivity (Activity.class).setup ().get ();
		UnityPlayer.currentActivity = mActivity;
		mWebview = new UnityWebview ();
		mWebview.initialize ("Canvas");
	}

	// Looked up again on each call, so after release and a new initialize it returns the overlay's
	// current children.
	private FrameLayout layout () {
		final ViewGroup content = mActivity.findViewById (android.R.id.content);
		return (FrameLayout) content.getChildAt (content.getChildCount () - 1);
	}

	private WebView view (final int index) {
		return (WebView) layout ().getChildAt (index);
	}

	private ShadowWebView shadow (final int index) {
		return shadowOf (view (index));
	}

	private void assertVisibility (final int error, final int content, final int mask) {
		assertEquals (error, view (ERROR).getVisibility ());
		assertEquals (content, view (CONTENT).getVisibility ());
		assertEquals (mask, view (MASK).getVisibility ());
	}

	@Test
	public void initializeAddsHiddenViewsOnce () {
		// Checks that all three views exist but stay hidden until open, with JavaScript and the
		// "Unity" bridge only checked on the content view.
		assertTrue (layout ().isFocusable ());
		assertEquals (3, layout ().getChildCount ());
		assertVisibility (View.GONE, View.GONE, View.GONE);
		assertTrue (view (CONTENT).getSettings ().getJavaScriptEnabled ());
		assertSame (mWebview, shadow (CONTENT).getWebViewClient ());
		assertTrue (shadow (CONTENT).getJavascriptInterface ("Unity") instanceof WebViewPluginInterface);
		assertTrue (shadow (ERROR).getLastLoadData ().data.contains ("box_title"));

		// A second initialize must reuse the existing overlay rather than add three more views.
		mWebview.initialize ("Canvas");
		assertEquals (3, layout ().getChildCount ());
	}

	@Test
	public void openShowsViewsAndLoadsUrl () {
		mWebview.open (URL);
		assertVisibility (View.VISIBLE, View.VISIBLE, View.VISIBLE);
		assertEquals (URL, shadow (CONTENT).getLastLoadedUrl ());
	}

	@Test
	public void pageFinishedHidesMaskOrLeavesErrorPage () {
		mWebview.open (URL);
		// An error reported for a view other than the content view does not count: the content
		// stays visible and only the mask goes away.
		mWebview.onReceivedError (view (MASK), WebViewClient.ERROR_HOST_LOOKUP, "", URL);
		mWebview.onPageFinished (view (CONTENT), URL);
		assertVisibility (View.VISIBLE, View.VISIBLE, View.GONE);

		mWebview.open (URL);
		// An error on the content view keeps it hidden when the page finishes, so the error page
		// underneath shows.
		mWebview.onReceivedError (view (CONTENT), WebViewClient.ERROR_HOST_LOOKUP, "", URL);
		mWebview.onPageFinished (view (CONTENT), URL);
		assertVisibility (View.VISIBLE, View.GONE, View.GONE);

		// The error is cleared once shown
		mWebview.open (URL);
		mWebview.onPageFinished (view (CONTENT), URL);
		assertVisibility (View.VISIBLE, View.VISIBLE, View.GONE);
	}

	@Test
	public void shouldOverrideUrlLoadingHoldsBackBlankPageOnly () {
		// Only about:blank is held back; http, https and market links all return false and load as
		// usual.
		assertTrue (mWebview.shouldOverrideUrlLoading (view (CONTENT), "about:blank"));
		assertFalse (mWebview.shouldOverrideUrlLoading (view (CONTENT), "http://example.com/"));
		assertFalse (mWebview.shouldOverrideUrlLoading (view (CONTENT), URL));
		assertFalse (mWebview.shouldOverrideUrlLoading (view (CONTENT), "market://details?id=a"));
	}

	@Test
	public void closeHidesViewsAndClearsError () {
		mWebview.open (URL);
		mWebview.onReceivedError (view (CONTENT), WebViewClient.ERROR_HOST_LOOKUP, "", URL);
		// close must also reset the error flag; otherwise the next open would keep the content
		// hidden, as checked below.
		mWebview.close ();
		assertVisibility (View.GONE, View.GONE, View.GONE);
		assertEquals ("about:blank", shadow (CONTENT).getLastLoadedUrl ());

		mWebview.open (URL);
		mWebview.onPageFinished (view (CONTENT), URL);
		assertVisibility (View.VISIBLE, View.VISIBLE, View.GONE);
	}

	@Test
	public void clearCacheKeepsDiskFiles () {
		mWebview.clearCache ();
		assertTrue (shadow (CONTENT).wasClearCacheCalled ());
		// The cache is cleared with includeDiskFiles false.
		assertFalse (shadow (CONTENT).didClearCacheIncludeDiskFiles ());
	}

	@Test
	public void marginsAndBackgroundColorApplyToAllViews () {
		mWebview.setMargins (1, 2, 3, 4);
		mWebview.setBackgroundColor (10, 20, 30, 40);
		for (int i = ERROR; i <= MASK; i++) {
			final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view (i).getLayoutParams ();
			assertEquals (1, params.leftMargin);
			assertEquals (2, params.topMargin);
			assertEquals (3, params.rightMargin);
			assertEquals (4, params.bottomMargin);
			// Arguments arrive as red, green, blue, alpha; for example, (10, 20, 30, 40) must
			// equal Color.argb (40, 10, 20, 30).
			assertEquals (Color.argb (40, 10, 20, 30), shadow (i).getBackgroundColor ());
		}
	}

	@Test
	public void releaseDestroysViewsAndAllowsNewOnes () {
		// An instance that never called initialize must leave the shared overlay untouched: all
		// three children remain.
		new UnityWebview ().release ();
		assertEquals (3, layout ().getChildCount ());

		final WebView[] views = { view (ERROR), view (CONTENT), view (MASK) };
		mWebview.release ();
		assertEquals (0, layout ().getChildCount ());
		for (WebView view : views)
			assertTrue (shadowOf (view).wasDestroyCalled ());

		mWebview.initialize ("Canvas");
		assertEquals (3, layout ().getChildCount ());
		// Re-initializing after release builds new WebView objects instead of reattaching the
		// destroyed ones.
		assertNotSame (views[CONTENT], view (CONTENT));
	}

	@Test
	public void touchUpClicksAndPassesTouchOn () {
		final int[] clicks = { 0 };
		view (CONTENT).setOnClickListener (v -> clicks[0]++);

		// onTouch returns false so the view still handles the touch; only ACTION_UP fires a click,
		// so the count goes 0 after down, then 1 after up.
		assertFalse (mWebview.onTouch (view (CONTENT), MotionEvent.obtain (0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
		assertEquals (0, clicks[0]);
		assertFalse (mWebview.onTouch (view (CONTENT), MotionEvent.obtain (0, 0, MotionEvent.ACTION_UP, 0, 0, 0)));
		assertEquals (1, clicks[0]);
	}

	@Test
	public void pageMessageReachesGameObject () {
		((WebViewPluginInterface) shadow (CONTENT).getJavascriptInterface ("Unity")).sendMessage ("hello");
		// The stub turns UnitySendMessage into a log line of the form object.method(message) under
		// tag "Unity".
		assertEquals ("Canvas.OnWebViewMessage(hello)", ShadowLog.getLogsForTag ("Unity").get (0).msg);
	}

}
