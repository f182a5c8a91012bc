/*
 * Rx helpers for the logic and presenters: thread switching, and replacing a BehaviorSubject's
 * value with an updated copy.
 */
package com.elsanor.mobifitnessdemo.domain.model.logic.impl

import android.os.Handler
import android.os.Looper
import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject

/**
 * Runs each task by posting it to the main looper, so results arrive on the UI thread.
 */
private val mainThread = Schedulers.from { Handler(Looper.getMainLooper()).post(it) }

// Work on the io threads, results on the main thread.
fun <T> Observable<T>.handleThreads(): Observable<T> = subscribeOn(Schedulers.io()).observeOn(mainThread)

// Emits the block's copy of the current value; does nothing while there is none.
fun <T> BehaviorSubject<T>.update(block: T.(T) -> T) {
    if (hasValue()) onNext(value.block(value))
}
