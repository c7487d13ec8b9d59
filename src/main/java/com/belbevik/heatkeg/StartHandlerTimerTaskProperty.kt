/*
 * Kotlin property reference bound to one MainActivity: get and set read and write its timerTask,
 * while name, owner and signature let Kotlin reflection identify the property as
 * MainActivity.timerTask.
 */
package com.belbevik.heatkeg

import java.util.TimerTask
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class StartHandlerTimerTaskProperty(activity: MainActivity) : MutablePropertyReference0(activity) {
    override fun get() = (receiver as MainActivity).timerTask
    /**
     * The property is non-null: null throws NullPointerException, a non-TimerTask value ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as MainActivity).timerTask = value as TimerTask
    }

    override val name = "timerTask"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(MainActivity::class.java)
    /**
     * JVM getter descriptor, taking no arguments and returning java.util.TimerTask.
     */
    override fun getSignature(): String = "getTimerTask()Ljava/util/TimerTask;"
}
