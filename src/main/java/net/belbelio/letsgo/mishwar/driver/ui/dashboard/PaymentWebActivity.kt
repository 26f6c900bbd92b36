/*
 * Loads the URL from the "url" intent extra into a full-screen WebView with JavaScript on; the
 * plain WebViewClient keeps link navigation inside this view rather than opening a browser.
 */
package net.belbelio.letsgo.mishwar.driver.ui.dashboard

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the payment page at the "url" extra.
 */
class PaymentWebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        webView.loadUrl(intent.getStringExtra("url"))
    }
}
