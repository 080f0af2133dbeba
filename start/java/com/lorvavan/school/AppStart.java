/*
 * Boots the app's launcher activity under Robolectric with a faked WebView package and prints the
 * visible text and web page URLs of its first screen.
 */
package com.lorvavan.school;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start on this machine: Robolectric hosts it as a phone with WebView 120 would, and
 * the launcher entry of the manifest starts it. Prints what the first screen shows.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        PackageInfo engine = new PackageInfo();
        engine.packageName = "com.google.android.webview";
        engine.versionName = "120.0.6099.230";
        // Code that asks Robolectric for the current WebView package now gets version
        // 120.0.6099.230.
        ShadowWebView.setCurrentWebViewPackage(engine);
        Context context = RuntimeEnvironment.getApplication();
        // Taken from the manifest's launcher entry; with none it is null and the next line throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<?> activity = Class.forName(launch.getComponent().getClassName());
        // setup() runs the activity through create, start and resume before the view tree is read.
        View screen = Robolectric.buildActivity(activity.asSubclass(android.app.Activity.class), launch)
                .setup().get().getWindow().getDecorView();
        StringBuilder out = new StringBuilder("Screen:\n");
        print(screen, out);
        System.out.println(out);
    }

    private static void print(View view, StringBuilder out) {
        // isShown is also false inside a hidden parent, so a hidden branch is skipped whole.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("  ").append(((TextView) view).getText()).append('\n');
        if (view instanceof WebView)
            out.append("  [web page] ").append(Shadows.shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), out);
    }
}
