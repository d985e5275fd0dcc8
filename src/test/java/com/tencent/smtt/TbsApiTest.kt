/*
 * Checks DelegatingWebViewClient and WebpLoader. The client must forward request interception and
 * load errors to the WebViewClient it wraps. With a null delegate it must answer null and accept
 * errors without throwing. WebpLoader, given a folder that does not exist, must log exactly one
 * error under the [image] tag.
 */
package com.tencent.smtt

import android.util.Log
import com.tencent.smtt.webp.WebpLoader
import com.tencent.smtt.webview.api.WebResourceResponse
import com.tencent.smtt.webview.api.WebView
import com.tencent.smtt.webview.api.WebViewClient
import com.tencent.smtt.webview.wrapper.DelegatingWebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TbsApiTest {

    @Test
    fun delegatingClientForwardsToItsDelegateOrAnswersNothing() {
        val response = WebResourceResponse()
        val errors = mutableListOf<String>()
        val delegate = object : WebViewClient {
            override fun shouldInterceptRequest(webView: WebView?, url: String?) = response
            override fun onReceivedError(webView: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                errors += "$errorCode $description $failingUrl"
            }
        }
        // The client is created as an anonymous subclass with an empty body.
        val client = object : DelegatingWebViewClient(delegate) {}
        // The same response object must come back, not merely an equal one.
        assertSame(response, client.shouldInterceptRequest(null, "file:///a"))
        client.onReceivedError(null, -2, "lost", "file:///a")
        assertEquals(listOf("-2 lost file:///a"), errors)
        val alone = object : DelegatingWebViewClient(null) {}
        assertNull(alone.shouldInterceptRequest(null, "file:///a"))
        // No assertion follows: this passes as long as the call throws nothing.
        alone.onReceivedError(null, -2, "lost", "file:///a")
    }

    @Test
    fun webpLoaderLogsALibraryItCannotLoad() {
        WebpLoader.loadWebpLibrary(RuntimeEnvironment.getApplication(), "/no/such/folder")
        // single() also fails when the tag has no log or more than one.
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("[image]").single().type)
    }
}
