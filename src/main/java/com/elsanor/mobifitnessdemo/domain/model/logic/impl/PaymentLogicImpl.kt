/*
 * Keeps the current payment model in a BehaviorSubject. setData loads it, selectVariant and
 * payment replace it, and observeModel gives it to the form and the variant picker, which get the
 * latest value at once. setData must emit before the other two: selectVariant does nothing without
 * a model, and payment reads the current one. getPaymentStatus polls the server until the payment
 * is paid, fails, or the checks run out.
 */
package com.elsanor.mobifitnessdemo.domain.model.logic.impl

import com.elsanor.mobifitnessdemo.api.ClubApi
import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel
import com.elsanor.mobifitnessdemo.domain.model.logic.PaymentLogic
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.subjects.BehaviorSubject

/**
 * statusChecks and statusCheckDelayMs set the polling in getPaymentStatus; App keeps the defaults.
 */
class PaymentLogicImpl(
    private val api: ClubApi,
    private val statusChecks: Int = 10,
    private val statusCheckDelayMs: Long = 3000
) : PaymentLogic {

    private val model = BehaviorSubject.create<PaymentModel>()

    override fun setData(args: PaymentModel.Args): Observable<PaymentModel> = Observable.fromCallable {
        val loaded = api.getPaymentModel(args)
        // With exactly one variant it is selected at once; with none or several, the server's
        // selection stays.
        loaded.paymentsTypes.values.singleOrNull()?.let { loaded.copy(selectedVariant = it) } ?: loaded
    }.doOnNext { model.onNext(it) }

    /**
     * getValue throws NoSuchElementException for an id that is not in paymentsTypes.
     */
    override fun selectVariant(variantId: String) = model.update { copy(selectedVariant = paymentsTypes.getValue(variantId)) }

    override fun observeModel(): Observable<PaymentModel> = model

    /**
     * Reads the current model's selected variant, so setData must have emitted first.
     */
    override fun payment(model: PaymentModel): Observable<PaymentModel> = Observable.fromCallable {
        // The whole selected variant stays, so the form keeps its fields; the answer adds the transaction.
        api.pay(model, PaymentLogic.RETURN_URL).copy(selectedVariant = this.model.value.selectedVariant)
    }.doOnNext { this.model.onNext(it) }

    /**
     * "is_paid" is emitted and completes; a cancel status fails at once. Each retry error is
     * zipped with its check number, so with the defaults an open status is asked at most 10 times,
     * with 3 s between (about 27 s in all). The tenth error meets check == statusChecks and is
     * thrown to the subscriber, and any other exception is thrown the first time.
     */
    override fun getPaymentStatus(transactionId: String): Observable<String> =
        Observable.fromCallable { api.getPaymentStatus(transactionId) }
            .map { status ->
                when (status) {
                    "is_paid" -> status
                    "club_system_cancel", "bank_cancel" -> throw PaymentLogic.PaymentFailException(status)
                    else -> throw PaymentLogic.PaymentCheckRetryException()
                }
            }
            // An open status is asked again after a pause, statusChecks times in all.
            .retryWhen { errors ->
                errors.zipWith(Observable.range(1, statusChecks)) { error, check ->
                    if (error !is PaymentLogic.PaymentCheckRetryException || check == statusChecks) throw error
                }.flatMap { Observable.timer(statusCheckDelayMs, TimeUnit.MILLISECONDS) }
            }
}
