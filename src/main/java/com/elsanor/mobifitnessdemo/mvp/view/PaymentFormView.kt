/*
 * What the payment form's presenter asks of its screen: open the pickers, start one of the three
 * payment flows, finish, and redraw.
 */
package com.elsanor.mobifitnessdemo.mvp.view

import com.elsanor.mobifitnessdemo.android.integration.PaymentManager
import com.elsanor.mobifitnessdemo.domain.model.utils.MoneyFormat
import com.elsanor.mobifitnessdemo.mvp.viewmodel.PaymentFormViewModel

interface PaymentFormView {
    /**
     * key is an ArgsStorage key for PaymentTypeSelectingArgs.
     */
    fun navigateToSelectingPaymentVariant(key: String)
    fun navigateToSelectingPaymentDeposit(key: String)
    fun startGooglePayFlow(properties: PaymentManager.PaymentProperties.GooglePay)
    fun startSberPayFlow(deepLink: String, paymentUrl: String)
    /**
     * Posts data to url in a page shown over the form.
     */
    fun startWebPayFlow(url: String, data: String?)
    fun finishWithResult(isSuccess: Boolean)
    fun onMoneyFormatChanged(moneyFormat: MoneyFormat?)
    fun onDataChanged(viewModel: PaymentFormViewModel)
}
