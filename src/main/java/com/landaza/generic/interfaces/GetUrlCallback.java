package com.landaza.generic.interfaces;

/**
 * Callback returning the url found for a key, or the error
 */
public interface GetUrlCallback {

    void onUrlFound(String url);

    /**
     * In the tests, code -1 means no network and -2 means no url.
     */
    void onError(String message, int code);
}
