package com.tencent.smtt.webview.api;

import android.net.Uri;

/**
 * Represents a request for a web resource.
 */
public interface WebResourceRequest {

    /**
     * Gets the URL for which the resource request was made.
     *
     * @return The URL for which the resource request was made.
     */
    Uri getUrl();

    /**
     * Gets a boolean indicating whether the resource request was made for the
     * main frame.
     *
     * @return {@code true} if the resource request was made for the main frame.
     */
    boolean isForMainFrame();
}
