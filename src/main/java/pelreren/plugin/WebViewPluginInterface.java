/*
 * Forwards each string a web page passes to sendMessage to the Unity game object named at
 * construction, as a call to its OnWebViewMessage method.
 */
package pelreren.plugin;

import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

public class WebViewPluginInterface {

	private final String mGameObject;

	public WebViewPluginInterface (final String gameObject) {
		mGameObject = gameObject;
	}

	@JavascriptInterface
	public void sendMessage (final String message) {
		UnityPlayer.UnitySendMessage (mGameObject, "OnWebViewMessage", message);
	}

}
