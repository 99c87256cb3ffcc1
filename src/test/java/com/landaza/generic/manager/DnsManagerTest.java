/*
 * Checks findUrlFromDns through the singleton against a dnsmasq process that is started once for
 * the class and stopped after it. Before each test, reflection clears the singleton and its static
 * cache, so no test sees urls or a refresh left by another. Each test goes through find, which
 * turns either callback into one string. Codes -2 and -1 separate a key with no usable url from a
 * device with no active network.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.landaza.generic.R;
import com.landaza.generic.interfaces.GetUrlCallback;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * findUrlFromDns as the app calls it, against dnsmasq serving src/test/resources/dnsmasq.conf
 */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    private static final String DOMAIN = "app-config.vendor.example";

    private static Process dnsmasq;

    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startDnsmasq() throws Exception {
        // -k keeps dnsmasq in the foreground, so this Process stays tied to it and destroy can
        // stop it. The config path is relative to the working directory.
        dnsmasq = new ProcessBuilder("dnsmasq", "-k", "-C", "src/test/resources/dnsmasq.conf").inheritIO().start();
        // The dns.server property must hold "host:port"; without it split throws before any test
        // runs.
        String[] server = System.getProperty("dns.server").split(":");
        // Waits until the port accepts a TCP connection, retrying every 50 ms. The exception from
        // the attempt with i = 100 is rethrown, so startup fails after 101 tries, about five
        // seconds.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket(server[0], Integer.parseInt(server[1]))) {
                return;
            } catch (Exception e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    @AfterClass
    public static void stopDnsmasq() {
        dnsmasq.destroy();
    }

    @Before
    public void resetManager() throws Exception {
        // Setting both statics by reflection assumes DnsManager keeps fields named "instance" and
        // "cache"; renaming either breaks every test here.
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field cache = DnsManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, new HashMap<String, String>());
    }

    /**
     * @return the url found, or the error code and message
     */
    private String find(String key) throws InterruptedException {
        final String[] answer = new String[1];
        DnsManager.getInstance().findUrlFromDns(context, key, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                answer[0] = url;
            }

            @Override
            public void onError(String message, int code) {
                answer[0] = code + " " + message;
            }
        });
        // Gives up after 1000 rounds of 10 ms, about ten seconds. In that case it returns null,
        // and the caller's assertEquals fails.
        for (int i = 0; answer[0] == null && i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer[0];
    }

    @Test
    public void defaultUrlAtOnceThenTheUrlFromDns() throws Exception {
        assertEquals("https://www.portal.example/", find(DnsManager.SERVER_URL));
        // answered after the refresh that the first call started
        find("shopUrl");
        assertEquals("https://dns.portal.example/", find(DnsManager.SERVER_URL));
    }

    @Test
    public void uncachedKeyGetsTheUrlOfItsRecord() throws Exception {
        assertEquals("https://shop.portal.example/", find("shopUrl"));
    }

    @Test
    public void missingUrlIsAnErrorByConnectivity() throws Exception {
        assertEquals("-2 " + context.getString(R.string.dns_missing_url, "unknownUrl", DOMAIN), find("unknownUrl"));
        // a url outside the domain of the default urls is no url
        assertEquals("-2 " + context.getString(R.string.dns_missing_url, "otherUrl", DOMAIN), find("otherUrl"));
        // With no active network info on the shadow, the same unknown key now fails with code -1
        // instead of -2.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("-1 " + context.getString(R.string.networking_noInternet_message), find("unknownUrl"));
    }

    @Test
    public void recordWithEmptyUrlIsNoUrl() throws Exception {
        String error = "-2 " + context.getString(R.string.dns_missing_url, "helpUrl", DOMAIN);
        assertEquals(error, find("helpUrl"));
        // once the refresh has cached the records, as well
        find("shopUrl");
        assertEquals(error, find("helpUrl"));
    }
}
