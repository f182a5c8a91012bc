// Stand-in for Google Pay's client: ready, and its payment sheet answers closed (null) unless a test's
// own call sets the token it answers with.
package com.elsanor.mobifitnessdemo.android.integration

class GooglePayClient {
    var lastRequest: PaymentManager.PaymentProperties.GooglePay? = null
    var nextToken: String? = null

    fun isReadyToPay() = true

    fun loadPaymentData(request: PaymentManager.PaymentProperties.GooglePay, onResult: (String?) -> Unit) {
        lastRequest = request
        onResult(nextToken.also { nextToken = null })
    }
}
