/*
 * Declares a WebViewClient subclass that overrides nothing, so it keeps the default behaviour.
 */
package com.vellenix.plus

import android.webkit.WebViewClient

class EmulatorWebViewClient : WebViewClient()
