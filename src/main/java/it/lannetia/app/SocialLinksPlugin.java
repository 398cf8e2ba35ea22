/*
 * Opens an Instagram or Facebook profile in the native app, either from the JS method open or when
 * the WebView tries to load an instagram: or fb: link. Both routes use launch, which tries an
 * app-scheme URI and then a web URI, stopping at the first that starts. Failure reaches JS as
 * opened false or a window event.
 */
package it.lannetia.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "FortitudoSocial")
public class SocialLinksPlugin extends Plugin {
	private boolean launch(String profile) {
		String packageName;
		String[] candidates;
		if ("instagram".equals(profile)) {
			packageName = "com.instagram.android";
			candidates = new String[] {
				"instagram://user?username=example_club",
				"https://instagram.com/_u/example_club/",
			};
		} else if ("facebook".equals(profile)) {
			packageName = "com.facebook.katana";
			candidates = new String[] {
				"fb://profile/100000000000000",
				"https://www.facebook.com/example.club/",
			};
		} else {
			return false;
		}
		for (String candidate : candidates) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(candidate));
				// Pinned to the app's package, so when that app is absent every candidate throws
				// and launch returns false instead of opening a browser.
				intent.setPackage(packageName);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				getActivity().startActivity(intent);
				return true;
			} catch (ActivityNotFoundException | SecurityException ignored) {
				// Try the next candidate.
			}
		}
		return false;
	}

	@PluginMethod
	public void open(PluginCall call) {
		String profile = call.getString("profile", "");
		if (!"instagram".equals(profile) && !"facebook".equals(profile)) {
			call.reject("Profilo non supportato");
			return;
		}

		getActivity().runOnUiThread(() -> {
			JSObject result = new JSObject();
			result.put("opened", launch(profile));
			call.resolve(result);
		});
	}

	@Override
	public Boolean shouldOverrideLoad(Uri url) {
		String profile = null;
		if ("instagram".equals(url.getScheme())) profile = "instagram";
		if ("fb".equals(url.getScheme())) profile = "facebook";
		// Null leaves other schemes to the WebView; true consumes the load even when launch fails.
		if (profile == null) return null;
		if (!launch(profile)) getBridge().triggerWindowJSEvent("fortitudoSocialUnavailable");
		return true;
	}
}
