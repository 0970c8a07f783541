/*
 * Shows one web page full screen in a WebView. The title and address come from the two intent
 * extras that start() puts in. If no link is given, the screen closes at once.
 */
package com.obnebex.testi.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

class BrowserActivity : BaseActivity() {

    override fun onConnectivityChanged(connected: Boolean) {

    }

    /**
     * Created on first use in onCreate, once the activity has its context.
     */
    val webView by lazy { WebView(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(webView)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(intent.getStringExtra(titleKey))

        val link = intent.getStringExtra(linkKey)

        webView.settings.apply {  this.javaScriptEnabled = true }
        webView.settings.apply {  this.javaScriptCanOpenWindowsAutomatically = true }
        webView.settings.apply {  this.domStorageEnabled = true }
        webView.settings.apply {  this.pluginState = WebSettings.PluginState.ON }
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to an external browser.
        webView.apply { this.webViewClient = WebViewClient() }

        // TextUtils.isEmpty is true for both a missing extra (null) and "", so either case
        // finishes the activity without loading anything.
        if (!TextUtils.isEmpty(link)) {
            link?.let { webView.loadUrl(it) }
        } else finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // The up arrow acts like back; the result still comes from super.
            android.R.id.home -> onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * The keys are shared by start() and onCreate, so renaming one side breaks the other.
         */
        private val titleKey = "title"
        private val linkKey = "link"

        fun start(context: Context, title: String, link: String) {
            val browser = Intent(context, BrowserActivity::class.java)
            browser.putExtra(titleKey, title)
            browser.putExtra(linkKey, link)
            context.startActivity(browser)
        }
    }
}
