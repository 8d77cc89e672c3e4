/*
 * WebViewClient subclass with no overrides, so every callback keeps WebViewClient's default
 * behavior.
 */
package com.vellenix.plus

import android.webkit.WebViewClient

class NativeGameWebViewClient : WebViewClient()
