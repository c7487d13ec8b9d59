/*
 * Kotlin property reference bound to one MainActivity: get and set read and write its timer, while
 * name, owner and signature let Kotlin reflection identify the property as MainActivity.timer.
 */
package com.belbevik.heatkeg

import java.util.Timer
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class StartHandlerTimerProperty(activity: MainActivity) : MutablePropertyReference0(activity) {
    override fun get() = (receiver as MainActivity).timer
    /**
     * The property is non-null: null throws NullPointerException, a non-Timer value ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as MainActivity).timer = value as Timer
    }

    override val name = "timer"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(MainActivity::class.java)
    /**
     * JVM getter descriptor, taking no arguments and returning java.util.Timer.
     */
    override fun getSignature(): String = "getTimer()Ljava/util/Timer;"
}
