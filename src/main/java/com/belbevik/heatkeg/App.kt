/*
 * Initializes the Fresco image library once, when the application process starts.
 */
package com.belbevik.heatkeg

import android.app.Application
import com.facebook.drawee.backends.pipeline.Fresco

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        Fresco.initialize(this)
    }
}
