package com.mivorio.dev842139.app1073798;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The web screen as the launcher starts it: its page, the links it hands to other apps, errors, Back. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Website802590 screen;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void openScreen() {
        // Only apps the test installs can be started.
        shadowOf(app).checkActivities(true);
        screen = Robolectric.buildActivity(Website802590.class).setup().get();
        webView = screen.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void opensWithStartPage() {
        assertEquals(screen.getString(R.string.Website802590_webview_content), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void telAndMailtoGoToOtherAppsAndHttpStays() {
        install(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550100")), "dialer");
        install(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:info@example.org")), "mail");
        String page = shadowOf(webView).getLastLoadedUrl();

        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5550100"));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("5550100", dial.getData().getSchemeSpecificPart());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.org"));
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:info@example.org"), mail.getData());
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());

        assertFalse(client.shouldOverrideUrlLoading(webView, "http://example.org/next"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void telWithoutDialerShowsToast() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5550100"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(screen.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadErrorShowsBlankPageAndRetryReloads() {
        String page = "https://example.org/news";
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl(page);
        shadowOf(Looper.getMainLooper()).idle();

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", page);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInPageHistory() {
        ShadowWebView shadow = shadowOf(webView);
        shadow.pushEntryToHistory("https://example.org/");
        shadow.pushEntryToHistory("https://example.org/news");

        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals("https://example.org/", webView.getOriginalUrl());
        assertFalse(screen.isFinishing());

        // Once the renderer is gone the page is dropped, and Back is the screen's own.
        client.onRenderProcessGone(webView, null);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadow.getGoBackInvocations());
    }

    private void install(Intent intent, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example." + name;
        info.activityInfo.name = "org.example." + name + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
