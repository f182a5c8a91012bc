/*
 * Immutable state of the payment form: loading flag, status, amounts, the four fields and Google
 * Pay availability, from which the screen redraws every view. Status "form" shows the form,
 * "empty" shows the message, and a status starting with "finish_with_" closes the screen.
 */
package com.elsanor.mobifitnessdemo.mvp.viewmodel

import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel
import java.math.BigDecimal

data class PaymentFormViewModel(
    val isLoading: Boolean = false,
    val status: String = "",
    val flow: String = "",
    val clubId: String = "",
    val amount: Number = 0,
    val fullAmount: Number = 0,
    val fields: Fields = Fields(),
    val isGooglePayAvailable: Boolean = false
) {
    /**
     * The screen destructures these in this order.
     */
    data class Fields(
        val bonus: FieldBonus = FieldBonus(),
        val account: FieldAccount = FieldAccount(),
        val card: FieldCard = FieldCard(),
        val debt: FieldDebt = FieldDebt()
    )

    data class FieldBonus(
        val amount: Number = 0,
        val balance: Number = 0,
        val max: Number = 0,
        val isBalanceGetter: Boolean = false,
        val isVisible: Boolean = false,
        val isEnabled: Boolean = false
    )

    data class FieldAccount(
        val selectedDepositId: String = "",
        val selectedDepositName: String = "",
        val amount: Number = 0,
        val balance: Number = 0,
        val isBalanceGetter: Boolean = false,
        val isVisible: Boolean = false,
        val isEnabled: Boolean = false,
        val isDepositSelecting: Boolean = false
    )

    data class FieldCard(
        val amount: Number = 0,
        val availables: List<PaymentModel.Method> = listOf(),
        val isVisible: Boolean = false,
        val isBalanceGetter: Boolean = false
    )

    data class FieldDebt(
        val isOn: Boolean = false,
        val isActivated: Boolean = false,
        val isVisible: Boolean = false,
        val isEnabled: Boolean = false
    )

    /**
     * Returns the first card method of that type, or null; the screen shows the SberPay and Google
     * Pay buttons only when one exists.
     */
    fun findSelectedMethod(type: String): PaymentModel.Method? = fields.card.availables.find { it.type == type }

    /**
     * Goes through the number's string form, so a Double 12.5 gives exactly 1250; toLong drops
     * digits past the cent, so 12.345 gives 1234.
     */
    val cardPaymentAmountCents: Long
        get() = BigDecimal(fields.card.amount.toString()).movePointRight(2).toLong()

    companion object {
        val EMPTY = PaymentFormViewModel()
    }
}
