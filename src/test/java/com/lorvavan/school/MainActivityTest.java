package com.lorvavan.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    private MainActivity launch(String engineVersion) {
        PackageInfo engine = null;
        if (engineVersion != null) {
            engine = new PackageInfo();
            engine.packageName = "com.google.android.webview";
            engine.versionName = engineVersion;
        }
        ShadowWebView.setCurrentWebViewPackage(engine);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static WebView web(MainActivity activity) {
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found, WebView.class);
        return found.isEmpty() ? null : (WebView) found.get(0);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static List<String> texts(MainActivity activity) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views, TextView.class);
        List<String> out = new ArrayList<>();
        for (View v : views) if (v.isShown()) out.add(((TextView) v).getText().toString());
        return out;
    }

    private static void collect(View view, List<View> out, Class<?> type) {
        if (type.isInstance(view)) out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out, type);
    }

    @Test
    public void startWipesTheSessionAndLoadsSignIn() {
        CookieManager.getInstance().setCookie(BuildConfig.ORIGIN, "eduai_session=old");
        MainActivity activity = launch("120.0.6099.230");
        assertNull(CookieManager.getInstance().getCookie(BuildConfig.ORIGIN));
        assertEquals(BuildConfig.ORIGIN + "/login?app=1&add=1", shadowOf(web(activity)).getLastLoadedUrl());
        assertNotNull(activity.getDrawable(R.drawable.app_mark));
        assertEquals(List.of("Home", "Tools", "Accounts"), texts(activity));
    }

    @Test
    public void linksStayInsideOnlyForTheOrigin() {
        MainActivity activity = launch("120.0.6099.230");
        WebView web = web(activity);
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, request(BuildConfig.ORIGIN + "/student/dashboard", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://maps.example/place", true)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://maps.example/place", view.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:office@school.example", true)));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:+15550100", true)));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan#Intent;end", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://ads.example/frame", false)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        client.doUpdateVisitedHistory(web, BuildConfig.ORIGIN + "/student/assignments?id=4", false);
        client.doUpdateVisitedHistory(web, BuildConfig.ORIGIN + "/student/reset?token=abc", false);
        client.doUpdateVisitedHistory(web, "https://maps.example/student/x", false);
        assertEquals("/student/assignments?id=4", activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .getString("last_path", null));
    }
}
