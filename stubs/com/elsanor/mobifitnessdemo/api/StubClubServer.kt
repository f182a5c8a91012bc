// Stand-in for the club's server and the bank behind its card payments, kept in memory: the signed-in
// customer (bonus, deposits, debt, booked workouts, notification type), the club's priced services
// and the payment transactions. The bank answers a card part unpaid unless a test sets bankAnswer.
package com.elsanor.mobifitnessdemo.api

import com.elsanor.mobifitnessdemo.api.models.NotificationType
import com.elsanor.mobifitnessdemo.api.models.Workout
import com.elsanor.mobifitnessdemo.domain.model.dto.AccountSettings
import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel
import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel.Method
import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel.PaymentMethods
import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel.Payment
import com.elsanor.mobifitnessdemo.domain.model.utils.MoneyFormat
import java.math.BigDecimal
import java.util.UUID
import org.joda.time.DateTime

class StubClubServer : ClubApi {
    class Deposit(val name: String, var balance: BigDecimal)

    private class Transaction(val payments: List<Payment>, var status: String)

    @Volatile
    private var notificationType = NotificationType.PUSH
    var bonus = BigDecimal(300)
    val deposits = linkedMapOf("1" to Deposit("Main", BigDecimal(2000)))
    var debt: BigDecimal = BigDecimal.ZERO
    var debtAllowed = true
    // Each service's price, and its full price before the club's discount.
    val services = mapOf("gym" to (900 to 1000), "pool" to (500 to 500))
    val cardMethods = mutableListOf(
        Method.Plain(PaymentMethods.paymentGate),
        Method.Plain(PaymentMethods.sberPay),
        Method.GooglePay("example", "exampleGatewayMerchantId", "Demo club")
    )
    val workouts = listOf(
        Workout("Yoga", DateTime.now().plusDays(1).withTime(18, 0, 0, 0).millis),
        Workout("Swimming", DateTime.now().plusDays(3).withTime(8, 0, 0, 0).millis)
    )
    val bankPageUrl = "http://localhost:8080/bank/pay"
    var bankAnswer = "bank_cancel"
    private val transactions = HashMap<String, Transaction>()

    override fun getAccountSettings() = AccountSettings(notificationType)

    override fun setNotificationType(type: NotificationType) {
        notificationType = type
    }

    override fun getBookedWorkouts() = workouts

    @Synchronized
    override fun getPaymentModel(args: PaymentModel.Args): PaymentModel {
        val prices = args.objectIds.map { services.getValue(it) }
        val price = BigDecimal(if (args.amount.toFloat() > 0) args.amount.toString() else "${prices.sumOf { it.first }}")
        // Bonus pays at most half the price.
        val bonusPayment = Payment("bonus", bonus, price.divide(BigDecimal(2))).takeIf { bonus.signum() > 0 }
        val card = Payment("card", methods = cardMethods.toList()).takeIf { cardMethods.isNotEmpty() }
        val debtPayment = Payment("debt", price).takeIf { debtAllowed }
        val variants = mapOf("card" to listOfNotNull(bonusPayment, card, debtPayment)) + deposits.map { (id, deposit) ->
            "deposit $id" to listOfNotNull(bonusPayment, Payment("account", deposit.balance, depositId = id), card, debtPayment)
        }
        return PaymentModel(
            args = args,
            paymentsTypes = variants.filterValues { it.isNotEmpty() }.mapValues { PaymentModel.Variant(it.value) },
            deposits = deposits.mapValues { PaymentModel.Deposit(it.value.name) },
            price = price,
            fullPrice = prices.sumOf { it.second },
            moneyFormat = MoneyFormat("RUB")
        )
    }

    @Synchronized
    override fun pay(model: PaymentModel, returnUrl: String): PaymentModel {
        val payments = model.selectedVariant.payments
        val price = BigDecimal(model.price.toString())
        check(sum(payments).compareTo(price) == 0) { "The payments do not make the price" }
        val id = UUID.randomUUID().toString()
        val card = sum(payments, "card")
        val transaction = Transaction(payments, if (card.signum() == 0) "is_paid" else "send_to_bank")
        transactions[id] = transaction
        val answer = model.copy(transactionId = id, transactionStatus = transaction.status)
        return when {
            card.signum() == 0 -> answer.also { charge(transaction) }
            model.method == PaymentMethods.googlePay -> answer
            model.method == PaymentMethods.sberPay -> answer.copy(sberParameters = PaymentModel.SberParameters(
                "sberpay://invoicing/v2?bankInvoiceId=$id&backUrl=$returnUrl"
            ))
            else -> answer.copy(paymentUrl = bankPageUrl, redirectUrl = returnUrl, secureParameters = PaymentModel.SecureParameters(
                mapOf("order" to id, "amount" to card.toPlainString(), "returnUrl" to returnUrl)
            ))
        }
    }

    @Synchronized
    override fun getPaymentStatus(transactionId: String): String {
        val transaction = transactions.getValue(transactionId)
        if (transaction.status == "send_to_bank") {
            transaction.status = bankAnswer
            if (bankAnswer == "is_paid") charge(transaction)
        }
        return transaction.status
    }

    private fun charge(transaction: Transaction) = with(transaction.payments) {
        bonus -= sum(this, "bonus")
        filter { it.type == "account" }.forEach { deposits.getValue(it.depositId).balance -= sum(listOf(it)) }
        debt += sum(this, "debt")
    }

    private fun sum(payments: List<Payment>, type: String? = null) =
        payments.filter { type == null || it.type == type }.sumOf { BigDecimal(it.amount.toString()) }
}
