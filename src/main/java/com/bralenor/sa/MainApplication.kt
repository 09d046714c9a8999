package com.bralenor.sa

import android.app.Application
import android.content.pm.ApplicationInfo
import android.webkit.WebView

class MainApplication : Application() {
  override fun onCreate() {
    super.onCreate()
    initializeWebviewDebugger(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
  }
}

/**
 * Set up the WebView Chrome DevTools debugger if we're in a debugging environment
 */
fun initializeWebviewDebugger(isDebug: Boolean) {
  // Only enabled when isDebug; setting is process-wide for all WebViews.
  if (isDebug) {
    WebView.setWebContentsDebuggingEnabled(true)
  }
}
