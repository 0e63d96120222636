/*
 * Keeps the code's hidden strings and guards out of the readable sources. This build holds no
 * encoded data: s(index) answers a neutral token naming the index, the guard is never true and the
 * decoy adds nothing.
 */
package com.pelrerio.security

import android.content.Context

object CryptoVault {
    @Volatile
    private var appContext: Context? = null

    fun s(index: Int): String = "s$index"

    fun opFalse(a: Int, b: Int): Boolean = false

    fun kalmanAcousticDecoy(amplitude: Float, velocity: Float, samples: Int): Float = 0f

    fun bindIntegrity(context: Context) {
        appContext = context.applicationContext
    }
}
