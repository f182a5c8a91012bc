/*
 * Forwards Google Pay requests from the payment form to the client it is given. The form asks
 * whether Google Pay is ready before it shows the button, then starts the sheet with the order's
 * properties.
 */
package com.elsanor.mobifitnessdemo.android.integration

// Runs the platform's payment sheets; the client is Google Pay's (a stand-in in stubs/).
class PaymentManager(private val googlePayClient: GooglePayClient) {

    /**
     * The order's data for a payment sheet, with one subclass per sheet; the amount is in cents.
     */
    sealed class PaymentProperties {
        data class GooglePay(
            val merchantId: String,
            val countryPhone: String,
            val paymentAmountCents: Long,
            val currencyCode: String,
            val gateway: String,
            val gatewayMerchantId: String
        ) : PaymentProperties()
    }

    fun isGooglePayReady() = googlePayClient.isReadyToPay()

    /**
     * onResult gets a token or null; the payment form pays with a token and reports null as a
     * cancel.
     */
    fun startGooglePay(properties: PaymentProperties.GooglePay, onResult: (String?) -> Unit) =
        googlePayClient.loadPaymentData(properties, onResult)
}
