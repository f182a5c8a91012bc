// Stand-in for Google Pay's client: ready, and its payment sheet answers closed unless a test's own
// call gives it a token.
package com.elsanor.mobifitnessdemo.android.integration

class GooglePayClient {
    var lastRequest: PaymentManager.PaymentProperties.GooglePay? = null
    private var nextToken: String? = null

    fun answerNextSheetWith(token: String) {
        nextToken = token
    }

    fun isReadyToPay() = true

    fun loadPaymentData(request: PaymentManager.PaymentProperties.GooglePay, onResult: (String?) -> Unit) {
        lastRequest = request
        onResult(nextToken.also { nextToken = null })
    }
}
