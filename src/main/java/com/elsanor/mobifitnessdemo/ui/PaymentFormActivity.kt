/*
 * Shows the payment form and carries out the payment flows the presenter starts through
 * PaymentFormView. It reports each flow's outcome back: a token from Google Pay, the return URL in
 * the web view for the payment gate, or a new Intent from the SberPay app. The variant and deposit
 * pickers are dialogs here; they select the variant in the shared PaymentLogic and report through
 * ResultStorage.
 */
package com.elsanor.mobifitnessdemo.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.elsanor.mobifitnessdemo.App
import com.elsanor.mobifitnessdemo.R
import com.elsanor.mobifitnessdemo.android.integration.PaymentManager
import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel.PaymentMethods
import com.elsanor.mobifitnessdemo.domain.model.logic.PaymentLogic
import com.elsanor.mobifitnessdemo.domain.model.utils.MoneyFormat
import com.elsanor.mobifitnessdemo.mvp.model.dto.PaymentTypeSelectingArgs
import com.elsanor.mobifitnessdemo.mvp.model.dto.ResultDto
import com.elsanor.mobifitnessdemo.mvp.presenter.PaymentFormPresenter
import com.elsanor.mobifitnessdemo.mvp.presenter.impl.PaymentFormPresenterImpl
import com.elsanor.mobifitnessdemo.mvp.view.PaymentFormView
import com.elsanor.mobifitnessdemo.mvp.viewmodel.PaymentFormViewModel
import java.math.BigDecimal
import java.math.RoundingMode

// Opened with the key of its PaymentFormArgsDto in ArgsStorage as EXTRA_KEY.
class PaymentFormActivity : Activity(), PaymentFormView {
    private lateinit var presenter: PaymentFormPresenter
    private val app get() = application as App
    /**
     * Lazy, so the lookup happens after setContentView.
     */
    private val web by lazy { findViewById<WebView>(R.id.web) }
    /**
     * The latest currency from the presenter; amounts drawn before it arrives show no code.
     */
    private var moneyFormat: MoneyFormat? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_form)
        presenter = PaymentFormPresenterImpl(app.accountLogic, app.paymentLogic, app.argsStorage, app.resultStorage, app.pinnableInfoSender)
        // Amounts are sent only when the keyboard's Done is pressed.
        onAmountEntered(R.id.bonus) { presenter.setBonusAmount(it) }
        onAmountEntered(R.id.account) { presenter.setAccountAmount(it) }
        onClick(R.id.deposit) { presenter.selectDeposit() }
        onClick(R.id.debt) { presenter.toggleDebtActivated() }
        onClick(R.id.payGate) { presenter.payment(PaymentMethods.paymentGate) }
        onClick(R.id.paySber) { presenter.payment(PaymentMethods.sberPay) }
        onClick(R.id.payGoogle) { presenter.startGooglePayment() }
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Every other URL loads in the web view as usual.
                if (!url.startsWith(PaymentLogic.RETURN_URL)) return false
                web.visibility = View.GONE
                // The return URL ends the gate flow: the page is hidden and the payment reported
                // as completed.
                presenter.onPaymentCompleted(PaymentMethods.paymentGate)
                return true
            }
        }
        // A missing extra is passed on as an empty key.
        presenter.setData(intent.getStringExtra(EXTRA_KEY).orEmpty())
    }

    override fun onStart() {
        super.onStart()
        presenter.attachView(this)
    }

    override fun onStop() {
        presenter.detachView()
        super.onStop()
    }

    // The SberPay app returns here through RETURN_URL, with status=cancel when the customer cancelled.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new Intent without data is ignored.
        val data = intent.data ?: return
        if (data.getQueryParameter("status") == "cancel") presenter.onPaymentCanceled(PaymentMethods.sberPay)
        else presenter.onPaymentCompleted(PaymentMethods.sberPay)
    }

    override fun onBackPressed() {
        // Back leaves the screen only when no payment page is shown; otherwise it closes the page
        // and reports the gate payment cancelled.
        if (web.visibility != View.VISIBLE) return super.onBackPressed()
        web.visibility = View.GONE
        presenter.onPaymentCanceled(PaymentMethods.paymentGate)
    }

    override fun navigateToSelectingPaymentVariant(key: String) = showPicker(key, onlyDeposits = false)

    override fun navigateToSelectingPaymentDeposit(key: String) = showPicker(key, onlyDeposits = true)

    // The chosen variant is selected in PaymentLogic and reported under the args' resultKey.
    private fun showPicker(key: String, onlyDeposits: Boolean) {
        // Both reads block the main thread. getArgs answers at once, but first() on the model
        // waits for a value, so the model must be loaded before a picker opens.
        val args = app.argsStorage.getArgs(key, PaymentTypeSelectingArgs("", "")).toBlocking().first()
        val model = app.paymentLogic.observeModel().toBlocking().first()
        // For a deposit, only variants with an account payment are offered.
        val variants = model.paymentsTypes.filterValues { variant -> !onlyDeposits || variant.payments.any { it.type == "account" } }
        // A variant with an account payment is labelled by its deposit's name, any other by its
        // id. For example, {"v1": card only, "v2": account on "d1"} with deposits {"d1": "Main"}
        // gives ["v1", "Main"].
        val labels = variants.map { (id, variant) ->
            variant.payments.find { it.type == "account" }?.let { model.deposits[it.depositId]?.name } ?: id
        }
        // Picking an item reports success with the variant id; a cancel, by back or by a touch
        // outside, reports ResultDto.cancel().
        AlertDialog.Builder(this)
            .setItems(labels.toTypedArray()) { _, which ->
                val variantId = variants.keys.elementAt(which)
                app.paymentLogic.selectVariant(variantId)
                app.resultStorage.putResult(args.resultKey, ResultDto.success(variantId))
            }
            .setOnCancelListener { app.resultStorage.putResult(args.resultKey, ResultDto.cancel()) }
            .show()
    }

    /**
     * A null token means no payment was made and is reported as a cancel.
     */
    override fun startGooglePayFlow(properties: PaymentManager.PaymentProperties.GooglePay) =
        app.paymentManager.startGooglePay(properties) { token ->
            if (token != null) presenter.payment(PaymentMethods.googlePay, token)
            else presenter.onPaymentCanceled(PaymentMethods.googlePay)
        }

    /**
     * Opens the SberPay app by its deep link; it comes back through onNewIntent.
     */
    override fun startSberPayFlow(deepLink: String, paymentUrl: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)))

    override fun startWebPayFlow(url: String, data: String?) {
        web.visibility = View.VISIBLE
        // Sends data as the POST body, an empty one when null; the page stays shown until the
        // return URL or back.
        web.postUrl(url, data.orEmpty().toByteArray())
    }

    override fun finishWithResult(isSuccess: Boolean) {
        // The opener gets RESULT_OK only on success.
        setResult(if (isSuccess) RESULT_OK else RESULT_CANCELED)
        finish()
    }

    override fun onMoneyFormatChanged(moneyFormat: MoneyFormat?) {
        this.moneyFormat = moneyFormat
    }

    override fun onDataChanged(viewModel: PaymentFormViewModel) = with(viewModel) {
        val (bonus, account, card, debt) = fields
        show(R.id.loading, isLoading)
        show(R.id.form, status == "form")
        // Bonus and account amounts show two decimals and no currency; the card amount and the
        // totals show the currency code.
        show(R.id.bonus, bonus.isVisible, bonus.isEnabled, plain(bonus.amount))
        show(R.id.account, account.isVisible, account.isEnabled, plain(account.amount))
        show(R.id.deposit, account.isVisible, account.isDepositSelecting, getString(R.string.deposit, account.selectedDepositName))
        show(R.id.card, card.isVisible, text = getString(R.string.card, money(card.amount)))
        show(R.id.debt, debt.isVisible, debt.isEnabled)
        findViewById<CheckBox>(R.id.debt).isChecked = debt.isOn
        // Payment buttons appear only for methods the card offers; the Google Pay button also
        // needs isGooglePayAvailable.
        show(R.id.paySber, findSelectedMethod(PaymentMethods.sberPay) != null)
        show(R.id.payGoogle, isGooglePayAvailable && findSelectedMethod(PaymentMethods.googlePay) != null)
        show(R.id.message, status == "empty")
        show(R.id.amount, true, text = money(amount))
        // fullAmount stays blank unless it is above zero.
        show(R.id.fullAmount, true, text = if (fullAmount.toFloat() > 0) money(fullAmount) else "")
        // Google Pay is asked whether it is ready once the card offers it.
        if (!isGooglePayAvailable && findSelectedMethod(PaymentMethods.googlePay) != null && app.paymentManager.isGooglePayReady()) {
            // Sent on every redraw while the model still says unavailable, the card offers Google
            // Pay and the client is ready.
            presenter.onGooglePayReady(true)
        }
        // Any status starting with finish_with_ closes the screen; only finish_with_success counts
        // as success.
        if (status.startsWith("finish_with_")) finishWithResult(status == "finish_with_success")
    }

    /**
     * Text is set only when given, and then the view must be a TextView, as EditText and CheckBox
     * are.
     */
    private fun show(id: Int, visible: Boolean, enabled: Boolean = true, text: String? = null) = findViewById<View>(id).run {
        visibility = if (visible) View.VISIBLE else View.GONE
        isEnabled = enabled
        if (text != null) (this as TextView).text = text
    }

    /**
     * With no money format yet, the amount is followed by a space and nothing else.
     */
    private fun money(amount: Number) = "${plain(amount)} ${moneyFormat?.currencyCode.orEmpty()}"

    /**
     * Two decimals, rounded half up, from the string form: 12.345 gives "12.35" and 5 gives
     * "5.00".
     */
    private fun plain(amount: Number) = BigDecimal(amount.toString()).setScale(2, RoundingMode.HALF_UP).toPlainString()

    private fun onClick(id: Int, action: () -> Unit) = findViewById<View>(id).setOnClickListener { action() }

    private fun onAmountEntered(id: Int, enter: (Number) -> Unit) = findViewById<EditText>(id).run {
        // Returns true only for Done, so other editor actions keep their default handling; empty
        // or unparsable text is sent as zero.
        setOnEditorActionListener { _, action, _ ->
            (action == EditorInfo.IME_ACTION_DONE).also { if (it) enter(text.toString().toBigDecimalOrNull() ?: BigDecimal.ZERO) }
        }
    }

    companion object {
        const val EXTRA_KEY = "key"
    }
}
