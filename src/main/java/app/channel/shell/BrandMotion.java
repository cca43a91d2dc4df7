/*
 * Chains two animations: the logo's 800 ms fade ends by starting the accent's 600 ms growth, and
 * that growth's end runs done, so done comes about 1400 ms after play.
 */
package app.channel.shell;

import android.view.View;

/**
 * The splash's brand motion, chosen by name: "fade" fades the logo in, "rise" fades it in while
 * it rises into its place, "none" moves nothing; any other name plays "fade". In "fade" and
 * "rise" the accent then grows out from its centre to its full width.
 */
final class BrandMotion {

    private BrandMotion() {}

    /** Calls {@code done} once, when the motion has ended. */
    static void play(View splash, View logo, View accent, String motion, int accentColor, Runnable done) {
        accent.setBackgroundColor(accentColor);
        if ("none".equals(motion)) { done.run(); return; }
        logo.setAlpha(0f);
        // 24 dp in pixels, e.g. 72 px at density 3; the fade's translationY(0) brings the logo
        // back to its place.
        if ("rise".equals(motion)) logo.setTranslationY(24 * splash.getResources().getDisplayMetrics().density);
        accent.setScaleX(0f);
        logo.animate().alpha(1f).translationY(0f).setDuration(800).withEndAction(() ->
                accent.animate().scaleX(1f).setDuration(600).withEndAction(done).start()).start();
    }
}
