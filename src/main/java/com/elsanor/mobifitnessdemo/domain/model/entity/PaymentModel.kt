/*
 * Describes one payment as the server sends it: the request's Args, the payment variants by id
 * with the selected one, the deposits by id, and the prices. Once a payment starts, it also
 * carries the transaction and whatever the chosen method needs. PaymentLogicImpl keeps the latest
 * instance, and every change makes a new copy.
 */
package com.elsanor.mobifitnessdemo.domain.model.entity

import com.elsanor.mobifitnessdemo.domain.model.utils.MoneyFormat
import java.net.URLEncoder

data class PaymentModel(
    val args: Args = Args(),
    val paymentsTypes: Map<String, Variant> = mapOf(),
    val selectedVariant: Variant = Variant(),
    val deposits: Map<String, Deposit> = mapOf(),
    val price: Number = 0,
    val fullPrice: Number = 0,
    val moneyFormat: MoneyFormat? = null,
    val transactionId: String = "",
    val transactionStatus: String = "",
    val paymentUrl: String = "",
    val deepLink: String = "",
    val redirectUrl: String = "",
    val extraOne: String? = null,
    val extraTwo: String? = null,
    @PaymentMethods val method: String? = null,
    val sberParameters: SberParameters? = null,
    val secureParameters: SecureParameters? = null
) {
    data class Args(
        val customerId: String = "",
        val clubId: String = "",
        val flow: String = "",
        val objectIds: List<String> = listOf(),
        // Zero means the price of the objects.
        val amount: Number = 0
    )

    /**
     * One way of splitting the price into payments; the default, with no payments, means nothing
     * is selected.
     */
    data class Variant(val payments: List<Payment> = listOf()) {
        fun isEmpty() = payments.isEmpty()
    }

    /**
     * A payment of type "account" draws on the deposit named by depositId, whose display name is
     * in deposits.
     */
    data class Payment(
        val type: String,
        val amount: Number = 0,
        val max: Number = 0,
        val depositId: String = "",
        val methods: List<Method> = listOf()
    )

    data class Deposit(val name: String)

    /**
     * type is what PaymentFormViewModel.findSelectedMethod matches: a Plain method's name, or the
     * googlePay constant.
     */
    sealed class Method(val type: String) {
        data class Plain(val name: String) : Method(name)

        data class GooglePay(
            val gateway: String,
            val gatewayMerchantId: String,
            val gatewayMerchantName: String
        ) : Method(PaymentMethods.googlePay)
    }

    data class SberParameters(val deepLink: String)

    data class SecureParameters(val fields: Map<String, String>) {
        /**
         * Joins the fields into a form body, URL-encoding values but not keys, in the map's order;
         * for example, {"a": "x y"} gives "a=x+y".
         */
        fun toStringParam() = fields.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
    }

    /**
     * The method names; the payment form's buttons send these same strings.
     */
    annotation class PaymentMethods {
        companion object {
            const val paymentGate = "paymentGate"
            const val sberPay = "sberPay"
            const val googlePay = "googlePay"
        }
    }

    companion object {
        /**
         * Every default, so no variant is selected and no transaction exists.
         */
        val EMPTY = PaymentModel()
    }
}
