/*
 * Contract between a screen and its presenter: the screens attach in onStart and detach in onStop,
 * and payment outcomes come back through the two callbacks.
 */
package com.elsanor.mobifitnessdemo.mvp;

// Java, so that Kotlin callers may read the view both as getView() and as view.
public interface Presenter<V> {
    V getView();

    void attachView(V view);

    void detachView();

    void onPaymentCompleted(String paymentMethod);

    void onPaymentCanceled(String paymentMethod);
}
