package com.landaza.generic.interfaces;

import java.util.Map;

/**
 * Callback returning the urls read from DNS, by key
 */
public interface RefreshDnsCallback {

    void onRefreshFinished(Map<String, String> res);
}
