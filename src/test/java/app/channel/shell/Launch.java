/*
 * Builds the activity from the package's launcher intent, waits for the WebView's first load, then
 * moves the clock 13 s, past the cover's timeout. It prints whether each of five views shows and
 * asserts nothing.
 */
package app.channel.shell;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host's part: starts the launcher's activity, runs it past the cover and prints what shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test public void launch() throws Exception {
        MainActivity app = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication()
                .getPackageManager().getLaunchIntentForPackage("app.channel.shell")).setup().get();
        WebView web = app.findViewById(R.id.web);
        System.out.println("loaded: " + MainActivityTest.awaitLoad(web));
        MainActivityTest.idle(13000);
        for (String name : new String[] {"splash", "web", "message", "retry", "play"}) {
            // Each id is looked up by name, so the loop needs no R field per view; isShown also
            // needs every parent visible.
            int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
            System.out.println(name + ": " + (app.findViewById(id).isShown() ? "shows" : "hidden"));
        }
    }
}
