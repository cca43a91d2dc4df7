/*
 * Drives MainActivity under Robolectric with the choreographer paused, so animations and timers
 * move only through idle. A local HTTP server, reached through the geo.url property, plays the geo
 * endpoint. Each test sets answer, starts an activity and waits with awaitLoad. It then calls the
 * clients the activity installed directly and reads the outcome from views and shadows. Static
 * fields are shared by all tests, so setUp resets them first.
 */
package app.channel.shell;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * EngineParseResult is installed for every test here, so parseResult needs no real WebView engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.EngineParseResult.class)
public class MainActivityTest {

    /**
     * Must equal the default in channels.json: tests whose lookup fails expect this URL to be
     * loaded.
     */
    static final String HOME = "https://www.example.com/";

    /** The geo endpoint of the tests: answers {@link #answer}, or 404 while it is null. */
    static volatile String answer;
    /**
     * Counts every request the server gets; setUp zeroes it, so a test can prove that a retry or a
     * second tap asked only once.
     */
    static final AtomicInteger lookups = new AtomicInteger();
    static String geoUrl;

    @BeforeClass public static void serveGeo() throws IOException {
        // Port 0 lets the system choose a free port, which is read back after start to build
        // geoUrl.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            lookups.incrementAndGet();
            byte[] body = answer == null ? new byte[0] : answer.getBytes();
            // With no answer the status is 404 and the length -1, meaning no body, so Geo gives
            // null. An empty answer also sends no body, but with 200.
            ex.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        geoUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    ActivityController<? extends MainActivity> controller;
    MainActivity activity;
    WebView web;

    @Before public void setUp() {
        answer = null;
        lookups.set(0);
        // System properties outlive a test, and one test points geo.url at a dead port, so it is
        // set again each time.
        System.setProperty("geo.url", geoUrl);
        ShadowChoreographer.setPaused(true);   // the clock moves only when a test moves it
    }

    /** Builds the activity that the manifest's launcher entry names, as Android does. */
    ActivityController<? extends MainActivity> build(Class<? extends MainActivity> type) {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("app.channel.shell");
        // Holds even when a subclass such as Gated is built, so the manifest's launcher entry
        // itself must name MainActivity.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(type, launcher);
        activity = controller.get();
        return controller;
    }

    void start(Class<? extends MainActivity> type) {
        build(type).setup();
        web = view(R.id.web);
    }

    String awaitLoad() throws InterruptedException { return awaitLoad(web); }

    /** Waits, a frame at a time, until the lookup is done and the WebView was given its URL. */
    static String awaitLoad(WebView web) throws InterruptedException {
        // At most 1000 rounds, about 10 s of wall time and 10 s of looper time. The real sleep
        // lets work off the main looper progress. A null result means nothing was loaded in time.
        for (int i = 0; i < 1000 && shadowOf(web).getLastLoadedUrl() == null; i++) {
            Thread.sleep(10);
            idle(10);   // a frame too, so that a pending layout pass lets posts through
        }
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Moves the clock a frame at a time, so that animations run. */
    static void idle(long ms) {
        // Steps of 10 ms, so a value that isn't a multiple rounds up, e.g. idle(15) moves 20 ms.
        for (long t = 0; t < ms; t += 10) shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    <T extends View> T view(int id) { return activity.findViewById(id); }

    boolean revealed() { return web.getVisibility() == View.VISIBLE; }

    WebViewClient client() { return shadowOf(web).getWebViewClient(); }

    WebChromeClient chrome() { return shadowOf(web).getWebChromeClient(); }

    Intent started() { return shadowOf(activity).getNextStartedActivity(); }

    /** A main-frame request for the url. */
    static WebResourceRequest request(String url) {
        // getUrl gives the parsed url and every other method answers true, so the request reads as
        // main-frame; only getUrl and boolean methods may be called on it.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (p, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : true);
    }

    static WebChromeClient.FileChooserParams params() {
        // Open mode with no accept types; createIntent's GET_CONTENT is the intent the picker test
        // expects the activity to start.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
    }

    /** Stands in for the WebView engine's reading of a picker's result. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class EngineParseResult {
        @Implementation public static Uri[] parseResult(int code, Intent data) { return new Uri[] {data.getData()}; }
    }

    /** The brand with play_button on, for this activity alone. */
    public static class Gated extends MainActivity {
        private Resources gated;

        @Override public Resources getResources() {
            // Built once and kept, so every getResources call sees the same overriding instance.
            if (gated == null) {
                Resources r = super.getResources();
                // Uses the same assets, metrics and configuration as the real resources, so only
                // getBoolean differs, and only by turning play_button on.
                gated = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                    @Override public boolean getBoolean(int id) {
                        return id == R.bool.play_button || super.getBoolean(id);
                    }
                };
            }
            return gated;
        }
    }

    /** An app whose channel list can't be read. */
    public static class NoChannels extends MainActivity {
        /**
         * Any getAssets call made on this activity throws IllegalStateException, which the
         * channel-list test expects to surface as the failure message.
         */
        @Override public AssetManager getAssets() { throw new IllegalStateException(); }
    }

    @Test public void launchDressesTheSplashInTheBrand() {
        start(MainActivity.class);
        int bg = activity.getColor(R.color.splash_bg);
        assertEquals(bg, ((ColorDrawable) view(R.id.splash).getBackground()).getColor());
        assertEquals(activity.getResources().getBoolean(R.bool.light_status), WindowCompat
                .getInsetsController(activity.getWindow(), web).isAppearanceLightStatusBars());
        // The logo is 48% of the screen width, truncated, e.g. a 1080 px screen gives 518.
        assertEquals((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.48f),
                view(R.id.logo).getLayoutParams().width);
        assertEquals(bg, this.<TextView>view(R.id.retry).getCurrentTextColor());
        // The age label starts clear and, within a second, fades to 0.8.
        assertEquals(0f, view(R.id.age).getAlpha(), 0f);
        idle(1000);
        assertEquals(0.8f, view(R.id.age).getAlpha(), 0.01f);

        View root = view(R.id.root);
        // A 63 px status bar must become the root's top padding.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 63, 0, 0)).build());
        assertEquals(63, root.getPaddingTop());
    }

    @Test public void countryChannelIsLoaded() throws Exception {
        answer = "de";
        start(MainActivity.class);
        assertEquals("https://de.example.com/", awaitLoad());
    }

    @Test public void channelOfACountryInAnyCaseElseTheDefault() throws Exception {
        Channels channels = Channels.load(RuntimeEnvironment.getApplication());
        // fr is found as FR; ZZ has no key and null has no country, so both get the default.
        assertEquals("https://fr.example.com/", channels.urlFor("fr"));
        assertEquals(HOME, channels.urlFor("ZZ"));
        assertEquals(HOME, channels.urlFor(null));
    }

    @Test public void lookupAnswersATwoLetterCodeOrNothing() {
        // The spaces and newline are trimmed, then the code is upper-cased to GB; a phrase fails
        // the two-letter match.
        answer = " gb\n";
        assertEquals("GB", Geo.countryIso());
        answer = "not a code";
        assertNull(Geo.countryIso());
        // Nothing listens on port 1, so the connection fails and the lookup gives null.
        System.setProperty("geo.url", "http://127.0.0.1:1/");
        assertNull(Geo.countryIso());
    }

    @Test public void coverWaitsForTheBrandMotion() throws Exception {
        start(MainActivity.class);
        awaitLoad();
        client().onPageFinished(web, HOME);
        // The motion lasts 800 + 600 = 1400 ms, so the checks straddle its end, first at 1300 and
        // then at 1500.
        idle(1300);   // the hold has passed, the motion has not ended
        assertFalse(revealed());
        idle(200);
        assertTrue(revealed());
        assertEquals(1f, view(R.id.logo).getAlpha(), 0f);
        assertEquals(1f, view(R.id.accent).getScaleX(), 0f);
    }

    @Test public void motionNoneCallsBackAtOnceAnyOtherNamePlaysFadeOnce() {
        Context context = RuntimeEnvironment.getApplication();
        View splash = new View(context), logo = new View(context), accent = new View(context);
        AtomicInteger calls = new AtomicInteger();
        // none calls back synchronously and leaves the logo's alpha at 1.
        BrandMotion.play(splash, logo, accent, "none", Color.RED, calls::incrementAndGet);
        assertEquals(1, calls.get());
        assertEquals(1f, logo.getAlpha(), 0f);

        // spin is an unknown name, so fade plays: there is no rise offset, alpha and scale start
        // at 0, and the accent takes the colour at once.
        BrandMotion.play(splash, logo, accent, "spin", Color.RED, calls::incrementAndGet);
        assertEquals(0f, logo.getAlpha(), 0f);
        assertEquals(0f, logo.getTranslationY(), 0f);
        assertEquals(0f, accent.getScaleX(), 0f);
        assertEquals(Color.RED, ((ColorDrawable) accent.getBackground()).getColor());
        idle(1300);
        assertEquals(1, calls.get());
        idle(200);
        assertEquals(2, calls.get());
        assertEquals(1f, logo.getAlpha(), 0f);
        assertEquals(1f, accent.getScaleX(), 0f);
        // Three more seconds without a third call show that done runs once per play.
        idle(3000);
        assertEquals(2, calls.get());
    }

    @Test public void revealOnPageFinishedOnProgressOrAfterTimeout() throws Exception {
        start(MainActivity.class);
        awaitLoad();
        idle(2000);
        // A finish for another URL, here about:blank, must not open the cover.
        client().onPageFinished(web, "about:blank");
        assertFalse(revealed());
        client().onPageFinished(web, HOME);
        assertTrue(revealed());
        // After the reveal the splash takes up to 400 ms more before it is GONE.
        idle(400);
        assertEquals(View.GONE, view(R.id.splash).getVisibility());

        // start replaces activity and web, so each part drives a fresh activity.
        start(MainActivity.class);
        awaitLoad();
        idle(2000);
        // Progress 85 is the threshold: 84 leaves the cover shut.
        chrome().onProgressChanged(web, 84);
        assertFalse(revealed());
        chrome().onProgressChanged(web, 85);
        assertTrue(revealed());

        start(MainActivity.class);
        awaitLoad();
        // With no callback at all, the cover opens between 11.9 and 12.1 s after the load.
        idle(11900);
        assertFalse(revealed());
        idle(200);
        assertTrue(revealed());
    }

    @Test public void failureShowsRetryAndRetryLoadsTheSameUrl() throws Exception {
        start(MainActivity.class);
        awaitLoad();
        idle(2000);
        // A null error on a main-frame request for HOME counts as a failed load.
        client().onReceivedError(web, request(HOME), null);
        assertEquals(View.VISIBLE, view(R.id.message).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.retry).getVisibility());
        client().onPageFinished(web, HOME);   // the engine's error page
        assertFalse(revealed());

        // From here on, the shadow runs the client's page callbacks on each loadUrl, so retry's
        // reload finishes by itself.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        view(R.id.retry).performClick();
        assertEquals(View.GONE, view(R.id.retry).getVisibility());
        idle(100);
        assertTrue(revealed());
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        // One lookup in all: retry reloads the URL it already has rather than asking the server
        // again.
        assertEquals(1, lookups.get());

        start(MainActivity.class);
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // An SSL error must be refused through cancel and shown as a failure with retry.
        client().onReceivedSslError(web, handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertEquals(View.VISIBLE, view(R.id.retry).getVisibility());
    }

    @Test public void failedChannelListFailsAgainOnRetry() {
        start(NoChannels.class);
        assertEquals(View.VISIBLE, view(R.id.message).getVisibility());
        view(R.id.retry).performClick();
        // Retry reads the channel list again, fails again and still loads nothing.
        assertEquals(View.VISIBLE, view(R.id.retry).getVisibility());
        assertNull(shadowOf(web).getLastLoadedUrl());
    }

    @Test public void onlyTheLatestLoadsTimerOpensTheCover() throws Exception {
        start(MainActivity.class);
        awaitLoad();
        // The first load is at about 0 and the retry at 6000, so the checks come at 12500 and
        // 18500. The first load's 12 s timer is due before 12500 but must be ignored; the retry's
        // is due at 18000.
        idle(6000);
        client().onReceivedError(web, request(HOME), null);
        view(R.id.retry).performClick();
        idle(6500);
        assertFalse(revealed());
        idle(6000);
        assertTrue(revealed());
    }

    @Test public void tapToPlayLoadsOnceOnTheFirstTap() throws Exception {
        start(Gated.class);
        View play = view(R.id.play);
        // With play_button on, the play button shows and the logo sits at the top centre.
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                ((FrameLayout.LayoutParams) view(R.id.logo).getLayoutParams()).gravity);
        // Nothing is loaded before the tap, so even past the 12 s timeout the cover stays shut.
        idle(13000);
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertFalse(revealed());

        play.performClick();
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(HOME, awaitLoad());
        play.performClick();
        // Gives a second lookup, had one been started, wall time to reach the server before
        // lookups is read.
        Thread.sleep(200);
        idle(13000);
        assertEquals(1, lookups.get());
        assertTrue(revealed());
    }

    @Test public void linksStayOrGoToTheSystem() {
        start(MainActivity.class);
        assertFalse(client().shouldOverrideUrlLoading(web, request("https://www.example.com/a")));
        assertNull(started());

        // tel: goes to the system as ACTION_VIEW on the same URI.
        assertTrue(client().shouldOverrideUrlLoading(web, request("tel:123")));
        Intent tel = started();
        assertEquals(Intent.ACTION_VIEW, tel.getAction());
        assertEquals("tel:123", tel.getDataString());

        // The intent: link names a component, a selector and launch flags. The started intent must
        // be browsable, carry neither component nor selector, and lack the read-grant bit.
        assertTrue(client().shouldOverrideUrlLoading(web, request("intent://x#Intent;scheme=app;"
                + "component=com.other/.Secret;SEL;component=com.other/.Sel;launchFlags=0x41;end")));
        Intent intent = started();
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(intent.getComponent());
        assertNull(intent.getSelector());
        assertEquals(0, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // A URL with no scheme is consumed, but nothing is started.
        assertTrue(client().shouldOverrideUrlLoading(web, request("no-scheme")));
        assertNull(started());
    }

    @Test public void popupOpensInTheMainWebView() {
        start(MainActivity.class);
        // The transport carries the popup WebView back out of onCreateWindow through the message.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        assertTrue(chrome().onCreateWindow(web, false, true, Message.obtain(new Handler(getMainLooper()), 0, transport)));
        WebView popup = transport.getWebView();
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("https://pop.example.com/"));
        assertEquals("https://pop.example.com/", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void fileChooserAnswersThePageOnce() {
        start(MainActivity.class);
        List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>(), third = new ArrayList<>();
        // The first chooser gets the file the picker returned, through EngineParseResult.
        assertTrue(chrome().onShowFileChooser(web, first::add, params()));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri file = Uri.parse("content://files/1");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, first.get(0)[0]);

        // The third chooser opens while the second still waits, so the second is answered null.
        // The cancel then answers the third with null, and no callback is answered twice.
        chrome().onShowFileChooser(web, second::add, params());
        chrome().onShowFileChooser(web, third::add, params());
        assertNull(second.get(0));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(third.get(0));
        assertEquals(1, first.size());
        assertEquals(1, third.size());
    }

    @Test public void downloadGoesToTheSystem() {
        start(MainActivity.class);
        shadowOf(web).getDownloadListener().onDownloadStart("https://dl.example.com/app.apk", "", "", "", 1);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://dl.example.com/app.apk", view.getDataString());
    }

    @Test public void backStepsThroughHistoryThenCloses() {
        start(MainActivity.class);
        shadowOf(web).pushEntryToHistory("https://www.example.com/1");
        shadowOf(web).pushEntryToHistory("https://www.example.com/2");
        // With two entries, the first back goes back a page; the second finds no history left and
        // finishes.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void lifecyclePausesResumesAndAnswersAWaitingChooser() {
        // Built without setup so that each lifecycle step can be checked on its own.
        build(MainActivity.class).create();
        web = view(R.id.web);
        controller.start().resume();
        assertTrue(shadowOf(web).wasOnResumeCalled());
        controller.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());

        List<Uri[]> waiting = new ArrayList<>();
        // A chooser still waiting at destroy must be answered null exactly once.
        chrome().onShowFileChooser(web, waiting::add, params());
        controller.stop().destroy();
        assertEquals(1, waiting.size());
        assertNull(waiting.get(0));
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
