/*
 * Robolectric tests drive MainActivity through its Capacitor bridge and WebView client: the
 * FortitudoSocial plugin's open call should start the installed app for a profile, and tapped app
 * links should go to that app or be reported when none is installed. Setup builds the activity and
 * makes the shadow application check activity resolution, so only apps added through install can
 * be started. Helpers post bridge messages and drain loopers before reading the JavaScript sent
 * back.
 */
package it.lannetia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity activity;
	private WebView webView;

	@Before
	public void start() {
		PackageInfo webViewPackage = new PackageInfo();
		webViewPackage.packageName = "com.android.webview";
		webViewPackage.versionName = "120.0.0.0";
		ShadowWebView.setCurrentWebViewPackage(webViewPackage);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(activity.getApplication()).checkActivities(true);
		webView = activity.getBridge().getWebView();
	}

	private void install(String packageName, String scheme) {
		ComponentName component = new ComponentName(packageName, "Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		// The component must exist before its filter is added, so ACTION_VIEW browsable intents
		// with this scheme resolve to packageName.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	/**
	 * The profile is spliced into the JSON unescaped, so it must not contain quotes; callbackId 1
	 * is reused on every call.
	 */
	private String open(String profile) {
		((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
			"{\"callbackId\":\"1\",\"pluginId\":\"FortitudoSocial\",\"methodName\":\"open\",\"options\":{\"profile\":\"" + profile + "\"}}");
		// All loopers run first so queued plugin work finishes, then the main looper delivers the
		// reply to the WebView.
		ShadowLooper.getAllLoopers().forEach(looper -> shadowOf(looper).idle());
		ShadowLooper.idleMainLooper();
		return shadowOf(webView).getLastEvaluatedJavascript();
	}

	/**
	 * True means the client handled the URL itself instead of letting the WebView load it.
	 */
	private boolean tap(String url) {
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	private void assertStarted(String packageName, String url) {
		Intent started = shadowOf(activity).getNextStartedActivity();
		// Package and data are compared as one string, so a failure shows both.
		assertEquals(packageName + " " + url, started.getPackage() + " " + started.getDataString());
	}

	@Test
	public void registersPluginAndLoadsPage() {
		assertNotNull(activity.getBridge().getPlugin("FortitudoSocial"));
		assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void openStartsProfileApps() {
		install("com.instagram.android", "instagram");
		install("com.facebook.katana", "https");
		assertTrue(open("instagram").contains("\"opened\":true"));
		assertStarted("com.instagram.android", "instagram://user?username=example_club");
		assertTrue(open("facebook").contains("\"opened\":true"));
		assertStarted("com.facebook.katana", "https://www.facebook.com/example.club/");
		// An unknown profile resolves with an error message rather than opened false.
		assertTrue(open("x").contains("Profilo non supportato"));
	}

	@Test
	public void linkStartsProfileAppAndLeavesOtherUrls() {
		install("com.facebook.katana", "fb");
		assertTrue(tap("fb://profile/100000000000000"));
		assertStarted("com.facebook.katana", "fb://profile/100000000000000");
		assertFalse(tap("https://localhost/other"));
	}

	@Test
	public void missingAppIsReported() {
		assertTrue(open("instagram").contains("\"opened\":false"));
		// With no app installed the tap is still consumed, and the page is told through JavaScript
		// once the main looper runs.
		assertTrue(tap("instagram://user?username=example_club"));
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("fortitudoSocialUnavailable"));
	}
}
