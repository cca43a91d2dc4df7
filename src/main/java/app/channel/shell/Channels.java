/*
 * Reads the whole asset as one token, because the \A delimiter matches only at the input's start,
 * and parses it once. The default is read in the constructor, so a file without it fails in load,
 * not at the first lookup.
 */
package app.channel.shell;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Locale;
import java.util.Scanner;

/**
 * The channel list from the asset channels.json: one object whose key "default" holds the
 * default URL and whose other keys are upper-case country codes, each with that country's URL.
 */
final class Channels {

    private final JSONObject urls;
    private final String defaultUrl;

    private Channels(JSONObject urls) throws JSONException {
        this.urls = urls;
        defaultUrl = urls.getString("default");
    }

    /** Throws when the asset is missing, is not such an object or has no default. */
    static Channels load(Context context) throws IOException, JSONException {
        try (Scanner s = new Scanner(context.getAssets().open("channels.json"), "UTF-8")) {
            return new Channels(new JSONObject(s.useDelimiter("\\A").next()));
        }
    }

    /** The URL of that country, in any case, else the default; null (no country) gets the default. */
    String urlFor(String iso) {
        // Locale.ROOT makes the upper-casing the same on every device, e.g. "fr" finds the key
        // "FR".
        return iso == null ? defaultUrl : urls.optString(iso.toUpperCase(Locale.ROOT), defaultUrl);
    }
}
