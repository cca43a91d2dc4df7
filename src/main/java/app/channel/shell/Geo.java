/*
 * Reads the endpoint's whole body, trims and upper-cases it, and keeps it only if exactly two
 * letters remain. Any failure becomes null, whether a refused connection, a timeout, or a 404,
 * which makes getInputStream throw.
 */
package app.channel.shell;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Scanner;

/** The device's country, asked of the geo endpoint named by the system property geo.url. */
final class Geo {

    private Geo() {}

    /** Blocks. The two-letter code in upper case, or null when the lookup fails. */
    static String countryIso() {
        try {
            HttpURLConnection c = (HttpURLConnection)
                    new URL(System.getProperty("geo.url", "https://ipinfo.io/country")).openConnection();
            // Each limit is 4 s, so a connect plus a read can block about 8 s.
            c.setConnectTimeout(4000);
            c.setReadTimeout(4000);
            try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
                String iso = s.useDelimiter("\\A").hasNext() ? s.next().trim().toUpperCase(Locale.ROOT) : "";
                return iso.matches("[A-Z]{2}") ? iso : null;
            } finally {
                c.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
