/*
 * Scrolls the placeholder ScrollView to its bottom each time it is run.
 */
package com.belbevik.heatkeg

import android.view.View
import android.widget.ScrollView

internal class PlaceholderScrollRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        activity.findViewById<ScrollView>(R.id.placeholder_container).fullScroll(View.FOCUS_DOWN)
    }
}
