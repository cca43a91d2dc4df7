/*
 * Hosts a full-screen WebView behind a branded splash cover and removes the cover only when all
 * its conditions hold. onCreate styles the splash from brand resources, starts the logo animation
 * and the minimum hold timer, and either loads at once or waits for the play button. beginLoad
 * looks up a country code on a background thread and loads the URL Channels picks for it. WebView
 * callbacks, the timeout and the timers set shared flags and call maybeReveal, which fades the
 * splash once every flag allows it. A failure shows the message and retry button instead, and
 * retry reloads the last URL or repeats the lookup.
 */
package app.channel.shell;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.net.URISyntaxException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Light shell: WebView + branded splash + safe-area inset + error/retry +
 * optional "tap to play" gate.
 */
public class MainActivity extends ComponentActivity {

    /**
     * Stays null if Channels.load throws, in which case beginLoad goes straight to the failure
     * view.
     */
    private Channels channels;
    /**
     * Last URL handed to loadUrl by beginLoad; reload reuses it and only repeats the country
     * lookup while it is still null.
     */
    private String pageUrl;

    private WebView web;
    private FrameLayout splash;
    private ImageView logo;
    private View accent;
    private TextView message, retry, age, play;

    /**
     * Flags read by maybeReveal. coverHeld is set after the hold delay, animDone after the brand
     * animation, and pageReady by page callbacks or the timeout. revealed makes the fade run once,
     * and failed blocks it until reload clears it.
     */
    private boolean coverHeld, animDone, pageReady, revealed, failed;
    /**
     * Incremented by each armTimeout call, so only the newest pending timeout may act and older
     * ones return early.
     */
    private int loadGeneration;
    private boolean playGate;
    /**
     * Set by the first tap on the play button; maybeReveal waits for it while playGate is on.
     */
    private boolean playTapped;

    /**
     * One background thread for the country lookup, so lookups run one after another; shut down in
     * onDestroy.
     */
    private final ExecutorService geoExecutor = Executors.newSingleThreadExecutor();
    /**
     * Pending file chooser callback or null; each path that replaces or drops it answers it first
     * so the page is not left waiting.
     */
    private ValueCallback<Uri[]> uploadCallback;
    private final ActivityResultLauncher<Intent> fileLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
                // A result that arrives after the callback was already answered, as in onDestroy,
                // is ignored.
                if (uploadCallback == null) return;
                Uri[] results = null;
                // A cancel or any other result code leaves results null, which tells the page no
                // file was picked.
                if (r.getResultCode() == RESULT_OK)
                    results = WebChromeClient.FileChooserParams.parseResult(r.getResultCode(), r.getData());
                uploadCallback.onReceiveValue(results);
                uploadCallback = null;
            });

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);

        View root = findViewById(R.id.root);
        // Pads the root by the top inset of the status bar and display cutout, then consumes that
        // top inset so children do not apply it again.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(0, bars.top, 0, 0);
            return insets.inset(0, bars.top, 0, 0);
        });
        // Asks for an inset dispatch so the listener runs even if insets were applied before it
        // was set.
        ViewCompat.requestApplyInsets(root);

        web = findViewById(R.id.web);
        splash = findViewById(R.id.splash);
        logo = findViewById(R.id.logo);
        accent = findViewById(R.id.accent);
        message = findViewById(R.id.message);
        retry = findViewById(R.id.retry);
        age = findViewById(R.id.age);
        play = findViewById(R.id.play);

        // All visuals come from the brand resources.
        int bg = getColor(R.color.splash_bg);
        int accentColor = getColor(R.color.splash_accent);
        boolean lightSplash = getResources().getBoolean(R.bool.light_status); // true = light bg
        boolean wideLogo = getResources().getBoolean(R.bool.logo_wide);
        String motion = getString(R.string.splash_motion);

        // Light/dark icons must match the splash background.
        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        insetsController.setAppearanceLightStatusBars(lightSplash);
        insetsController.setAppearanceLightNavigationBars(lightSplash);

        // Splash text colours derived from the same flag.
        age.setTextColor(lightSplash ? 0xCC102033 : 0xCCFFFFFF);
        message.setTextColor(lightSplash ? 0xFF102033 : 0xFFFFFFFF);

        // Retry: brand accent pill, with legible contrast against it.
        GradientDrawable retryBg = new GradientDrawable();
        retryBg.setCornerRadius(dp(20));
        retryBg.setColor(accentColor);
        retry.setBackground(retryBg);
        // Label text uses the splash background colour so it contrasts with the accent pill.
        retry.setTextColor(bg);
        retry.setOnClickListener(v -> reload());

        // Wider logo for a wordmark, balanced default otherwise.
        int screenW = getResources().getDisplayMetrics().widthPixels;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) logo.getLayoutParams();
        // For example, on a 1080-pixel-wide screen the logo is 756 pixels wide for a wordmark and
        // 518 otherwise, since the cast truncates 518.4.
        lp.width = (int) (screenW * (wideLogo ? 0.70f : 0.48f));
        lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;

        // Manual in-app gate. When on, the logo sits above centre to leave room
        // for the play button underneath.
        playGate = getResources().getBoolean(R.bool.play_button);
        if (playGate) {
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // For example, a 2400-pixel-tall display gives a top margin of 432 pixels.
            lp.topMargin = (int) (getResources().getDisplayMetrics().heightPixels * 0.18f);
        }
        logo.setLayoutParams(lp);

        // Cover is held at least this long; reveal then fires as soon as the
        // page is ready (whichever is later).
        int holdMs = getResources().getInteger(R.integer.splash_hold_ms);
        // A zero or negative hold means the hold condition is met from the start.
        if (holdMs <= 0) {
            coverHeld = true;
        } else {
            // The delayed task also retries the reveal, because the other conditions may already
            // be met by then.
            splash.postDelayed(() -> { coverHeld = true; maybeReveal(); }, holdMs);
        }

        // Age label fades in.
        age.setAlpha(0f);
        age.animate().alpha(0.8f).setStartDelay(180).setDuration(500).start();

        // Any exception while loading the channel data is swallowed; the resulting null is handled
        // when a load begins.
        try { channels = Channels.load(this); } catch (Exception ignored) { channels = null; }

        // Runs before any load so the first page already uses these settings and clients.
        configureWeb(web);

        // Play capsule: brand accent pill. Tap starts the (single) cover→reveal handoff.
        if (playGate) {
            GradientDrawable playBg = new GradientDrawable();
            playBg.setCornerRadius(dp(8));
            playBg.setColor(accentColor);
            play.setBackground(playBg);
            play.setTextColor(bg);
            play.setVisibility(View.VISIBLE);
            play.setOnClickListener(v -> {
                if (playTapped) return;   // single handoff: ignore re-taps
                playTapped = true;
                play.setEnabled(false);
                play.setVisibility(View.GONE);
                beginLoad();
            });
        }

        // Posted so the animation starts after the logo's new layout params are applied; its
        // completion callback marks the animation done and retries the reveal.
        logo.post(() -> BrandMotion.play(splash, logo, accent, motion, accentColor,
                () -> { animDone = true; maybeReveal(); }));

        if (!playGate) beginLoad();   // no gate: load right away

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // Back steps through WebView history first and closes the activity only when there
                // is none.
                if (web != null && web.canGoBack()) web.goBack(); else finish();
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWeb(WebView w) {
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);                      // sessions / progress
        s.setMediaPlaybackRequiresUserGesture(false);      // allow in-app autoplay where permitted
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // Insecure subresources on HTTPS pages are blocked.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        // With automatic window opening also on, new-window requests from the page reach
        // onCreateWindow below.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        // WebView UA advertises "; wv"; present as plain Chrome.
        s.setUserAgentString(s.getUserAgentString().replace("; wv", ""));

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are enabled for this WebView only.
        cm.setAcceptThirdPartyCookies(w, true);

        w.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // False lets the WebView load http and https itself; true cancels the in-WebView
                // navigation.
                return openExternalIfNeeded(req.getUrl());
            }
            @Override public void onPageFinished(WebView v, String url) {
                // Skips about: pages and any finish while failed, so a failed load never counts as
                // ready; after a retry clears failed, the next finish proceeds.
                if (failed || url == null || url.startsWith("about:")) return;
                pageReady = true;
                hideError();
                maybeReveal();
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Subresource errors are ignored; only a main document failure shows the retry
                // view.
                if (req.isForMainFrame()) showFailure();
            }
            @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
                h.cancel();   // never bypass TLS; show retry
                showFailure();
            }
        });

        w.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v, int progress) {
                // Early reveal at high progress.
                if (progress >= 85 && !failed) { pageReady = true; maybeReveal(); }
            }
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                                       FileChooserParams params) {
                // An earlier request still pending is answered with null before it is replaced.
                if (uploadCallback != null) uploadCallback.onReceiveValue(null);
                uploadCallback = cb;
                // True tells the WebView the callback will be answered later; when no picker app
                // exists the callback is cleared and false is returned.
                try { fileLauncher.launch(params.createIntent()); return true; }
                catch (ActivityNotFoundException e) { uploadCallback = null; return false; }
            }
            // Pages opened in a new window are loaded in this WebView instead.
            @Override public boolean onCreateWindow(WebView v, boolean dialog, boolean user, Message msg) {
                // The throwaway WebView is never shown. Its first navigation is sent to the main
                // WebView, so popups open in place, and it is then destroyed.
                WebView temp = new WebView(v.getContext());
                temp.setWebViewClient(new WebViewClient() {
                    @Override public boolean shouldOverrideUrlLoading(WebView wv, WebResourceRequest r) {
                        // The URL goes to the main WebView, and destroying the temporary view is
                        // posted so it happens after this callback returns.
                        web.loadUrl(r.getUrl().toString());
                        web.post(wv::destroy);
                        return true;
                    }
                });
                ((WebView.WebViewTransport) msg.obj).setWebView(temp);
                // Hands the temporary view back so the new-window request can go on and its first
                // navigation reaches the client above.
                msg.sendToTarget();
                return true;
            }
        });

        // Downloads / "download app" links: hand to the system, never transform them.
        w.setDownloadListener((url, ua, cd, mime, len) -> {
            // When no app handles the URL, the download is dropped without notice.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (ActivityNotFoundException ignored) { }
        });
    }

    /** Opens only non-http(s) schemes externally (tel:, mailto:, …). Never rewrites URLs. */
    private boolean openExternalIfNeeded(Uri uri) {
        // A null URI or scheme blocks the navigation and launches nothing.
        if (uri == null) return true;
        String scheme = uri.getScheme();
        if (scheme == null) return true;
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) return false;
        try {
            Intent i;
            if ("intent".equalsIgnoreCase(scheme)) {
                // The intent: URI is parsed into the Intent it describes, then narrowed: the
                // browsable category is added, component and selector are cleared, and URI-grant
                // flags are stripped, so the system resolves it like a browsable link and grants
                // no URI permissions through it.
                i = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setComponent(null);
                i.setSelector(null);
                i.setFlags(i.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            } else {
                i = new Intent(Intent.ACTION_VIEW, uri);
            }
            // Launched in a new task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (ActivityNotFoundException | URISyntaxException ignored) { }
        return true;
    }

    private void beginLoad() {
        // Without channel data there is no URL to load, so the failure view shows at once.
        if (channels == null) { showFailure(); return; }
        geoExecutor.execute(() -> {
            // The lookup runs off the UI thread; its result picks the URL.
            String iso = Geo.countryIso();
            String url = channels.urlFor(iso);
            runOnUiThread(() -> {
                // The lookup can finish after the activity has started closing or was destroyed,
                // as on a rotation.
                if (isFinishing() || isDestroyed()) return;
                pageUrl = url;
                // Loading and arming the timeout happen back on the UI thread, where WebView calls
                // must run.
                web.loadUrl(url);
                armTimeout();
            });
        });
    }

    private void reload() {
        // Clearing failed and pageReady first lets the next finish or progress update mark the new
        // load ready.
        failed = false;
        pageReady = false;
        hideError();
        if (pageUrl != null) { web.loadUrl(pageUrl); armTimeout(); } else beginLoad();
    }

    private void armTimeout() {
        // Pre-increment gives this timer the newest value; a later armTimeout call makes it stale.
        final int gen = ++loadGeneration;
        splash.postDelayed(() -> {
            // After 12000 ms with no reveal, failure or ready signal, the page is treated as ready
            // anyway.
            if (gen != loadGeneration || revealed || failed || pageReady) return;
            pageReady = true;   // soft-proceed so the cover never stalls
            maybeReveal();
        }, 12000);
    }

    private void showFailure() {
        failed = true;
        // Clearing readiness makes the cover wait for a fresh ready signal after a retry.
        pageReady = false;
        message.setVisibility(View.VISIBLE);
        retry.setVisibility(View.VISIBLE);
    }

    private void hideError() { message.setVisibility(View.GONE); retry.setVisibility(View.GONE); }

    private void maybeReveal() {
        // Every caller just retries here, so whichever condition becomes true last triggers the
        // fade, and revealed keeps it to one run.
        if (revealed || !animDone || !coverHeld || failed || !pageReady) return;
        if (playGate && !playTapped) return;   // gate: wait for the user's tap
        revealed = true;
        // The WebView is made visible while the splash fades out over 320 ms; the splash is set to
        // GONE when the fade ends.
        web.setVisibility(View.VISIBLE);
        splash.animate().alpha(0f).setDuration(320)
                .withEndAction(() -> splash.setVisibility(View.GONE)).start();
    }

    /**
     * Example: 20 dp at a density of 2.75 rounds to 55 pixels.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    @Override protected void onPause() {
        if (web != null) web.onPause();
        // Writes cookies to storage when the activity leaves the foreground.
        CookieManager.getInstance().flush();
        super.onPause(); }
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }
    @Override protected void onDestroy() {
        // Answers a pending file request with null so the page is not left waiting.
        if (uploadCallback != null) { uploadCallback.onReceiveValue(null); uploadCallback = null; }
        // This interrupts a pending lookup. Its posted result is also skipped by the isFinishing()
        // and isDestroyed() check.
        geoExecutor.shutdownNow();
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
