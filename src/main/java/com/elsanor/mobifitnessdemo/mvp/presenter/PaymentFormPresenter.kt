package com.elsanor.mobifitnessdemo.mvp.presenter

import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel
import com.elsanor.mobifitnessdemo.mvp.Presenter
import com.elsanor.mobifitnessdemo.mvp.view.PaymentFormView

interface PaymentFormPresenter : Presenter<PaymentFormView> {
    fun setData(order: String = "")
    fun setAccountAmount(amount: Number)
    fun setBonusAmount(amount: Number)
    fun toggleDebtActivated()
    fun selectDeposit()
    /**
     * The method takes a PaymentModel.PaymentMethods constant; value1 and value2 may be left out
     * and then stay null.
     */
    fun payment(@PaymentModel.PaymentMethods method: String, value1: String? = null, value2: String? = null)
    fun onGooglePayReady(ready: Boolean)
    fun startGooglePayment()
}
