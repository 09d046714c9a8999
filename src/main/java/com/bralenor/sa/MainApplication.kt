package com.bralenor.sa

import android.webkit.WebView

/**
 * Set up the WebView Chrome DevTools debugger if we're in a debugging environment
 */
fun initializeWebviewDebugger(isDebug: Boolean) {
  // Only enabled when isDebug; setting is process-wide for all WebViews.
  if (isDebug) {
    WebView.setWebContentsDebuggingEnabled(true)
  }
}
