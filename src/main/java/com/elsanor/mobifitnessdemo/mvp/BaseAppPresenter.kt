/*
 * Base for presenters that hold their view only between attach and detach. Actions that need the
 * view are queued while none is attached and replayed in order on the next attach.
 */
package com.elsanor.mobifitnessdemo.mvp

import android.util.Log
import com.elsanor.mobifitnessdemo.domain.model.logic.AccountLogic
import rx.Observer

abstract class BaseAppPresenter<V>(protected val accountLogic: AccountLogic) : Presenter<V> {

    private var attachedView: V? = null
    /**
     * Actions queued by runViewAction while no view is attached; emptied on each attach.
     */
    private val pendingViewActions = mutableListOf<() -> Unit>()

    override fun getView(): V? = attachedView

    override fun attachView(view: V) {
        attachedView = view
        // onViewAttached runs before the queued actions.
        onViewAttached()
        // Copied and cleared before any action runs, so an action that calls runViewAction cannot
        // change the list during iteration.
        val actions = pendingViewActions.toList()
        pendingViewActions.clear()
        actions.forEach { it() }
    }

    override fun detachView() {
        // The hook runs while the view is still set, so subclasses can still reach it.
        onViewDetached()
        attachedView = null
    }

    protected open fun onViewAttached() {}

    protected open fun onViewDetached() {}

    // Runs at once while a view is attached, else on the next attach, so that no navigation is lost.
    protected fun runViewAction(action: () -> Unit) {
        if (attachedView != null) action() else pendingViewActions += action
    }

    override fun onPaymentCompleted(paymentMethod: String) {}

    override fun onPaymentCanceled(paymentMethod: String) {}

    /**
     * Ignores values and completion and only logs errors; subclasses override what they need.
     */
    open inner class PresenterRxObserver<T> : Observer<T> {
        override fun onNext(t: T) {}

        override fun onError(e: Throwable) {
            Log.e("Presenter", "Unhandled error", e)
        }

        override fun onCompleted() {}
    }
}
