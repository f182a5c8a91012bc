package com.elsanor.mobifitnessdemo.mvp.presenter

import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel
import com.elsanor.mobifitnessdemo.mvp.Presenter
import com.elsanor.mobifitnessdemo.mvp.view.PaymentFormView

interface PaymentFormPresenter : Presenter<PaymentFormView> {
    fun setData(paramId: String = "")
    fun setAccountAmount(amount: Number)
    fun setBonusAmount(amount: Number)
    fun toggleDebtActivated()
    fun selectDeposit()
    /**
     * The method takes a PaymentModel.PaymentMethods constant; extraOne and extraTwo may be left out
     * and then stay null.
     */
    fun payment(@PaymentModel.PaymentMethods method: String, extraOne: String? = null, extraTwo: String? = null)
    fun onGooglePayReady(isAvailable: Boolean)
    fun startGooglePayment()
}
