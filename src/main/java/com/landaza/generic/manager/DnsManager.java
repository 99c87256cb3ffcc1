/*
 * Resolves named service URLs for the app, serving them from a static in-memory map seeded with
 * built-in defaults and refreshing that map from TXT records of a fixed DNS domain. A caller asks
 * for a key through the singleton: a cached value is returned at once, and a background lookup
 * then runs either way. The lookup parses each record as key|url, keeps only URLs whose host is
 * URL_DOMAIN or a subdomain of it, and hands the map back on the main thread. Back on the main
 * thread, the map is merged into the shared cache, and the callback hears about the key only if it
 * was not already served.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsManager {

    /**
     * These keys name entries both in the cache and in the first field of each TXT record.
     */
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String SERVER_URL = "serverUrl";
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";

    /**
     * Domain whose TXT records hold the urls
     */
    private static final String DNS_DOMAIN = "app-config.vendor.example";

    /**
     * Domain that the urls read from DNS must belong to, as the default urls do
     */
    private static final String URL_DOMAIN = "portal.example";

    /**
     * These defaults are copied into the cache once, when the singleton is first created, so
     * lookups can answer before any DNS result arrives.
     */
    private static final String DEFAULT_ACCOUNT_CREATION_URL = "https://www.portal.example/login_site.php#creation?webViewMode=1";
    private static final String DEFAULT_SERVER_API_URL = "https://www.portal.example/gestion/api/v1";
    private static final String DEFAULT_SERVER_URL = "https://www.portal.example/";
    private static final String DEFAULT_SERVER_API_URL_ANONYMOUS = "https://www.portal.example/gestion/api/v1.1";
    private static final String DEFAULT_FORGET_PASSWORD_URL = "https://www.portal.example/oublie_login.php?webViewMode=1";
    private static final String DEFAULT_MEY_CLUB_URL = "https://www.portal.example/meyclub_autoconnect.php";
    private static final String DEFAULT_MY_ACCOUNT_URL = "https://www.portal.example/page.php?id=-200";

    private static DnsManager instance;

    /**
     * Passed as the remaining retries, so an empty lookup is tried up to 11 times in all.
     */
    private static final int retryCount = 10;
    /**
     * Map containing all the known urls by key
     */
    private static Map<String, String> cache = new HashMap<>();

    private DnsManager() {
    }

    /**
     * GetInstance of DnsManager
     *
     * @return DnsManager instance
     */
    public static DnsManager getInstance() {
        // Defaults are seeded only on this first call, so the cache starts full before any
        // findUrlFromDns call.
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }

        return instance;
    }

    /**
     * Find url from DNS manager cache, then refresh the cache from DNS
     *
     * @param key      key for url
     * @param callback return url callback
     */
    public void findUrlFromDns(final Context context, final String key, final GetUrlCallback callback) {

        // Records whether the caller was already answered from the cache, so the refresh below
        // reports to the callback only on a miss and never twice.
        final boolean cacheHit;

        // TextUtils.isEmpty treats null and "" alike, so a missing key and a key stored with an
        // empty value are both misses.
        if (!TextUtils.isEmpty(cache.get(key))) {
            cacheHit = true;
            callback.onUrlFound(cache.get(key));

        } else {
            cacheHit = false;
        }

        RefreshDnsCallback completion = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> res) {
                // The key must be present with a non-empty value; a record without a URL leaves ""
                // and falls to the error branch.
                if (res.containsKey(key) && !TextUtils.isEmpty(res.get(key))) {

                    // The whole fetched map is merged, not just the requested key, so other keys
                    // refresh as a side effect.
                    DnsManager.updateCache(res);

                    if (!cacheHit) {
                        callback.onUrlFound(res.get(key));
                    }
                } else {
                    // On a cache hit, failures stay silent and the caller keeps the value it
                    // already got.
                    if (!cacheHit) {
                        // Code -2 means the network is up but DNS gave no URL for the key; -1
                        // means there is no connection.
                        if (NetworkUtils.isConnected(context)) {
                            callback.onError(context.getString(R.string.dns_missing_url, key, DNS_DOMAIN), -2);
                        } else {
                            callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                        }

                    }
                }
            }

        };

        // A new task runs on every call, even on a cache hit, so each request also refreshes the
        // cache.
        new DnsSpotifyAsyncTask(completion).execute(new Pair(context, DNS_DOMAIN));

    }

    /**
     * Add default urls to cache
     */
    private static void addDefaultUrlsToCache() {

        Map<String, String> res = new HashMap<>();

        if (!TextUtils.isEmpty(DEFAULT_ACCOUNT_CREATION_URL)) {
            res.put(ACCOUNT_CREATION_URL, DEFAULT_ACCOUNT_CREATION_URL);
        }

        if (!TextUtils.isEmpty(DEFAULT_SERVER_API_URL)) {
            res.put(SERVER_API_URL, DEFAULT_SERVER_API_URL);
        }

        if (!TextUtils.isEmpty(DEFAULT_SERVER_URL)) {
            res.put(SERVER_URL, DEFAULT_SERVER_URL);
        }

        if (!TextUtils.isEmpty(DEFAULT_SERVER_API_URL_ANONYMOUS)) {
            res.put(SERVER_API_URL_ANONYMOUS, DEFAULT_SERVER_API_URL_ANONYMOUS);
        }

        if (!TextUtils.isEmpty(DEFAULT_FORGET_PASSWORD_URL)) {
            res.put(FORGET_PASSWORD_URL, DEFAULT_FORGET_PASSWORD_URL);
        }

        if (!TextUtils.isEmpty(DEFAULT_MEY_CLUB_URL)) {
            res.put(MEY_CLUB_URL, DEFAULT_MEY_CLUB_URL);
        }

        if (!TextUtils.isEmpty(DEFAULT_MY_ACCOUNT_URL)) {
            res.put(MY_ACCOUNT_URL, DEFAULT_MY_ACCOUNT_URL);
        }

        updateCache(res);
    }

    /**
     * Update the dns cache
     *
     * @param updatedCache New map to put into the update
     */
    private static void updateCache(Map<String, String> updatedCache) {
        // putAll replaces existing values for the same keys, so later DNS results override the
        // defaults.
        cache.putAll(updatedCache);
    }

    /**
     * AsyncTask which will perform a DNS query to retreive all the records in the TXT value for a uri contained in params
     */
    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {

        RefreshDnsCallback mRefreshDnsCallback;

        /**
         * Constructor
         *
         * @param callback Callback to return
         */
        DnsSpotifyAsyncTask(RefreshDnsCallback callback) {
            this.mRefreshDnsCallback = callback;
        }


        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>[] params) {

            // Only the first pair is read; any further params are ignored.
            String query = params[0].second;
            if (query == null) {
                return new HashMap<>();
            }

            List<String> records = lookupForTXT(params[0].first, query, retryCount);
            // A null list comes from a query rejected as too short; it becomes an empty map, which
            // the callback treats as missing.
            if (records == null) {
                return new HashMap<>();
            }


            Map<String, String> result = new HashMap<>();

            for (String rdata : records) {
                String[] components = rdata.replace("\"", "").split("\\|");
                // split drops trailing empty strings, so a record such as "|" yields zero
                // components and is only logged.
                if (components.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + rdata);
                } else if (components.length < 2) {
                    // A record with no separator, such as "serverUrl", stores the key with an
                    // empty value.
                    result.put(components[0], "");
                } else if (isTrustedUrl(components[1])) {
                    result.put(components[0], components[1]);
                }
            }

            return result;
        }

        /**
         * @return whether the url's host is URL_DOMAIN or one of its subdomains
         */
        private static boolean isTrustedUrl(String url) {
            String host = Uri.parse(url).getHost();
            return host != null && (host.equals(URL_DOMAIN) || host.endsWith("." + URL_DOMAIN));
        }

        @Override
        protected void onPostExecute(Map<String, String> records) {
            super.onPostExecute(records);
            // AsyncTask calls this on the main thread, so the completion updates the cache and
            // calls back there.
            mRefreshDnsCallback.onRefreshFinished(records);
        }

        /**
         * Find records of type TXT for the query given in param
         *
         * @param context : the context from where the DNS query comes
         * @param query   : the query corresponding to the domain for which the TXT records are looked for
         * @return List of TXT record values found, or null if the query is too short
         */
        private List<String> lookupForTXT(Context context, String query, int numberOfRetry) {
            Log.i("DNS", "performLookup for " + query);
            // Queries of three characters or fewer return null here rather than an empty list.
            if (query.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            Lookup lookup;
            List<String> res = new ArrayList<>();
            // Each attempt gets its own cache, which is cleared afterwards, so a retry never
            // reuses an earlier empty answer.
            Cache cacheDns = new Cache();
            try {
                lookup = new Lookup(query, Type.TXT);
                SimpleResolver resolver = new SimpleResolver();
                // Queries are sent over TCP rather than UDP.
                resolver.setTCP(true);
                lookup.setCache(cacheDns);
                lookup.setResolver(resolver);
                // Applied to the lookup after the resolver and cache are set, and before it runs.
                LookupExtKt.prepare(lookup, context);
                Record[] records = lookup.run();
                // run returns null when no answer is found, which leaves the list empty.
                if (records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);
                    for (Record record : records) {
                        Log.i("DNS", record.rdataToString());
                        res.add(record.rdataToString());
                    }
                }
            } catch (TextParseException e) {
                Log.i("DNS", "TextParseException: " + e.toString());
            } catch (UnknownHostException ex) {
                Log.i("DNS", "Resolver not found: " + ex.toString());
            } catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }
            cacheDns.clearCache();

            // Exceptions above are only logged, so a failed attempt also gives an empty list and
            // retries; with 10 retries, the last attempt runs with 0 and returns whatever it got.
            if (res.isEmpty() && numberOfRetry > 0) {
                res = lookupForTXT(context, query, numberOfRetry - 1);
            }
            return res;
        }
    }
}
