/*
 * Passes objects between screens. The opener stores a value and gets a fresh random key to put in
 * the Intent, and the opened screen reads the value back by that key.
 */
package com.elsanor.mobifitnessdemo.domain.model.datasource

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import rx.Observable

// Hands a screen's arguments over by key, as an Intent cannot carry them.
class ArgsStorage {
    private val args = ConcurrentHashMap<String, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getArgs(key: String, default: T): Observable<T> = Observable.fromCallable { args[key] as? T ?: default }

    /**
     * Nothing is stored until the result is subscribed to, and each subscription stores the value
     * again under a new key.
     */
    fun putArgs(value: Any): Observable<String> =
        Observable.fromCallable { UUID.randomUUID().toString().also { args[it] = value } }
}
