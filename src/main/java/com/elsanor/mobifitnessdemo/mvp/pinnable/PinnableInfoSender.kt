/*
 * Holds the latest PinnableInfo; volatile, so a put on any thread is seen by all.
 */
package com.elsanor.mobifitnessdemo.mvp.pinnable

class PinnableInfoSender {
    @Volatile
    var info: PinnableInfo? = null

    fun put(info: PinnableInfo) {
        this.info = info
    }
}
