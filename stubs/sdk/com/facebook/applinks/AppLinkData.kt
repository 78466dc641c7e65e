// Stand-in for Facebook's deferred app links (com.facebook.applinks). Not the real SDK: Facebook's
// servers are not reachable here. It answers on the main looper with no deferred link, unless a
// test sets deferredTargetUri (the link) or answerDelayMillis (a late answer).
package com.facebook.applinks

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper

class AppLinkData private constructor(val targetUri: Uri?) {
    fun interface CompletionHandler {
        fun onDeferredAppLinkDataFetched(appLinkData: AppLinkData?)
    }

    companion object {
        var deferredTargetUri: Uri? = null
        var answerDelayMillis = 0L

        fun fetchDeferredAppLinkData(context: Context, handler: CompletionHandler) {
            val data = deferredTargetUri?.let { AppLinkData(it) }
            Handler(Looper.getMainLooper()).postDelayed({ handler.onDeferredAppLinkDataFetched(data) }, answerDelayMillis)
        }
    }
}
