package com.belbevik.heatkeg

import android.view.View
import android.view.ViewTreeObserver
import android.widget.ScrollView

internal class RootLayoutListener(private val activity: MainActivity, private val activityRootView: View) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // A large gap between the root view and the activity view usually means the soft keyboard is shown
        val heightDiff = activityRootView.rootView.height - activityRootView.height

        // The threshold is in raw pixels, not dp. post runs the runnable after the current layout
        // pass.
        if (heightDiff > 100) {
            activity.findViewById<ScrollView>(R.id.placeholder_container).post(PlaceholderScrollRunnable(activity))
        }
    }
}
