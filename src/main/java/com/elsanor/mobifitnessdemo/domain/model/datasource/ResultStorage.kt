/*
 * All three methods hold the object's lock, so a handler runs on the thread that called put or
 * subscribe, with the lock held.
 */
package com.elsanor.mobifitnessdemo.domain.model.datasource

import com.elsanor.mobifitnessdemo.mvp.model.dto.ResultDto

/**
 * Hands a screen's result to the one waiting for it. A result put while no handler of its key is
 * subscribed waits for the next one; the latest result wins.
 */
class ResultStorage {
    class Handler(val key: String, val onResult: (ResultDto<*>) -> Unit)

    private val results = HashMap<String, ResultDto<*>>()
    private val handlers = HashMap<String, Handler>()

    @Synchronized
    fun putResult(key: String, result: ResultDto<*>) {
        /**
         * invoke returns Unit, never null, so the elvis stores the result only when no handler is
         * registered for the key.
         */
        handlers[key]?.onResult?.invoke(result) ?: results.put(key, result)
    }

    @Synchronized
    fun subscribe(handler: Handler) {
        // A second handler for the same key replaces the first.
        handlers[handler.key] = handler
        // A waiting result goes to the new handler once and is removed.
        results.remove(handler.key)?.let(handler.onResult)
    }

    @Synchronized
    fun unsubscribe(key: String) {
        // After this, results for the key are stored again until the next subscribe.
        handlers.remove(key)
    }
}
