/*
 * Inflates the main layout and looks up the web view and the splash screen's views by id, holding
 * them for the activity; only inflate builds it, since the constructor is private.
 */
package com.melnovel.quizzclub.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.melnovel.quizzclub.R

/**
 * The view binding of res/layout/activity_main.xml.
 */
class ActivityMainBinding private constructor(
    val root: FrameLayout,
    val webView: WebView,
    val splashScreen: View,
    val splashScreenMessage: TextView,
    val splashScreenActions: View,
) {
    companion object {
        /**
         * With no parent the root gets no container layout params and is never attached.
         */
        fun inflate(inflater: LayoutInflater): ActivityMainBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityMainBinding {
            val root = inflater.inflate(R.layout.activity_main, parent, false) as FrameLayout
            if (attachToParent) {
                // A null parent means nothing is attached even when attaching is asked for.
                parent?.addView(root)
            }
            return ActivityMainBinding(
                root,
                root.findViewById(R.id.webView),
                root.findViewById(R.id.splashScreen),
                root.findViewById(R.id.splashScreenMessage),
                root.findViewById(R.id.splashScreenActions),
            )
        }
    }
}
