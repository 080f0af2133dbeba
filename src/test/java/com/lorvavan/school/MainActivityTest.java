/*
 * Drives MainActivity under Robolectric and checks startup, engine-update help, the tab bar, back
 * handling, error recovery, uploads, microphone access, fullscreen video, downloads and the
 * activity lifecycle. Every test starts with launch, which fakes the installed WebView package
 * before the activity is built. Views are found by walking the decor view. Events reach the
 * activity through the shadowed WebView's clients. The fake permission requests, the custom-view
 * callback and the file-chooser callback all append to the answers list, and tests assert the
 * order of those entries. Helpers such as web, client and chrome search the view tree again on
 * each call, so they follow the activity when it replaces its WebView.
 */
package com.lorvavan.school;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * URL the activity is expected to load on start, on retry and after a renderer restart.
     */
    private static final String SIGN_IN = BuildConfig.ORIGIN + "/login?app=1&add=1";
    private static final String SCHOOL = "5a0c1e2f-1111-4aaa-8aaa-000000000001";
    /**
     * Kept so lifecycle tests can pause, stop and restart the same activity. launch replaces both
     * fields.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Shared log of callback outcomes: "granted", "denied" and "hidden" strings, plus the Uri[] or
     * null handed to the file callback. It is not cleared between launches inside one test.
     */
    private final List<Object> answers = new ArrayList<>();

    /**
     * A null version models a device with no WebView provider. Otherwise Robolectric reports a
     * provider with the given versionName. In these tests "110.0.5481.153" leads to update help
     * and "120.0.6099.230" to the web page.
     */
    private static void engine(String version) {
        PackageInfo engine = null;
        if (version != null) {
            engine = new PackageInfo();
            engine.packageName = "com.google.android.webview";
            engine.versionName = version;
        }
        ShadowWebView.setCurrentWebViewPackage(engine);
    }

    /**
     * The engine is set before setup(), which runs create through resume, so the activity's
     * start-up check sees the faked version.
     */
    private void launch(String engineVersion) {
        engine(engineVersion);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private List<View> views(Class<?> type) {
        List<View> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out, type);
        return out;
    }

    /**
     * Depth-first walk from the given view. isShown is true only when the view and all its
     * ancestors are visible, so views on hidden screens are skipped. Results come in tree order,
     * which click, get(0) and get(1) rely on.
     */
    private static void collect(View view, List<View> out, Class<?> type) {
        if (type.isInstance(view) && view.isShown()) out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out, type);
    }

    /**
     * Returns the first shown WebView, or null while the web content is hidden behind another
     * screen.
     */
    private WebView web() {
        List<View> found = views(WebView.class);
        return found.isEmpty() ? null : (WebView) found.get(0);
    }

    /**
     * Last URL passed to loadUrl on the currently shown WebView.
     */
    private String loaded() {
        return shadowOf(web()).getLastLoadedUrl();
    }

    private WebViewClient client() {
        return shadowOf(web()).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(web()).getWebChromeClient();
    }

    /**
     * Button extends TextView, so button labels appear here alongside plain text.
     */
    private List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View v : views(TextView.class)) out.add(((TextView) v).getText().toString());
        return out;
    }

    /**
     * Clicks the first shown TextView whose text matches the label exactly. On failure, the error
     * lists every visible text to show what the screen offered instead.
     */
    private void click(String label) {
        for (View v : views(TextView.class))
            if (((TextView) v).getText().toString().equals(label)) { v.performClick(); return; }
        throw new AssertionError("No " + label + " in " + texts());
    }

    /**
     * Fakes a signed-in state with a session cookie for the origin and a last_path preference.
     * With putString, a null value removes the key, so signedIn(null) leaves no last path.
     */
    private void signedIn(String lastPath) {
        CookieManager.getInstance().setCookie(BuildConfig.ORIGIN, "eduai_session=abc");
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("last_path", lastPath).apply();
    }

    /**
     * Minimal request. Only the URL and the main-frame flag vary, and the error test shows that
     * the flag decides whether a load error replaces the page.
     */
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

    /**
     * Builds a permission request from the origin's root. The activity's decision is recorded in
     * answers, so order matters in assertions.
     */
    private PermissionRequest microphone(String... resources) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(BuildConfig.ORIGIN + "/"); }
            public String[] getResources() { return resources; }
            public void grant(String[] granted) { answers.add("granted"); }
            public void deny() { answers.add("denied"); }
        };
    }

    /**
     * Only the mode and accept types carry data. createIntent returns null, and the test inspects
     * the intent the activity itself starts.
     */
    private WebChromeClient.FileChooserParams chooser(int mode, String... types) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /**
     * hidden logs "hidden" when the activity ends a custom view. picked appends the array
     * delivered to the page, or null on cancel.
     */
    private final WebChromeClient.CustomViewCallback hidden = () -> answers.add("hidden");
    private final ValueCallback<Uri[]> picked = answers::add;

    @Test
    public void startWipesTheSessionAndLoadsSignIn() {
        // Planted before launch to show that startup clears any earlier session and shows only the
        // three tab labels.
        CookieManager.getInstance().setCookie(BuildConfig.ORIGIN, "eduai_session=old");
        launch("120.0.6099.230");
        assertNull(CookieManager.getInstance().getCookie(BuildConfig.ORIGIN));
        assertEquals(SIGN_IN, loaded());
        assertEquals(List.of("Home", "Tools", "Accounts"), texts());
    }

    @Test
    public void engineHelpForAMissingOrOldProvider() {
        // With no provider, help text is shown. A second launch with an old version offers
        // buttons. getNextStartedActivity removes the intent it returns, so each assertion sees
        // the intent from the click just before it.
        launch(null);
        assertTrue(texts().contains("A quick phone update"));
        launch("110.0.5481.153");
        click("Open update page");
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.webview",
                shadowOf(activity).getNextStartedActivity().getDataString());
        click("Open website in browser");
        assertEquals(SIGN_IN, shadowOf(activity).getNextStartedActivity().getDataString());
        // The provider is switched to a usable version before the retry, so the recheck passes and
        // sign-in loads.
        engine("120.0.6099.230");
        click("Try again after updating");
        assertEquals(SIGN_IN, loaded());
    }

    @Test
    public void tabsOpenWelcomeDashboardToolsAndAccounts() {
        launch("120.0.6099.230");
        // Without a session, Home shows the welcome screen. After signedIn, Home opens the
        // dashboard and keeps the school query from last_path, e.g. /student/assignments?school=X
        // becomes /student/dashboard?school=X.
        click("Home");
        assertTrue(texts().contains("Good days.\nGreat learning."));
        signedIn("/student/assignments?school=" + SCHOOL);
        click("Home");
        assertEquals(BuildConfig.ORIGIN + "/student/dashboard?school=" + SCHOOL, loaded());
        click("Tools");
        // After a page finishes, the activity evaluates a script. Answering "true" marks the
        // second Button in tree order, Tools, as selected.
        client().onPageFinished(web(), loaded());
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(views(Button.class).get(1).isSelected());
        click("Tools");
        client().onPageFinished(web(), loaded());
        // Twenty-one "false" answers, each followed by 200 ms of main-looper time (about 4.2 s in
        // all), end the activity's retries, and it falls back to the toast.
        for (int i = 0; i <= 20; i++) {
            shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertEquals("Use Menu in your school toolbar to see all tools.", ShadowToast.getTextOfLatestToast());
        click("Accounts");
        assertEquals(BuildConfig.ORIGIN + "/login", loaded());
    }

    @Test
    public void welcomeOffersContinueOnlyWithASession() {
        launch("120.0.6099.230");
        click("Home");
        assertFalse(texts().contains("Continue to your school"));
        click("Register your school");
        assertEquals(BuildConfig.ORIGIN + "/register", loaded());
        click("Home");
        click("App updates");
        assertEquals(BuildConfig.ORIGIN + "/android", loaded());
        click("Home");
        click("Login");
        assertEquals(BuildConfig.ORIGIN + "/login", loaded());
        // A session without a last path is set. Back on the login page then returns to the welcome
        // screen, which now offers Continue, and Continue opens workspace selection.
        signedIn(null);
        activity.getOnBackPressedDispatcher().onBackPressed();
        click("Continue to your school");
        assertEquals(BuildConfig.ORIGIN + "/select-workspace", loaded());
    }

    @Test
    public void backLeavesFullscreenThenHistoryThenWelcome() {
        launch("120.0.6099.230");
        WebView web = web();
        chrome().onShowCustomView(new View(activity), hidden);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(List.of("hidden"), answers);
        shadowOf(web).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(texts().contains("Good days.\nGreat learning."));
        // On the engine-help screen, the first shown ImageButton also leads to the welcome screen.
        launch(null);
        views(ImageButton.class).get(0).performClick();
        assertTrue(texts().contains("Good days.\nGreat learning."));
    }

    @Test
    public void errorsCancelCertificatesOfferRetryAndRestartADeadRenderer() {
        launch("120.0.6099.230");
        List<String> cancelled = new ArrayList<>();
        // The handler records cancel. The SslError argument is null, and the activity cancels
        // without reading it and shows a toast.
        client().onReceivedSslError(web(), new SslErrorHandler() {
            @Override public void cancel() { cancelled.add("cancel"); }
        }, null);
        assertEquals(List.of("cancel"), cancelled);
        assertEquals("The secure connection could not be verified. No school data was sent.", ShadowToast.getTextOfLatestToast());
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "offline"; }
        };
        // A failed subresource (mainFrame false) leaves the WebView on screen. The same error on
        // the main frame swaps in the connection screen.
        client().onReceivedError(web(), request(BuildConfig.ORIGIN + "/logo.png", false), error);
        assertNotNull(web());
        client().onReceivedError(web(), request(SIGN_IN, true), error);
        assertTrue(texts().contains("Connection unavailable"));
        click("Try again");
        assertEquals(SIGN_IN, loaded());
        WebView old = web();
        // Returning true reports the dead renderer as handled. The activity then builds a
        // different WebView and loads sign-in in it.
        assertTrue(client().onRenderProcessGone(old, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        assertNotSame(old, web());
        assertEquals(SIGN_IN, loaded());
    }

    @Test
    public void uploadPassesTypesAndReturnsAtMostTenFilesOrACancel() {
        launch("120.0.6099.230");
        // Registers pdf with MimeTypeMap so ".PDF" can resolve. The assertion shows that
        // extensions are matched without regard to case.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // One accept entry holds two comma-separated types, and both are used. "word" resolves to
        // no MIME type and is dropped, leaving application/pdf and image/png.
        chrome().onShowFileChooser(web(), picked, chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, ".PDF, image/png", "word"));
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertArrayEquals(new String[] {"application/pdf", "image/png"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent result = new Intent();
        ClipData clip = ClipData.newRawUri("files", Uri.parse("content://files/0"));
        // Builds 12 URIs (files/0 plus 1 through 11). Only 10 reach the page callback, so extra
        // selections are cut off.
        for (int i = 1; i < 12; i++) clip.addItem(new ClipData.Item(Uri.parse("content://files/" + i)));
        result.setClipData(clip);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals(10, ((Uri[]) answers.get(0)).length);
        // A single accept type in single-file mode is set as the intent type rather than as the
        // MIME-type extra.
        chrome().onShowFileChooser(web(), picked, chooser(WebChromeClient.FileChooserParams.MODE_OPEN, ".pdf"));
        pick = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", pick.getType());
        // A cancelled pick still answers the callback, with null, so the page's chooser is
        // released.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(1));
    }

    @Test
    public void microphoneOnlyForHomeworkAudio() {
        launch("120.0.6099.230");
        web().loadUrl(BuildConfig.ORIGIN + "/student/assignments");
        chrome().onPermissionRequest(microphone(PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        activity.onRequestPermissionsResult(105, new String[] {"android.permission.RECORD_AUDIO"}, new int[] {0});
        chrome().onPermissionRequest(microphone(PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        launch("120.0.6099.230");
        web().loadUrl(BuildConfig.ORIGIN + "/teacher/assignments");
        chrome().onPermissionRequest(microphone(PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        activity.onRequestPermissionsResult(105, new String[] {"android.permission.RECORD_AUDIO"}, new int[] {-1});
        shadowOf(activity.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        chrome().onPermissionRequest(microphone(PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        web().loadUrl(BuildConfig.ORIGIN + "/student/dashboard");
        chrome().onPermissionRequest(microphone(PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        assertEquals(List.of("granted", "denied", "denied", "granted", "denied"), answers);
    }

    @Test
    public void fullscreenVideoEntersAndLeaves() {
        launch("120.0.6099.230");
        // The WebView's grandparent is the container the activity hides while a custom view is
        // shown.
        View root = (View) web().getParent().getParent();
        WebChromeClient chrome = chrome();
        chrome.onShowCustomView(new View(activity), hidden);
        assertEquals(View.GONE, root.getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, root.getVisibility());
        // Leaving a custom view clears FLAG_FULLSCREEN again and calls the callback once.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(List.of("hidden"), answers);
    }

    @Test
    public void downloadsGoToDownloadManagerWithTheSessionOnlyWhenTrusted() {
        launch("120.0.6099.230");
        CookieManager.getInstance().setCookie(BuildConfig.ORIGIN, "eduai_session=abc");
        // The origin URL is queued with DownloadManager and carries the session cookie header. The
        // name from Content-Disposition is sanitised, e.g. "report (1).pdf" becomes
        // "report__1_.pdf" with the space and both parentheses turned into underscores.
        shadowOf(web()).getDownloadListener().onDownloadStart(BuildConfig.ORIGIN + "/files/report.pdf", "UA",
                "attachment; filename=\"report (1).pdf\"", "application/pdf", 10);
        DownloadManager.Request queued = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertEquals(BuildConfig.ORIGIN + "/files/report.pdf", shadowOf(queued).getUri().toString());
        assertTrue(shadowOf(queued).getRequestHeaders().toString().contains("eduai_session=abc"));
        assertTrue(shadowOf(queued).getDestination().toString().endsWith("report__1_.pdf"));
        // A blob URL cannot be fetched by DownloadManager, so the activity hands it to a page
        // script guarded by a check that eduaiSaveBlob exists.
        shadowOf(web()).getDownloadListener().onDownloadStart("blob:" + BuildConfig.ORIGIN + "/9f1c", "UA", null, null, 1);
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().matches("window.eduaiSaveBlob && window.eduaiSaveBlob\\(\"blob:.*9f1c\".*"));
        // A download from any other host only produces a toast.
        shadowOf(web()).getDownloadListener().onDownloadStart("https://files.example/a.zip", "UA", null, null, 1);
        assertEquals("Open this external download in your browser.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingHidesThePageAndReturningStartsANewSignInExceptFromAPicker() {
        launch("120.0.6099.230");
        WebView first = web();
        View content = (View) first.getParent();
        // An open file chooser starts the picker. While that result is pending, a full stop and
        // restart keeps the same WebView.
        chrome().onShowFileChooser(first, picked, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        controller.pause().stop().restart().start().resume();
        assertSame(first, web());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // Once the picker has answered, stopping hides the content. Returning brings it back with
        // a new WebView that starts again at sign-in.
        controller.pause().stop();
        assertEquals(View.INVISIBLE, content.getVisibility());
        controller.restart().start().resume();
        assertEquals(View.VISIBLE, content.getVisibility());
        assertNotSame(first, web());
        assertEquals(SIGN_IN, loaded());
    }
}
