/*
 * Starts the app here: Robolectric stands in for the device, creates the real MainActivity with
 * its page and prints what the screen holds. Run with: mvn -q test -Dtest=Launch
 */
package org.prinolio.timeledger;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Prints a short report rather than asserting, so it passes whenever the activity starts and the
 * asset can be read.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        // setup() drives the activity through create, start and resume, so onCreate has built the
        // WebView and loaded the page.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setContentView made the WebView the only child of the content frame, so it is child 0.
        ShadowWebView page = shadowOf((WebView)
                ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        System.out.println(activity.getTitle() + " shows " + page.getLastLoadedUrl()
                + " with interfaces " + page.getJavascriptInterface("NotificationBridge").getClass().getSimpleName()
                + " and " + page.getJavascriptInterface("TimeLedger").getClass().getSimpleName());
        System.out.println("Settings the page reads: " + activity.getSettings());
        try (java.util.Scanner in = new java.util.Scanner(activity.getAssets().open("index.html"), "UTF-8")) {
            // The "\A" delimiter makes next() return the whole asset as one string.
            String html = in.useDelimiter("\\A").next();
            // Captures each section id and the text of the heading directly after it; for example
            // <section id="week"> followed by <h2>Week prints "Section week: Week".
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("<section id=\"([^\"]+)\">\\s*<h\\d>([^<]*)").matcher(html);
            while (m.find()) System.out.println("Section " + m.group(1) + ": " + m.group(2).trim());
        }
    }
}
