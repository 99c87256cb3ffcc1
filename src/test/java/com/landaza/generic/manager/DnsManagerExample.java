/*
 * Runs findUrlFromDns once per key from the comma-separated "keys" system property, one key at a
 * time, and prints a line for each answer. It pumps the Robolectric main looper until a callback
 * has filled the line.
 */
package com.landaza.generic.manager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.landaza.generic.interfaces.GetUrlCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: prints the url of each key of the keys setting, in order, or its error code and message
 */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerExample {

    @Test
    public void printUrls() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // Without a "keys" property, split yields one empty key, so the loop still runs once.
        for (final String key : System.getProperty("keys", "").split(",")) {
            // A one-element array lets the anonymous callback hand its line back to this
            // effectively final local.
            final String[] line = new String[1];
            DnsManager.getInstance().findUrlFromDns(context, key, new GetUrlCallback() {
                @Override
                public void onUrlFound(String url) {
                    line[0] = key + " " + url;
                }

                @Override
                public void onError(String message, int code) {
                    line[0] = key + " " + code + " " + message;
                }
            });
            // There is no time limit: the loop ends only after either callback has run.
            while (line[0] == null) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println(line[0]);
        }
    }
}
