/*
 * Hosts a school website inside one WebView, surrounded by native screens (welcome, sign-in
 * placeholder, offline and web-engine help) that share a single `content` container with it, plus
 * a fixed header and a bottom tab bar, all built in code. Every load goes through `open`, which
 * checks the installed WebView engine, creates the WebView once and loads a path under
 * BuildConfig.ORIGIN. Each time the app is left, except for a configuration change or a picker or
 * permission dialog the app started itself, `onStop` marks the session, and `onStart` then wipes
 * cookies, web storage and the WebView before reloading sign-in. File uploads, downloads,
 * generated blob files and microphone access leave the page through activity results and
 * permission callbacks, with their pending state kept in fields until the matching callback clears
 * it.
 */
package com.lorvavan.school;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

/** Native shell: stable navigation and protected chrome outside the website. */
public final class MainActivity extends ComponentActivity {
  /**
   * Request codes that `onActivityResult` and `onRequestPermissionsResult` use to route each
   * result back to the flow that started it.
   */
  private static final int PICK_FILE = 102, SAVE_BLOB = 103, SAVE_HTTPS = 104,
      HOMEWORK_MICROPHONE = 105;
  /**
   * Written as a plain string and checked through `checkSelfPermission`, so the microphone prompt
   * appears only for the homework pages that `homeworkMicrophone` accepts.
   */
  private static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";
  /**
   * A single thread, so file writes run one after another and never on the UI thread. `onDestroy`
   * shuts it down, and `background` swallows the rejection that any later submit raises.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private LinearLayout root, header, content, pageBody, navigation;
  private ProgressBar progress;
  private WebView web;
  /**
   * The WebView's chooser callback, answered exactly once with the picked URIs or null, then
   * cleared so a later chooser can start.
   */
  private ValueCallback<Uri[]> fileCallback;
  private FrameLayout fullscreen;
  private WebChromeClient.CustomViewCallback fullscreenCallback;
  /**
   * Decoded bytes of a page-generated file, held from the web message until the save-location
   * picker returns SAVE_BLOB.
   */
  private byte[] blobBytes;
  private final List<Button> tabs = new ArrayList<>();
  /**
   * `reauthenticate` is set by `onStop` and consumed by `onStart`. `resettingSession` is true
   * while cookies are being cleared asynchronously. `nativeFlowPending` stops `onStop` from wiping
   * the session while a picker or permission dialog is in front. `pendingTools` means the site
   * menu should be opened once the page is ready.
   */
  private boolean reauthenticate, resettingSession, nativeFlowPending, pendingTools;
  /**
   * URL and cookie header of an HTTPS download on devices before API 29, kept until the user picks
   * where to save the file.
   */
  private String pendingDownloadUrl, pendingDownloadCookie;
  /**
   * At most one WebView microphone request waits on the system permission dialog. Any further
   * request is denied while this one is set.
   */
  private PermissionRequest pendingMicrophone;

  /**
   * Converts dp to pixels with rounding. For example, at density 2.625, dp(18) = 18 × 2.625 + 0.5
   * = 47.75, which is truncated to 47.
   */
  private int dp(float v) {
    return (int) (v * getResources().getDisplayMetrics().density + .5f);
  }

  private int color(int id) {
    return getColor(id);
  }

  /**
   * Nothing is submitted once the activity is finishing. A submit after `onDestroy` has shut the
   * executor down is dropped instead of crashing.
   */
  private void background(Runnable task) {
    if (isFinishing() || isDestroyed()) return;
    try {
      io.submit(task);
    } catch (RejectedExecutionException ignored) {
      // The executor has already been shut down.
    }
  }

  /**
   * The alive check runs when the task runs, not when it is posted, so a toast or page change
   * queued from a background thread is skipped if the activity dies in between.
   */
  private void ui(Runnable task) {
    super.runOnUiThread(
        () -> {
          if (!isFinishing() && !isDestroyed()) task.run();
        });
  }

  /**
   * The ripple draws over the rounded fill. The white rounded layer is the mask, which only limits
   * the ripple to the rounded shape.
   */
  private android.graphics.drawable.Drawable touchBackground(int fill, int stroke) {
    return new android.graphics.drawable.RippleDrawable(
        ColorStateList.valueOf(Color.parseColor("#223563E9")), rounded(fill, stroke),
        rounded(Color.WHITE, 0));
  }

  /**
   * A stroke of 0 means no border is drawn, which is how primary buttons and the header back
   * button stay borderless.
   */
  private GradientDrawable rounded(int fill, int stroke) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(fill);
    d.setCornerRadius(dp(18));
    if (stroke != 0) d.setStroke(dp(1), stroke);
    return d;
  }

  private TextView text(String s, int size, boolean bold) {
    TextView t = new TextView(this);
    t.setText(s);
    t.setTextSize(size);
    t.setTextColor(color(R.color.text));
    if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    t.setLineSpacing(dp(3), 1);
    return t;
  }

  /**
   * Secondary text: the base style, recoloured muted and padded so it sits between headings and
   * buttons.
   */
  private TextView note(String s) {
    TextView t = text(s, 13, false);
    t.setTextColor(color(R.color.muted));
    t.setPadding(0, dp(8), 0, dp(12));
    return t;
  }

  /**
   * Full-width button with a minimum height of 56 dp and room for up to three lines, so long
   * labels wrap instead of being clipped.
   */
  private Button button(String label, Runnable action, boolean primary) {
    Button b = new Button(this);
    b.setText(label);
    b.setAllCaps(false);
    b.setTextSize(14);
    b.setTextColor(color(primary ? R.color.primary_text : R.color.text));
    b.setBackground(
        touchBackground(
            color(primary ? R.color.brand : R.color.card), primary ? 0 : color(R.color.border)));
    b.setPadding(dp(18), dp(14), dp(18), dp(14));
    b.setMinHeight(dp(56)); // Large touch target.
    b.setMaxLines(3);
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    p.setMargins(0, dp(7), 0, dp(7));
    b.setLayoutParams(p);
    b.setOnClickListener(v -> action.run());
    return b;
  }

  /**
   * Replaces whatever is in `content`, including an attached WebView, with a fresh scrolling
   * column. It shows the header again and resets the tab to Home. `pageBody` is pointed at the new
   * column so `adjustPageSpacing` pads it. Empty title or blurb strings skip those views entirely.
   */
  private LinearLayout page(String title, String blurb) {
    if (header != null) header.setVisibility(View.VISIBLE);
    selectTab(0);
    content.removeAllViews();
    ScrollView s = new ScrollView(this);
    LinearLayout p = new LinearLayout(this);
    p.setOrientation(LinearLayout.VERTICAL);
    pageBody = p;
    adjustPageSpacing();
    s.setFillViewport(true);
    s.addView(p);
    content.addView(s, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    if (!title.isEmpty()) {
      TextView h = text(title, 27, true);
      androidx.core.view.ViewCompat.setAccessibilityHeading(h, true);
      p.addView(h);
      androidx.core.view.ViewCompat.setAccessibilityPaneTitle(p, title);
    }
    if (!blurb.isEmpty()) p.addView(note(blurb));
    // The fade-in runs only when system animations are enabled, so users who turned animations off
    // see the page at full opacity at once.
    if (android.animation.ValueAnimator.areAnimatorsEnabled()) {
      p.setAlpha(0f);
      p.animate().alpha(1f).setDuration(180).start();
    }
    return p;
  }

  /**
   * Adds a bordered card to `parent`. With a non-null action, the whole card becomes one clickable
   * item.
   */
  private LinearLayout card(
      LinearLayout parent, String title, String detail, Runnable action) {
    LinearLayout c = new LinearLayout(this);
    c.setOrientation(LinearLayout.VERTICAL);
    c.setPadding(dp(17), dp(15), dp(17), dp(15));
    c.setBackground(touchBackground(color(R.color.card), color(R.color.border)));
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    cp.setMargins(0, dp(7), 0, dp(7));
    parent.addView(c, cp);
    c.addView(text(title, 16, true));
    if (!detail.isEmpty()) c.addView(note(detail));
    if (action != null) {
      c.setClickable(true);
      c.setFocusable(true);
      // Screen readers hear one combined label, for example "Login. Use your school account",
      // instead of two separate texts.
      c.setContentDescription(detail.isEmpty() ? title : (title + ". " + detail));
      c.setAccessibilityDelegate(
          new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(
                View v, android.view.accessibility.AccessibilityNodeInfo info) {
              super.onInitializeAccessibilityNodeInfo(v, info);
              info.setClassName(Button.class.getName());
            }
          });
      // Child texts are hidden from accessibility so the card is announced once, as a button,
      // rather than once per child.
      for (int i = 0; i < c.getChildCount(); i++)
        c.getChildAt(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      c.setOnClickListener(v -> action.run());
    }
    return c;
  }

  private void message(String text) {
    ui(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
  }

  @Override
  public void onCreate(Bundle saved) {
    // The theme must be set before `super.onCreate` so that windows and views created afterwards
    // use it.
    setTheme(R.style.AppTheme);
    super.onCreate(saved);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      // In night mode the light navigation bar flag is cleared, and otherwise it is set, so the
      // bar icons contrast with the surface colour.
      boolean dark =
          (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
              == Configuration.UI_MODE_NIGHT_YES;
      getWindow().setNavigationBarColor(color(R.color.surface));
      int flags = getWindow().getDecorView().getSystemUiVisibility();
      getWindow()
          .getDecorView()
          .setSystemUiVisibility(
              dark ? (flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                  : (flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
    }
    // On API 30 and later the layout draws behind the system bars, and the insets listener below
    // adds the padding back itself.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(color(R.color.surface));
    // Pads `root` by the system bar and display cutout insets so the header and tabs are not drawn
    // under them.
    root.setOnApplyWindowInsetsListener(
        (v, i) -> {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android.graphics.Insets b =
                i.getInsets(
                    android.view.WindowInsets.Type.systemBars()
                        | android.view.WindowInsets.Type.displayCutout());
            android.graphics.Insets keyboard = i.getInsets(android.view.WindowInsets.Type.ime());
            // Bottom padding takes the larger of the navigation bar and the keyboard, so the
            // WebView shrinks above an open keyboard. The tab bar is hidden while the keyboard
            // shows.
            v.setPadding(b.left, b.top, b.right, Math.max(b.bottom, keyboard.bottom));
            if (navigation != null)
              navigation.setVisibility(
                  i.isVisible(android.view.WindowInsets.Type.ime()) ? View.GONE : View.VISIBLE);
          } else {
            v.setPadding(
                i.getSystemWindowInsetLeft(),
                i.getSystemWindowInsetTop(),
                i.getSystemWindowInsetRight(),
                i.getSystemWindowInsetBottom());
          }
          // The insets are consumed here so child views do not apply the same padding a second
          // time.
          return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
              ? android.view.WindowInsets.CONSUMED
              : i.consumeSystemWindowInsets();
        });

    header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(16), dp(6), dp(12), dp(6));
    header.setMinimumHeight(dp(60));
    header.setBackgroundColor(color(R.color.card));
    ImageView mark = new ImageView(this);
    mark.setImageResource(R.drawable.app_mark);
    mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    header.addView(mark, new LinearLayout.LayoutParams(dp(34), dp(34)));
    LinearLayout title = new LinearLayout(this);
    title.setOrientation(LinearLayout.VERTICAL);
    title.setPadding(dp(10), 0, dp(8), 0);
    TextView name = text("Campus Hub", 16, true);
    name.setSingleLine(true);
    name.setEllipsize(android.text.TextUtils.TruncateAt.END);
    title.addView(name);
    TextView tag = text("Your school, connected", 11, false);
    tag.setTextColor(color(R.color.muted));
    tag.setSingleLine(true);
    tag.setEllipsize(android.text.TextUtils.TruncateAt.END);
    title.addView(tag);
    header.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    ImageButton back = new ImageButton(this);
    back.setImageResource(R.drawable.ic_back);
    back.setColorFilter(color(R.color.muted));
    back.setContentDescription("Go back");
    back.setBackground(touchBackground(0, 0));
    back.setOnClickListener(v -> back());
    header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
    root.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    // Thin horizontal bar driven by `onProgressChanged`. It stays hidden until a WebView load
    // reports progress.
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    progress.setContentDescription("Loading school page");
    progress.setVisibility(View.GONE);
    root.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(3)));
    content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    // Weight 1 with zero height gives `content` all the space between the header or progress bar
    // and the tab bar.
    root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    navigation = new LinearLayout(this);
    navigation.setBackgroundColor(color(R.color.card));
    navigation.setPadding(dp(8), dp(5), dp(8), dp(5));
    // Tab index order matters: `selectTab` and `open` refer to 0 as Home, 1 as Tools and 2 as
    // Accounts.
    String[] labels = {"Home", "Tools", "Accounts"};
    int[] icons = {R.drawable.nav_home, R.drawable.nav_tools, R.drawable.nav_accounts};
    for (int i = 0; i < labels.length; i++) {
      Button b = new Button(this);
      b.setText(labels[i]);
      b.setTextSize(11);
      b.setAllCaps(false);
      b.setMinWidth(0);
      b.setMinimumWidth(0);
      b.setMinHeight(dp(62));
      b.setPadding(dp(3), dp(7), dp(3), dp(7));
      b.setMaxLines(2);
      android.graphics.drawable.Drawable icon = getDrawable(icons[i]);
      icon.setBounds(0, 0, dp(23), dp(23));
      b.setCompoundDrawables(null, icon, null, null);
      b.setCompoundDrawablePadding(dp(4));
      // The loop index is copied into a final local so the click lambda can capture it.
      final int t = i;
      b.setOnClickListener(
          v -> {
            if (t == 0) goHome();
            else if (t == 1) openTools();
            else open("/login");
          });
      tabs.add(b);
      navigation.addView(b, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    }
    root.addView(navigation, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    selectTab(0);
    setContentView(root);
    // Page padding is recomputed only when the width changes, for example on rotation, not on
    // every height change caused by the keyboard.
    root.addOnLayoutChangeListener(
        (v, l, t, r, b, ol, ot, orr, ob) -> {
          if ((r - l) != (orr - ol)) adjustPageSpacing();
        });
    // Before API 30, detect the keyboard from the visible frame and hide the tabs.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
      root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
        Rect view = new Rect();
        root.getWindowVisibleDisplayFrame(view);
        // Treats the keyboard as open when more than 150 dp of the window's bottom is covered,
        // which is larger than a navigation bar.
        boolean keyboard = root.getRootView().getHeight() - view.bottom > dp(150);
        navigation.setVisibility(keyboard ? View.GONE : View.VISIBLE);
      });

    // Every launch starts from a wiped session and the sign-in flow.
    beginPasswordSession();
    getOnBackPressedDispatcher()
        .addCallback(
            this,
            new androidx.activity.OnBackPressedCallback(true) {
              @Override
              public void handleOnBackPressed() {
                back();
              }
            });
  }

  /**
   * Tears down all web state and reloads sign-in once cookies are cleared. The activity owns the
   * order: the microphone request is denied and fullscreen video is closed before the WebView is
   * destroyed, and the placeholder page is shown while clearing runs.
   */
  private void beginPasswordSession() {
    if (isFinishing() || isDestroyed()) return;
    // If a reset is already in flight, its callback will open sign-in. Clearing `reauthenticate`
    // here lets that callback proceed instead of starting a second reset.
    if (resettingSession) {
      reauthenticate = false;
      return;
    }
    resettingSession = true;
    reauthenticate = false;
    pendingTools = false;
    exitVideo();
    if (pendingMicrophone != null) {
      pendingMicrophone.deny();
      pendingMicrophone = null;
    }
    // The WebView is detached from its parent before `destroy`, and the field is cleared so
    // `createWeb` makes a new instance on the next `open`.
    if (web != null) {
      web.stopLoading();
      web.clearHistory();
      web.clearCache(true);
      if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
      web.destroy();
      web = null;
    }
    content.removeAllViews();
    page(
        "Sign in to your school",
        "Enter your school password each time you open the app. Internet access is required.");
    try {
      CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.setAcceptCookie(true);
      // Cookie removal is asynchronous. Web storage is deleted and sign-in is loaded only in the
      // callback, so the login page never sees the old cookies.
      cookieManager.removeAllCookies(committed -> {
        cookieManager.flush();
        WebStorage.getInstance().deleteAllData();
        resettingSession = false;
        // If the app was left again while cookies were being cleared, `reauthenticate` is true and
        // loading is skipped. `onStart` then drives the next step.
        if (!reauthenticate && !isFinishing() && !isDestroyed()) open("/login?app=1&add=1");
      });
    } catch (RuntimeException failure) {
      // A broken WebView cannot reset the session; show the engine help page instead.
      resettingSession = false;
      engineHelp("/login?app=1&add=1", null);
    }
  }

  private void resumeSchool() {
    // Falls back to "/select-workspace" when no path has been stored, and passes the stored or
    // default path through UrlPolicy.resumePath before loading.
    open(UrlPolicy.resumePath(getPreferences(MODE_PRIVATE).getString("last_path", "/select-workspace")));
  }

  /**
   * Centres native pages in a column about 620 dp wide, with at least 20 dp of side padding. At
   * 1080 px and density 2.625, (1080 − 1628) / 2 is negative, so 53 px is used. At 2560 px and
   * density 2, (2560 − 1240) / 2 = 660 px.
   */
  private void adjustPageSpacing() {
    if (pageBody == null) return;
    int width = root == null || root.getWidth() == 0 ? getResources().getDisplayMetrics().widthPixels : root.getWidth();
    int outside = Math.max(dp(20), (width - dp(620)) / 2);
    pageBody.setPadding(outside, dp(22), outside, dp(24));
  }

  /**
   * Restyles every tab, including its icon tint, so exactly the tab at `selected` looks active. An
   * index outside 0–2 leaves all tabs unselected.
   */
  private void selectTab(int selected) {
    for (int i = 0; i < tabs.size(); i++) {
      Button b = tabs.get(i);
      b.setSelected(selected == i);
      b.setTextColor(color(selected == i ? R.color.brand : R.color.muted));
      b.setTypeface(Typeface.DEFAULT, selected == i ? Typeface.BOLD : Typeface.NORMAL);
      b.setBackground(
          touchBackground(selected == i ? color(R.color.selected) : 0, 0));
      for (android.graphics.drawable.Drawable icon : b.getCompoundDrawables())
        if (icon != null)
          icon.setTint(color(selected == i ? R.color.brand : R.color.muted));
    }
  }

  /**
   * Without SchoolNetwork.onlineCookie() the native welcome screen is shown. Otherwise the
   * dashboard path derived from the last stored path is loaded.
   */
  private void goHome() {
    if (!SchoolNetwork.onlineCookie()) {
      welcome();
      return;
    }
    open(UrlPolicy.dashboardPath(getPreferences(MODE_PRIVATE).getString("last_path", null)));
  }

  /**
   * `pendingTools` makes repeated taps no-ops until the menu opens or the attempt gives up.
   */
  private void openTools() {
    if (pendingTools) return;
    if (!SchoolNetwork.onlineCookie()) {
      open("/login");
      return;
    }
    selectTab(1);
    pendingTools = true;
    // When the WebView is not showing a school page, or is still on workspace selection, the
    // dashboard is loaded first. `pendingTools` stays set, so `onPageFinished` opens the menu once
    // it arrives.
    if (web == null || web.getParent() != content
        || UrlPolicy.dashboardPath(web.getUrl()).equals("/select-workspace")) {
      goHome();
      return;
    }
    // Progress 100 means the current page has already finished loading, so no `onPageFinished` is
    // coming and the menu is opened now.
    if (progress.getProgress() == 100) showTools(0);
  }

  /**
   * Clicks the page's element labelled "Open menu" through script. The script returns the JSON
   * text "true" or "false" to the callback.
   */
  private void showTools(int attempt) {
    if (!pendingTools || isDestroyed() || web == null || !UrlPolicy.trusted(web.getUrl())) return;
    web.evaluateJavascript(
        "(()=>{let b=document.querySelector('[aria-label=\"Open menu\"]');if(!b)return"
            + " false;b.click();return true})()",
        ready -> {
          // On success the flag is cleared and the Tools tab is reselected, because `open` may
          // have marked another tab.
          if ("true".equals(ready)) {
            pendingTools = false;
            selectTab(1);
          } else if (attempt < 20 && pendingTools && !isDestroyed() && web != null) {
            // Retries every 200 ms. Attempts 0 to 20 make 21 tries over about 4 seconds before the
            // fallback message is shown.
            web.postDelayed(() -> showTools(attempt + 1), 200);
          } else {
            pendingTools = false;
            message("Use Menu in your school toolbar to see all tools.");
          }
        });
  }

  /**
   * Native landing screen built without a WebView. Its buttons change with
   * SchoolNetwork.onlineCookie().
   */
  private void welcome() {
    LinearLayout p = page("", "");
    selectTab(0);
    LinearLayout banner = new LinearLayout(this);
    banner.setOrientation(LinearLayout.VERTICAL);
    banner.setPadding(dp(24), dp(24), dp(24), dp(24));
    banner.setBackground(rounded(Color.parseColor("#182D48"), 0));
    TextView top = text("YOUR SCHOOL, TOGETHER", 10, true);
    top.setLetterSpacing(.12f);
    top.setTextColor(Color.parseColor("#9CE4D1"));
    banner.addView(top);
    TextView h = text("Good days.\nGreat learning.", 30, true);
    androidx.core.view.ViewCompat.setAccessibilityHeading(h, true);
    h.setTextColor(Color.WHITE);
    h.setPadding(0, dp(12), 0, dp(9));
    banner.addView(h);
    TextView sub = text("A place to learn, teach and stay connected.", 14, false);
    sub.setTextColor(Color.parseColor("#CCD7EA"));
    banner.addView(sub);
    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    bp.setMargins(0, 0, 0, dp(16));
    p.addView(banner, bp);
    // The "Continue" button appears only when SchoolNetwork.onlineCookie() is true, and then
    // "Login" drops to a secondary style.
    if (SchoolNetwork.onlineCookie())
      p.addView(button("Continue to your school", this::goHome, true));
    p.addView(button("Login", () -> open("/login"), !SchoolNetwork.onlineCookie()));
    p.addView(button("Register your school", () -> open("/register"), false));
    p.addView(note("Students, teachers and parents: use the account from your school."));
    p.addView(button("App updates", () -> open("/android"), false));
    p.addView(
        note("Internet access is required. Sign in again whenever you reopen the app."));
  }

  /**
   * Creates and configures the one WebView, once per session; it returns early if one already
   * exists. Clients, the download listener and the web message listener are attached here, so
   * every later page load in the session shares them.
   */
  @SuppressLint("SetJavaScriptEnabled")
  private void createWeb() {
    if (web != null) return;
    web = new WebView(this);
    // When the stored marker differs from 6, the HTTP cache is cleared once and 6 is stored, so
    // later creations skip the clear.
    if (getPreferences(MODE_PRIVATE).getInt("web_content_version", 0) != 6) {
      web.clearCache(true);
      getPreferences(MODE_PRIVATE).edit().putInt("web_content_version", 6).apply();
    }
    WebSettings s = web.getSettings();
    web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    s.setSupportZoom(true);
    s.setBuiltInZoomControls(true);
    s.setDisplayZoomControls(false);
    // Follows the system font scale. For example, a fontScale of 1.3 gives a text zoom of 130
    // percent.
    s.setTextZoom(Math.round(getResources().getConfiguration().fontScale * 100));
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setAllowFileAccessFromFileURLs(false);
    s.setAllowUniversalAccessFromFileURLs(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setSafeBrowsingEnabled(true);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    s.setSupportMultipleWindows(false);
    s.setMediaPlaybackRequiresUserGesture(true);
    s.setSaveFormData(false);
    // With LOAD_NO_CACHE and no saved form data or view state, pages are always fetched over the
    // network, matching the message that nothing works offline.
    s.setCacheMode(WebSettings.LOAD_NO_CACHE);
    web.setSaveEnabled(false);
    s.setUserAgentString(s.getUserAgentString() + " LorvaVanAndroid/1.2");
    // Only first-party cookies are kept, so frames from other sites cannot set cookies in this
    // WebView.
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    WebView.setWebContentsDebuggingEnabled(false);
    web.setWebViewClient(
        new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            // Returning false lets the WebView itself load the URLs that UrlPolicy.trusted
            // accepts.
            if (UrlPolicy.trusted(r.getUrl().toString())) return false;
            if (r.isForMainFrame()) {
              String scheme = r.getUrl().getScheme();
              // Only top-level https, mailto and tel links are handed to other apps, and tel opens
              // the dialer rather than calling directly. Any other scheme, and any sub-frame
              // navigation, is simply dropped.
              if ("https".equals(scheme) || "mailto".equals(scheme) || "tel".equals(scheme)) {
                try {
                  startActivity(
                      new Intent(
                          "tel".equals(scheme) ? Intent.ACTION_DIAL : Intent.ACTION_VIEW,
                          r.getUrl()));
                } catch (ActivityNotFoundException failedToOpen) {
                  message("No application can open this link.");
                }
              }
            }
            // Returning true cancels the load inside the WebView for every URL that
            // UrlPolicy.trusted rejects, whether or not another app was opened.
            return true;
          }

          @Override
          public void onPageFinished(WebView v, String url) {
            // Persists the session cookies now, so `SchoolNetwork.cookies()` and later requests
            // see the latest login state.
            CookieManager.getInstance().flush();
            // The blob helper is injected on every finished page of the school origin, because
            // each navigation starts a fresh script context.
            if (UrlPolicy.trusted(url)) {
              installBlobSupport();
              if (pendingTools) showTools(0);
            }
          }

          @Override
          public void doUpdateVisitedHistory(WebView v, String url, boolean isReload) {
            if (!UrlPolicy.trusted(url)) return;
            URI raw = URI.create(url);
            String path =
                raw.getRawPath()
                    + (raw.getRawQuery() == null ? "" : ("?" + raw.getRawQuery()));
            // Only remember paths that are safe to resume later.
            if (path.equals(UrlPolicy.resumePath(path)))
              getPreferences(MODE_PRIVATE).edit().putString("last_path", path).apply();
          }

          @Override
          public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
            // Cancelling aborts the load, so certificate errors are never bypassed.
            h.cancel();
            message("The secure connection could not be verified. No school data was sent.");
          }

          @Override
          public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
            // Sub-resource failures are ignored. Only a failed top-level page replaces the WebView
            // with the offline screen.
            if (r.isForMainFrame())
              ui(
                  () ->
                      page(
                              "Connection unavailable",
                              "Connect to the internet to use your school platform. Nothing is saved or submitted offline.")
                          .addView(
                              button(
                                  "Try again", () -> open("/login?app=1&add=1"), true)));
          }

          @Override
          public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
            // Drop the dead renderer and require a fresh sign-in.
            if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
            // The WebView whose renderer died must not be reused, so it is detached and destroyed
            // here.
            v.destroy();
            // Cleared before `beginPasswordSession` runs, so that method does not try to stop or
            // destroy the already destroyed view.
            web = null;
            ui(
                () -> {
                  beginPasswordSession();
                  message("The web workspace restarted. Sign in again to continue. Your saved server records are safe.");
                });
            // Returning true tells the WebView the crash was handled, so the app process is not
            // killed with the renderer.
            return true;
          }
        });
    web.setWebChromeClient(
        new WebChromeClient() {
          @Override
          public void onProgressChanged(WebView v, int p) {
            // The progress bar is visible only while loading is below 100. `openTools` also reads
            // this value to decide whether the page is finished.
            progress.setProgress(p);
            progress.setVisibility(p < 100 ? View.VISIBLE : View.GONE);
          }

          @Override
          public boolean onShowFileChooser(
              WebView v, ValueCallback<Uri[]> c, FileChooserParams p) {
            // An earlier chooser that is still open is answered with null first, so the page is
            // not left waiting on it.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = c;
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            i.putExtra(
                Intent.EXTRA_ALLOW_MULTIPLE,
                p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
            // Accept only exact MIME types or extensions known to Android's local
            // MIME table. Unknown tokens are ignored.
            List<String> receiverTypes = new ArrayList<>();
            for (String raw : p.getAcceptTypes())
              for (String token : raw.split(",")) {
                token = token.trim();
                if (token.startsWith("."))
                  token =
                      MimeTypeMap.getSingleton()
                          .getMimeTypeFromExtension(token.substring(1).toLowerCase(Locale.ROOT));
                if (token != null && token.contains("/")) receiverTypes.add(token);
              }
            if (receiverTypes.size() == 1) i.setType(receiverTypes.get(0));
            else if (!receiverTypes.isEmpty())
              i.putExtra(Intent.EXTRA_MIME_TYPES, receiverTypes.toArray(new String[0]));
            try {
              // Set before launching, so leaving for the picker does not trigger the sign-out in
              // `onStop`.
              nativeFlowPending = true;
              startActivityForResult(i, PICK_FILE);
            } catch (Exception failed) {
              nativeFlowPending = false;
              fileCallback.onReceiveValue(null);
              fileCallback = null;
            }
            return true;
          }

          @Override
          public void onPermissionRequest(PermissionRequest request) {
            // Requests other than homework audio are denied, and so is a second request while one
            // is still waiting on the system dialog.
            if (!homeworkMicrophone(request) || pendingMicrophone != null) {
              request.deny();
              return;
            }
            // When the app already holds the permission, only audio capture is granted. Otherwise
            // the request waits in `pendingMicrophone` until `onRequestPermissionsResult`.
            if (checkSelfPermission(RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
              request.grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            } else {
              pendingMicrophone = request;
              nativeFlowPending = true;
              requestPermissions(new String[] {RECORD_AUDIO}, HOMEWORK_MICROPHONE);
            }
          }

          @Override
          public void onPermissionRequestCanceled(PermissionRequest request) {
            // A page-cancelled request is dropped. The system dialog's later result then finds no
            // pending request and does nothing.
            if (request == pendingMicrophone) {
              pendingMicrophone = null;
              nativeFlowPending = false;
            }
          }

          @Override
          public void onShowCustomView(View view, CustomViewCallback cb) {
            // A second fullscreen view is refused at once through its callback.
            if (fullscreen != null) {
              cb.onCustomViewHidden();
              return;
            }
            fullscreenCallback = cb;
            fullscreen = new FrameLayout(MainActivity.this);
            fullscreen.setBackgroundColor(Color.BLACK);
            fullscreen.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            ((ViewGroup) getWindow().getDecorView())
                .addView(fullscreen, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            // The normal UI is hidden behind a black overlay added to the decor view. `exitVideo`
            // reverses each of these steps.
            root.setVisibility(View.GONE);
            getWindow()
                .addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
          }

          @Override
          public void onHideCustomView() {
            exitVideo();
          }
        });
    web.setDownloadListener(
        (url, ua, disposition, mime, length) -> {
          // Blob downloads are saved through the page script, and only for a trusted page.
          if (url.startsWith("blob:") && UrlPolicy.trusted(web.getUrl())) {
            // The URL is JSON-quoted before being inserted into the script, and nothing runs if
            // the page has no `eduaiSaveBlob` helper.
            web.evaluateJavascript(
                "window.eduaiSaveBlob && window.eduaiSaveBlob("
                    + JSONObject.quote(url)
                    + ",'school-download')",
                null);
            return;
          }
          // Non-blob downloads are accepted only from URLs that pass UrlPolicy.trusted.
          if (!UrlPolicy.trusted(url)) {
            message("Open this external download in your browser.");
            return;
          }
          try {
            DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
            // The session cookie and the WebView's user agent are forwarded, so the server sees
            // the download as coming from the signed-in WebView.
            r.addRequestHeader("Cookie", SchoolNetwork.cookies());
            r.addRequestHeader("User-Agent", web.getSettings().getUserAgentString());
            // Characters outside letters, digits, dot, underscore and hyphen become underscores.
            // For example, "report card (1).pdf" becomes "report_card__1_.pdf".
            String name =
                URLUtil.guessFileName(url, disposition, mime).replaceAll("[^A-Za-z0-9._-]", "_");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
              // Before API 29, let the user pick where the file is saved.
              pendingDownloadUrl = url;
              // The URL and cookie are captured now, because by the time SAVE_HTTPS returns, the
              // WebView's state may have changed.
              pendingDownloadCookie = SchoolNetwork.cookies();
              Intent fallback = new Intent(Intent.ACTION_CREATE_DOCUMENT);
              fallback.addCategory(Intent.CATEGORY_OPENABLE);
              fallback.setType(mime == null ? "application/octet-stream" : mime);
              fallback.putExtra(Intent.EXTRA_TITLE, name);
              nativeFlowPending = true;
              startActivityForResult(fallback, SAVE_HTTPS);
              return;
            }
            r.setTitle(name);
            r.setMimeType(mime);
            r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // On API 29 and later the DownloadManager writes into the public Downloads folder
            // without a save picker.
            r.setDestinationInExternalPublicDir(
                android.os.Environment.DIRECTORY_DOWNLOADS, name);
            ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(r);
            message("Download started. Find it in Downloads.");
          } catch (Exception e) {
            // Clears the flag in case the save picker launch failed after it was set.
            nativeFlowPending = false;
            message("Could not start this download. Please try again.");
          }
        });
    // Accept typed file messages only from the trusted origin's main frame.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      // Receives blob file contents posted by the injected script. The listener is registered only
      // for BuildConfig.ORIGIN and only when the WebView supports web message listeners. Without
      // that support, `eduaiDownloads` is absent and the script returns without sending anything.
      WebViewCompat.addWebMessageListener(
          web,
          "eduaiDownloads",
          Collections.singleton(BuildConfig.ORIGIN),
          (view, message, sourceUri, isMainFrame, replyProxy) -> {
            // The message's sender and the current WebView page are both checked again with
            // UrlPolicy.trusted, and only main-frame messages are accepted.
            if (!isMainFrame
                || !UrlPolicy.trusted(sourceUri.toString())
                || !UrlPolicy.trusted(view.getUrl())) return;
            try {
              String raw = message.getData();
              // The 14 MiB text cap leaves room for a base64 payload of 10 MiB (about 13.3 MiB
              // after the 4/3 expansion) plus the JSON around it.
              if (raw == null || raw.length() > 14 * 1024 * 1024)
                throw new IOException();
              JSONObject json = new JSONObject(raw);
              // Parameters are dropped and case is folded, so "Text/Plain; charset=utf-8" becomes
              // "text/plain". Any type outside text, image, PDF or JSON is rejected through the
              // catch below.
              String type = json.optString("type", "application/octet-stream")
                  .split(";")[0].trim().toLowerCase(Locale.ROOT);
              if (!type.startsWith("text/") && !type.equals("application/pdf")
                  && !type.startsWith("image/") && !type.equals("application/json"))
                throw new SecurityException();
              blobBytes = Base64.decode(json.getString("base64"), Base64.DEFAULT);
              // The decoded size must not exceed 10 MiB, the same limit the injected script
              // applies to the blob.
              if (blobBytes.length > 10 * 1024 * 1024) throw new IOException();
              String suggested = json.optString("name", "school-download")
                  .replaceAll("[^A-Za-z0-9._-]", "_");
              Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT);
              save.addCategory(Intent.CATEGORY_OPENABLE);
              save.setType(type);
              save.putExtra(Intent.EXTRA_TITLE, suggested);
              // The bytes stay in `blobBytes` until the SAVE_BLOB result writes or discards them.
              nativeFlowPending = true;
              startActivityForResult(save, SAVE_BLOB);
            } catch (Exception failure) {
              nativeFlowPending = false;
              blobBytes = null;
              message("This generated file could not be saved safely. Try its server download.");
            }
          });
    }
  }

  /**
   * Page-side half of the blob save path, whose results arrive at the `eduaiDownloads` listener in
   * `createWeb`.
   */
  private void installBlobSupport() {
    // Fetch and read the generated payload inside the trusted WebView, then
    // return one bounded message to native code.
    if (web == null || !UrlPolicy.trusted(web.getUrl())) return;
    // The script installs `eduaiSaveBlob` only once per page. It fetches the blob, refuses more
    // than 10485760 bytes (10 MiB), and reads it as a data URL. It then posts the base64 part
    // after the comma along with a name and a type. It also wraps anchor `click` so clicks on blob
    // links with a download attribute go through this helper.
    web.evaluateJavascript(
        "(function(){if(window.eduaiSaveBlob)return;"
            + "window.eduaiSaveBlob=function(url,name){"
            + "if(!window.eduaiDownloads)return;fetch(url).then(function(r){return r.blob()})."
            + "then(function(b){if(b.size>10485760)throw Error('too large');"
            + "var f=new FileReader();f.onload=function(){eduaiDownloads.postMessage(JSON.stringify({"
            + "base64:f.result.split(',')[1],name:name||'school-download',"
            + "type:b.type||'text/plain'}))};f.readAsDataURL(b)}).catch(function(){"
            + "alert('Could not save this generated file. Try its server download.')})};"
            + "var old=HTMLAnchorElement.prototype.click;HTMLAnchorElement.prototype.click="
            + "function(){if(this.href&&this.href.startsWith('blob:')&&this.download){"
            + "window.eduaiSaveBlob(this.href,this.download);return}return old.apply(this,arguments)}})()",
        null);
  }

  /**
   * Single entry point for loading a school page: it checks the engine, creates the WebView on
   * first use, swaps it into `content` and loads ORIGIN + path.
   */
  private void open(String path) {
    // Only paths with exactly one leading slash are loaded. For example, "dashboard" or
    // "//example" return without doing anything.
    if (!path.startsWith("/") || path.startsWith("//")) return;
    PackageInfo engine = null;
    try {
      engine = WebViewCompat.getCurrentWebViewPackage(this);
    } catch (RuntimeException ignored) {
      // Querying the active WebView provider can throw on a broken install.
    }
    // A missing WebView package, or a version that WebEnginePolicy rejects, leads to the native
    // help page instead of creating a WebView.
    if (engine == null || !WebEnginePolicy.supported(engine.versionName)) {
      engineHelp(path, engine);
      return;
    }
    try {
      createWeb();
    } catch (RuntimeException webCreationFailure) {
      engineHelp(path, engine);
      return;
    }
    // While a web page shows, the header is hidden. Clearing `pageBody` stops the width listener
    // from padding a native page that is gone.
    header.setVisibility(View.GONE);
    pageBody = null;
    // Picks the tab from the path. "/login?app=1" selects Accounts, "/student/dashboard" selects
    // Home, and anything else, such as "/select-workspace", selects Tools.
    selectTab(path.startsWith("/login") ? 2 : (path.contains("/dashboard") ? 0 : 1));
    content.removeAllViews();
    if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
    content.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    // The same WebView instance is reused, so its back history spans every page opened since it
    // was created.
    web.loadUrl(BuildConfig.ORIGIN + path);
  }

  /**
   * Falls back to a toast naming the school host when no app can handle the URL.
   */
  private void external(String url) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (ActivityNotFoundException failed) {
      message("Open " + Uri.parse(BuildConfig.ORIGIN).getHost() + " in an updated browser.");
    }
  }

  /**
   * Gives three ways forward: the store page of the current engine package, retrying the same path
   * once updated, and opening that path in a browser.
   */
  private void engineHelp(String path, PackageInfo engine) {
    // No WebView is created here, so this page works even with a broken provider.
    LinearLayout p =
        page(
            "A quick phone update",
            "Update Android System WebView or Chrome so your school pages display correctly.");
    // When the engine could not be queried, the standard Android System WebView package name is
    // used for the store link.
    String engineName = engine == null ? "com.google.android.webview" : engine.packageName;
    p.addView(
          button(
              "Open update page",
              () ->
                  external("https://play.google.com/store/apps/details?id=" + engineName),
              true));
    p.addView(button("Try again after updating", () -> open(path), false));
    p.addView(button("Open website in browser", () -> external(BuildConfig.ORIGIN + path), false));
  }

  /**
   * Does nothing when no video is fullscreen. It is also called by `onHideCustomView` and `back`,
   * and by `beginPasswordSession` before the WebView is torn down.
   */
  private void exitVideo() {
    if (fullscreen == null) return;
    if (fullscreen.getParent() instanceof ViewGroup)
      ((ViewGroup) fullscreen.getParent()).removeView(fullscreen);
    fullscreen = null;
    root.setVisibility(View.VISIBLE);
    getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
    if (fullscreenCallback != null) {
      fullscreenCallback.onCustomViewHidden();
      fullscreenCallback = null;
    }
  }

  /**
   * Back first leaves fullscreen video, then steps back through WebView history if it is showing,
   * and otherwise falls back to the welcome screen.
   */
  private void back() {
    if (fullscreen != null) {
      exitVideo();
    } else if (web != null && web.getParent() == content && web.canGoBack()) {
      web.goBack();
    } else {
      welcome();
    }
  }

  /**
   * True only when the current page and the requesting origin both pass UrlPolicy.trusted, the
   * page path is one of the two assignment pages, and audio capture is the only resource asked
   * for. For example, a request for audio plus video is refused.
   */
  private boolean homeworkMicrophone(PermissionRequest request) {
    if (web == null || !UrlPolicy.trusted(web.getUrl())
        || !UrlPolicy.trusted(request.getOrigin().toString())) return false;
    String path = Uri.parse(web.getUrl()).getPath();
    // Compares the path exactly, so a longer path such as "/student/assignments/7" is not
    // accepted.
    return ("/student/assignments".equals(path)
            || "/teacher/assignments".equals(path))
        && Arrays.equals(
            request.getResources(), new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
  }

  /**
   * Settles the single pending WebView microphone request with the user's answer.
   */
  @Override
  public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
    super.onRequestPermissionsResult(code, perms, grants);
    if (code != HOMEWORK_MICROPHONE) return;
    nativeFlowPending = false;
    // The pending request is taken and cleared before granting or denying, so it is settled only
    // once.
    PermissionRequest pending = pendingMicrophone;
    pendingMicrophone = null;
    if (pending == null) return;
    // `homeworkMicrophone` is checked again because the page may have navigated while the system
    // dialog was open.
    if (grants.length == 1 && grants[0] == PackageManager.PERMISSION_GRANTED
        && homeworkMicrophone(pending)) {
      pending.grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
    } else {
      pending.deny();
    }
  }

  /**
   * Routes picker results by request code. `nativeFlowPending` is cleared first, whatever the
   * result, because the native flow has ended.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    nativeFlowPending = false;
    if (requestCode == PICK_FILE && fileCallback != null) {
      List<Uri> uris = new ArrayList<>();
      if (resultCode == Activity.RESULT_OK && data != null) {
        ClipData clip = data.getClipData();
        // Multiple selection is capped at the first 10 items. A single pick arrives through
        // `getData` instead of the clip.
        if (clip != null)
          for (int i = 0; i < Math.min(clip.getItemCount(), 10); i++)
            uris.add(clip.getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());
      }
      // An empty list, including a cancelled picker, is reported as null, which the WebView treats
      // as no file chosen.
      fileCallback.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
      fileCallback = null;
    }
    if (requestCode == SAVE_HTTPS) {
      String downloadUrl = pendingDownloadUrl;
      String downloadCookie = pendingDownloadCookie;
      pendingDownloadUrl = null;
      pendingDownloadCookie = null;
      // The download only goes ahead when the user chose a target and the saved URL still passes
      // UrlPolicy.trusted.
      if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null
          && downloadUrl != null
          && UrlPolicy.trusted(downloadUrl)) {
        Uri target = data.getData();
        background(
            () -> {
              HttpURLConnection conn = null;
              try {
                // The file is fetched on the `io` thread with the cookie captured when the
                // download began, and streamed into the document the user created.
                conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
                // Redirects are not followed, so any 3xx reply fails the status check below
                // instead of pulling from another location.
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(60000);
                conn.setRequestProperty("Cookie", downloadCookie);
                // Anything but 200 is a failure. For example, a 302 or a 401 from an expired
                // session ends in the "Sign in again" message.
                if (conn.getResponseCode() != 200) throw new IOException("Download unavailable");
                try (InputStream in = conn.getInputStream();
                    OutputStream out = getContentResolver().openOutputStream(target)) {
                  if (out == null) throw new IOException();
                  byte[] buffer = new byte[16384];
                  // Copies in 16 KiB chunks until `read` returns −1.
                  for (int read; (read = in.read(buffer)) >= 0; ) out.write(buffer, 0, read);
                }
                message("File saved.");
              } catch (Exception failed) {
                message("Could not save this download. Sign in again and retry.");
              } finally {
                if (conn != null) conn.disconnect();
              }
            });
      }
    }
    if (requestCode == SAVE_BLOB) {
      // The field is cleared before the write starts, so the bytes are released whether the user
      // saved or cancelled.
      byte[] bytes = blobBytes;
      blobBytes = null;
      if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null
          && bytes != null) {
        Uri target = data.getData();
        background(
            () -> {
              try (OutputStream out = getContentResolver().openOutputStream(target)) {
                if (out == null) throw new IOException();
                out.write(bytes);
                message("File saved.");
              } catch (Exception failed) {
                message("Could not save the file.");
              }
            });
      }
    }
  }

  /**
   * Signs the user out whenever the app is left, except during a configuration change or a native
   * flow the app launched itself.
   */
  @Override
  protected void onStop() {
    super.onStop();
    // Content is hidden right away so the last page is not shown again before the session reset in
    // `onStart`.
    if (!isChangingConfigurations() && !nativeFlowPending) {
      reauthenticate = true;
      // Hide the page content until the user signs in again.
      content.setVisibility(View.INVISIBLE);
      if (web != null) web.stopLoading();
    }
  }

  /**
   * Resets the session when `onStop` marked it, then shows `content` again. By then the sign-in
   * placeholder has already replaced the old page.
   */
  @Override
  protected void onStart() {
    super.onStart();
    // The `content` null check covers any start before `onCreate` has built the layout.
    if (reauthenticate && content != null) beginPasswordSession();
    if (content != null) content.setVisibility(View.VISIBLE);
  }

  /**
   * Answers any pending file chooser with null, destroys the WebView and stops the I/O thread
   * before the activity goes away.
   */
  @Override
  protected void onDestroy() {
    if (fileCallback != null) fileCallback.onReceiveValue(null);
    if (web != null) {
      web.stopLoading();
      if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
      web.destroy();
      web = null;
    }
    // `shutdownNow` interrupts a running save, and any later submit is rejected, which
    // `background` already ignores.
    io.shutdownNow();
    super.onDestroy();
  }
}
