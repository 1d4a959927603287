/*
 * Drives one UnityWebview through the calls a Unity script makes and, after each call, prints
 * every web view in the overlay along with any Unity messages logged. The overlay is captured
 * once, right after initialize, and print reuses it, so it must be set before the first print. The
 * page's ready message is sent by calling the registered JavaScript interface directly, and
 * onPageFinished is called by hand.
 */
package pelreren.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays Unity's part: calls the plug-in as a Unity script does and prints what the web views show.
 * Run with: mvn -q test -Dtest=UnityWebviewExample
 */
@RunWith (RobolectricTestRunner.class)
public class UnityWebviewExample {

	// Indexed by child position in the overlay (error, content, mask), and padded to seven
	// characters so the columns line up.
	private static final String[] NAMES = { "error  ", "content", "mask   " };
	private static final String URL = "https://example.com/";

	private ViewGroup mLayout;

	@Test
	public void run () {
		final Activity activity = Robolectric.buildActivity (Activity.class).setup ().get ();
		// Set before the plug-in is created, since the stub's static field stands in for the
		// activity Unity exposes.
		UnityPlayer.currentActivity = activity;
		final UnityWebview webview = new UnityWebview ();

		webview.initialize ("WebViewObject");
		final ViewGroup content = activity.findViewById (android.R.id.content);
		// The overlay is the last child of the content frame; it is kept after release, so the
		// last step prints "no web views".
		mLayout = (ViewGroup) content.getChildAt (content.getChildCount () - 1);
		print ("initialize (\"WebViewObject\")");
		webview.setMargins (0, 120, 0, 0);
		print ("setMargins (0, 120, 0, 0)");
		webview.setBackgroundColor (255, 255, 255, 255);
		print ("setBackgroundColor (255, 255, 255, 255)");
		webview.open (URL);
		print ("open (\"" + URL + "\")");
		// Child 1 is the content view, and its interface registered under "Unity" is what page
		// JavaScript would call.
		final WebView contentView = (WebView) mLayout.getChildAt (1);
		((WebViewPluginInterface) shadowOf (contentView).getJavascriptInterface ("Unity")).sendMessage ("ready");
		print ("page calls Unity.sendMessage ('ready')");
		webview.onPageFinished (contentView, URL);
		print ("onPageFinished (\"" + URL + "\")");
		webview.close ();
		print ("close ()");
		webview.clearCache ();
		print ("clearCache ()");
		webview.release ();
		print ("release ()");
	}

	private void print (final String step) {
		System.out.println ("> " + step);
		for (int i = 0; i < mLayout.getChildCount (); i++) {
			final WebView view = (WebView) mLayout.getChildAt (i);
			final ShadowWebView shadow = shadowOf (view);
			final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams ();
			// A URL load wins; otherwise the mime type of loadData is shown; otherwise "nothing".
			final String loaded = shadow.getLastLoadedUrl () != null ? shadow.getLastLoadedUrl ()
				: shadow.getLastLoadData () != null ? "data " + shadow.getLastLoadData ().mimeType : "nothing";
			// Color prints as eight hex digits of ARGB; for example, setBackgroundColor (255, 255,
			// 255, 255) gives #ffffffff.
			System.out.printf ("  %s %-7s loaded %s, margins %d %d %d %d, background #%08x%s%n", NAMES[i],
				view.getVisibility () == View.VISIBLE ? "visible" : "gone", loaded,
				params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin,
				shadow.getBackgroundColor (), shadow.wasClearCacheCalled () ? ", cache cleared" : "");
		}
		if (mLayout.getChildCount () == 0)
			System.out.println ("  no web views");
		// Shows what the stub's UnitySendMessage logged, then clears the log so each step lists
		// only its own messages.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag ("Unity"))
			System.out.println ("  Unity log: " + item.msg);
		ShadowLog.clear ();
	}

}
