/*
 * Runs a payment form screen. It loads the screen's arguments by key, asks PaymentLogic for a
 * payment model, splits the price across bonus, account, card and debt fields, and pushes each
 * view model through a BehaviorSubject that the attached view renders. The main path is setData,
 * then prepareParams, then loadData, then updateViewModel. User edits go back through
 * getViewModelWithUpdatedFields. payment() sends a trimmed model and then routes to a SberPay deep
 * link, Google Pay, a web form or a status check. paymentModel, args and moneyFormatCache are
 * shared mutable state, and the outcome of each flow is written to ResultStorage under
 * args.resultKey.
 */
package com.elsanor.mobifitnessdemo.mvp.presenter.impl

import com.elsanor.mobifitnessdemo.android.integration.PaymentManager
import com.elsanor.mobifitnessdemo.domain.model.datasource.ArgsStorage
import com.elsanor.mobifitnessdemo.domain.model.datasource.ResultStorage
import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel
import com.elsanor.mobifitnessdemo.domain.model.logic.AccountLogic
import com.elsanor.mobifitnessdemo.domain.model.logic.PaymentLogic
import com.elsanor.mobifitnessdemo.domain.model.logic.impl.handleThreads
import com.elsanor.mobifitnessdemo.domain.model.logic.impl.update
import com.elsanor.mobifitnessdemo.domain.model.utils.MoneyFormat
import com.elsanor.mobifitnessdemo.mvp.BaseAppPresenter
import com.elsanor.mobifitnessdemo.mvp.model.dto.PaymentFormArgsDto
import com.elsanor.mobifitnessdemo.mvp.model.dto.PaymentTypeSelectingArgs
import com.elsanor.mobifitnessdemo.mvp.model.dto.ResultDto
import com.elsanor.mobifitnessdemo.mvp.pinnable.PinnableInfo
import com.elsanor.mobifitnessdemo.mvp.pinnable.PinnableInfoSender
import com.elsanor.mobifitnessdemo.mvp.presenter.PaymentFormPresenter
import com.elsanor.mobifitnessdemo.mvp.view.PaymentFormView
import com.elsanor.mobifitnessdemo.mvp.viewmodel.PaymentFormViewModel
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Subscription
import rx.subjects.BehaviorSubject

/**
 * accountLogic is only passed on to BaseAppPresenter. The other dependencies are kept as fields.
 */
class PaymentFormPresenterImpl(
    accountLogic: AccountLogic,
    private val paymentLogic: PaymentLogic,
    private val argsStorage: ArgsStorage,
    private val resultStorage: ResultStorage,
    private val pinnableInfoSender: PinnableInfoSender,
) : BaseAppPresenter<PaymentFormView>(accountLogic), PaymentFormPresenter {

    companion object {
        /**
         * When checkPaymentStatus finds one of these transaction statuses, it finishes at once
         * instead of asking the server. Among them only "is_paid" counts as success.
         */
        private val TERMINAL_PAYMENT_STATUSES = listOf("club_system_cancel", "bank_cancel", "is_paid")
    }

    /**
     * This subscription exists only while a view is attached. It is created in onViewAttached and
     * released in onViewDetached.
     */
    private var viewModelSubscription: Subscription? = null

    /**
     * Holds the money format of the last model passed to updateViewModel. It is sent to the view
     * before every view model, and its currencyCode is used for Google Pay, which falls back to
     * "RUB" while this is still null.
     */
    private var moneyFormatCache: MoneyFormat? = null

    /**
     * Compared in setData, so a repeated call with the same id does not reload anything.
     */
    private var paramId: String = ""
    private var args: PaymentFormArgsDto = PaymentFormArgsDto()
    /**
     * Holds the last model received from PaymentLogic. Status polling and cancellation rewrite it,
     * and getModelWithPayments builds the payment request from it.
     */
    private var paymentModel: PaymentModel = PaymentModel.EMPTY

    /**
     * Seeded with EMPTY, so value is never null and a newly subscribed view gets the latest state
     * at once.
     */
    private val viewModelSubject: BehaviorSubject<PaymentFormViewModel> = BehaviorSubject.create(PaymentFormViewModel.EMPTY)
    /**
     * The same key is sent as resultKey to the selection screen and registered as the
     * ResultStorage handler key, so that screen's answer arrives at
     * handlePaymentTypeSelectingResult.
     */
    private val paymentTypeSelectingResultKey = "payment-form-select-payment-type"

    override fun setData(paramId: String) {
        if (this.paramId == paramId) return

        // isLoading is set on subscribe and cleared on unsubscribe, and any error in the chain
        // marks the screen finish_with_failure. loadData runs only after the args have been
        // stored.
        prepareParams(paramId)
            .flatMap { loadData() }
            .doOnSubscribe { viewModelSubject.update { it.copy(isLoading = true) } }
            .doOnUnsubscribe { viewModelSubject.update { it.copy(isLoading = false) } }
            .doOnError { viewModelSubject.update { it.copy(status = "finish_with_failure") } }
            .handleThreads()
            .subscribe(PresenterRxObserver())
    }

    /**
     * paramId is stored as soon as this is called, before the args arrive, so the guard in setData
     * already sees it.
     */
    private fun prepareParams(paramId: String): Observable<Boolean> {
        this.paramId = paramId
        return argsStorage.getArgs(paramId, PaymentFormArgsDto())
            .doOnNext { args ->
                this.args = args
                putCustomerInfo()
                // A cancel result is stored up front, so a caller gets a cancel if the screen ends
                // with no outcome. putResultBack later puts a new result under the same key.
                prepareCancelResult()
            }
            .map { true }
    }

    private fun putCustomerInfo() {
        if (args.customerId.isNotBlank()) {
            pinnableInfoSender.put(
                PinnableInfo(
                    "pinnable_account_tiny_info",
                    args.customerId
                )
            )
        }
    }

    private fun prepareCancelResult() {
        if (args.resultKey.isNotBlank()) {
            resultStorage.putResult(args.resultKey, ResultDto.cancel())
        }
    }

    /**
     * The model and the view model are reset first, so fields from earlier data are not shown
     * while loading.
     */
    private fun loadData(): Observable<Boolean> {
        paymentModel = PaymentModel.EMPTY
        viewModelSubject.onNext(PaymentFormViewModel.EMPTY)
        val args = PaymentModel.Args(
            customerId = this.args.customerId,
            clubId = this.args.clubId,
            flow = this.args.flow,
            objectIds = this.args.objectIds,
            amount = this.args.paymentAmount
        )
        // paymentModel is assigned in doOnNext before the branch. That is why selectDeposit and
        // selectVariant can read the customer id from it. It is also why updateViewModel is called
        // with resetForm = true, since old and new variants are then the same.
        return paymentLogic.setData(args)
            .doOnNext { paymentModel = it }
            .flatMap { model ->
                when {
                    // There are payment types but none is selected yet, so the user must choose
                    // first. The chain completes without a value and updateViewModel is skipped.
                    // The choice comes back through handlePaymentTypeSelectingResult.
                    model.paymentsTypes.isNotEmpty() && model.selectedVariant.isEmpty() -> {
                        val allHasAccount = model.paymentsTypes.values.all { variant ->
                            variant.payments.any { it.type == "account" }
                        }
                        // If every variant contains an "account" payment (for example two
                        // variants, both with account), the user chooses a deposit. If any variant
                        // lacks one, the user chooses a variant.
                        if (allHasAccount) {
                            selectDeposit()
                            Observable.empty()
                        } else {
                            selectVariant()
                            Observable.empty()
                        }
                    }
                    else -> Observable.just(model)
                }
            }
            .map { updateViewModel(it, resetForm = true) }
    }

    private fun selectVariant() {
        // putArgs stores the selection args and emits the key the next screen uses to read them.
        argsStorage.putArgs(createPaymentTypeSelectingArgs())
            .handleThreads()
            .doOnNext { key ->
                runViewAction {
                    getView()?.navigateToSelectingPaymentVariant(key)
                }
            }
            .subscribe(PresenterRxObserver())
    }

    /**
     * Public, so the view can also reopen deposit selection. Same steps as selectVariant apart
     * from the target screen.
     */
    override fun selectDeposit() {
        argsStorage.putArgs(createPaymentTypeSelectingArgs())
            .handleThreads()
            .doOnNext { key ->
                runViewAction {
                    getView()?.navigateToSelectingPaymentDeposit(key)
                }
            }
            .subscribe(PresenterRxObserver())
    }

    private fun createPaymentTypeSelectingArgs(): PaymentTypeSelectingArgs =
        PaymentTypeSelectingArgs(
            customerId = paymentModel.args.customerId,
            resultKey = paymentTypeSelectingResultKey
        )

    /**
     * Если resetForm == true, поля формы пересоздаются принудительно, даже если выбранный вариант оплаты не изменился.
     */
    private fun updateViewModel(paymentModel: PaymentModel, resetForm: Boolean = false): Boolean {
        // The old variant is read from this.paymentModel before it is replaced below. Fields are
        // kept only when a non-empty variant is unchanged and no reset is asked for, as after a
        // cancelled payment. The kept amounts are still re-capped by
        // getViewModelWithUpdatedFields.
        val oldVariant = this.paymentModel.selectedVariant
        val newVariant = paymentModel.selectedVariant
        val keepFields = !oldVariant.isEmpty() && oldVariant == newVariant && !resetForm
        val fields = if (keepFields) null else createFields(paymentModel)
        // A selected variant with no payments shows the empty state. It also stores a cancel
        // result through putResultBack.
        val screenStatus = if (paymentModel.selectedVariant.payments.isEmpty()) "empty" else "form"
        this.paymentModel = paymentModel
        this.moneyFormatCache = paymentModel.moneyFormat
        // fullAmount is 0 when it equals price, compared as floats. For example, price 800 and
        // fullPrice 1000 gives fullAmount 1000, while 1000 and 1000 gives 0.
        val viewModel = viewModelSubject.value.copy(
            flow = paymentModel.args.flow,
            clubId = paymentModel.args.clubId,
            amount = paymentModel.price,
            fullAmount = if (paymentModel.price.toFloat() == paymentModel.fullPrice.toFloat()) 0 else paymentModel.fullPrice,
            fields = fields ?: viewModelSubject.value.fields,
            status = screenStatus
        )
        val viewModelWithUpdatedFields = getViewModelWithUpdatedFields(viewModel)
        viewModelSubject.onNext(viewModelWithUpdatedFields)
        if (screenStatus == "empty") {
            putResultBack(isSuccess = false)
        }
        // The result is always true. It is only the value that loadData's map emits.
        return true
    }

    /**
     * A payment type missing from the selected variant yields its field's default-constructed
     * value.
     */
    private fun createFields(paymentModel: PaymentModel): PaymentFormViewModel.Fields =
        PaymentFormViewModel.Fields(
            bonus = createFieldBonus(paymentModel),
            account = createFieldAccount(paymentModel),
            card = createFieldCard(paymentModel),
            debt = createFieldDebt(paymentModel)
        )

    /**
     * The model's payment amount serves as both the current amount and the balance. The field is
     * disabled when bonus is the variant's only payment or the amount is zero.
     */
    private fun createFieldBonus(paymentModel: PaymentModel): PaymentFormViewModel.FieldBonus {
        val payment = getPayment(paymentModel, "bonus")
            ?: return PaymentFormViewModel.FieldBonus()
        val onlyBonus = paymentModel.selectedVariant.payments.size == 1
        return PaymentFormViewModel.FieldBonus(
            amount = payment.amount,
            balance = payment.amount,
            max = payment.max,
            isBalanceGetter = true,
            isVisible = true,
            isEnabled = !onlyBonus && payment.amount.toFloat() > 0
        )
    }

    private fun createFieldAccount(paymentModel: PaymentModel): PaymentFormViewModel.FieldAccount {
        val payment = getPayment(paymentModel, "account")
            ?: return PaymentFormViewModel.FieldAccount()
        val onlyAccount = paymentModel.selectedVariant.payments.size == 1
        // This counts variants across all payment types that contain an account payment. For
        // example, two of three variants having one makes isDepositSelecting true.
        val accountsCount = paymentModel.paymentsTypes
            .values
            .count { it.payments.any { it.type == "account" } }
        val oneOfSeveralAccount = accountsCount > 1
        // The deposit name is empty when depositId has no entry in the deposits map.
        val selectedDepositName = paymentModel.deposits[payment.depositId]?.name ?: ""
        return PaymentFormViewModel.FieldAccount(
            selectedDepositId = payment.depositId,
            selectedDepositName = selectedDepositName,
            amount = payment.amount,
            balance = payment.amount,
            isBalanceGetter = true,
            isVisible = true,
            isEnabled = !onlyAccount && payment.amount.toFloat() > 0,
            isDepositSelecting = oneOfSeveralAccount
        )
    }

    /**
     * The card amount starts at the full price and is replaced by the remainder in
     * getViewModelWithUpdatedFields.
     */
    private fun createFieldCard(paymentModel: PaymentModel): PaymentFormViewModel.FieldCard {
        val payment = getPayment(paymentModel, "card")
            ?: return PaymentFormViewModel.FieldCard()
        return PaymentFormViewModel.FieldCard(
            amount = paymentModel.price,
            availables = payment.methods,
            isVisible = true,
            isBalanceGetter = true
        )
    }

    private fun createFieldDebt(paymentModel: PaymentModel): PaymentFormViewModel.FieldDebt {
        val payment = getPayment(paymentModel, "debt")
            ?: return PaymentFormViewModel.FieldDebt()
        // When debt is the only payment it starts switched on and cannot be toggled. Otherwise it
        // starts off and the user can enable it.
        val onlyDebt = paymentModel.selectedVariant.payments.size == 1
        return PaymentFormViewModel.FieldDebt(
            isOn = onlyDebt,
            isActivated = true,
            isVisible = true,
            isEnabled = !onlyDebt
        )
    }

    /**
     * Returns the first payment of the given type, or null when the selected variant has none.
     */
    private fun getPayment(paymentModel: PaymentModel, type: String): PaymentModel.Payment? =
        paymentModel.selectedVariant.payments.find { it.type == type }

    /**
     * Splits the price as a waterfall: bonus first, then account from what is left, then the card
     * gets the rest. Floats pass through their string form into BigDecimal, so 0.1f becomes
     * exactly 0.1. Example: price 1000, bonus amount 300, balance 300, max 200 gives bonus 200 and
     * 800 left. Account amount 500 then takes 500, and the card gets 300.
     */
    private fun getViewModelWithUpdatedFields(viewModel: PaymentFormViewModel): PaymentFormViewModel {
        val allPrice = BigDecimal(viewModel.amount.toFloat().toString())

        val bonus = viewModel.fields.bonus
        val bonusBalance = calculateAmount(allPrice, bonus.amount, bonus.balance, bonus.max)
        val bonusBb = BigDecimal(bonusBalance.toString())
        val restSum1 = allPrice.subtract(bonusBb)

        val account = viewModel.fields.account
        // The account passes its balance as the cap, so it is limited by balance, its own amount
        // and the remaining sum.
        val accountBalance = calculateAmount(restSum1, account.amount, account.balance, account.balance)
        val accountBb = BigDecimal(accountBalance.toString())
        val restSum2 = restSum1.subtract(accountBb)
        return viewModel.copy(
            fields = viewModel.fields.copy(
                bonus = viewModel.fields.bonus.copy(
                    amount = bonusBb
                ),
                account = viewModel.fields.account.copy(
                    amount = accountBb
                ),
                card = viewModel.fields.card.copy(
                    amount = restSum2
                )
            )
        )
    }

    /**
     * Returns the smallest of the cap, balance, requested amount and remaining price. The cap is
     * max only when max is positive; otherwise balance stands in. Example: max 0, balance 300,
     * amount 500, price 800 gives 300.
     */
    private fun calculateAmount(allPrice: Number, amount: Number, balance: Number, max: Number): Float {
        return listOf(
            if (max.toFloat() > 0) max.toFloat() else balance.toFloat(),
            balance.toFloat(),
            amount.toFloat(),
            allPrice.toFloat()
        ).min()
    }

    override fun setBonusAmount(amount: Number) {
        val viewModel = viewModelSubject.value
        // The entered value is truncated to two decimals, so 12.349 becomes 12.34. It then becomes
        // the bonus amount, and the recompute clips it to the bonus limits and moves the remainder
        // to account and card.
        val amountValue = BigDecimal(amount.toFloat().toString())
            .setScale(2, RoundingMode.DOWN)
            .toFloat()
        val fieldBonus = viewModel.fields.bonus.copy(amount = amountValue)
        val viewModelWithUpdatedFields = getViewModelWithUpdatedFields(
            viewModel = viewModel.copy(fields = viewModel.fields.copy(bonus = fieldBonus))
        )
        viewModelSubject.onNext(viewModelWithUpdatedFields)
    }

    override fun setAccountAmount(amount: Number) {
        val viewModel = viewModelSubject.value
        // Same truncation and recompute as setBonusAmount, applied to the account amount. The
        // bonus split is recalculated first from its stored amount.
        val amountValue = BigDecimal(amount.toFloat().toString())
            .setScale(2, RoundingMode.DOWN)
            .toFloat()
        val fieldAccount = viewModel.fields.account.copy(amount = amountValue)
        val viewModelWithUpdatedFields = getViewModelWithUpdatedFields(
            viewModel = viewModel.copy(fields = viewModel.fields.copy(account = fieldAccount))
        )
        viewModelSubject.onNext(viewModelWithUpdatedFields)
    }

    override fun onGooglePayReady(isAvailable: Boolean) {
        // Records whether the device can use Google Pay.
        viewModelSubject.update { it.copy(isGooglePayAvailable = isAvailable) }
    }

    override fun startGooglePayment() {
        val viewModel = viewModelSubject.value
        // Does nothing unless the view model's selected method is a GooglePay method and the card
        // part is a positive number of cents.
        val googlePay = viewModel.findSelectedMethod("googlePay") as? PaymentModel.Method.GooglePay
            ?: return

        val amount = viewModel.cardPaymentAmountCents
        if (amount <= 0) return

        val properties = PaymentManager.PaymentProperties.GooglePay(
            merchantId = googlePay.gatewayMerchantName,
            countryPhone = Locale.getDefault().country,
            paymentAmountCents = amount,
            currencyCode = moneyFormatCache?.currencyCode ?: "RUB",
            gateway = googlePay.gateway,
            gatewayMerchantId = googlePay.gatewayMerchantId
        )

        getView()?.startGooglePayFlow(properties)
    }

    override fun toggleDebtActivated() {
        val viewModel = viewModelSubject.value
        val prevFields = viewModel.fields
        // Turning debt on hides the other three fields, and turning it off shows them again. Their
        // amounts stay; getModelWithPayments ignores them while debt is on.
        val isOn = !prevFields.debt.isOn

        viewModelSubject.onNext(
            viewModel.copy(
                fields = prevFields.copy(
                    bonus = prevFields.bonus.copy(isVisible = !isOn),
                    account = prevFields.account.copy(isVisible = !isOn),
                    card = prevFields.card.copy(isVisible = !isOn),
                    debt = prevFields.debt.copy(isOn = isOn)
                )
            )
        )
    }

    override fun payment(method: String, extraOne: String?, extraTwo: String?) {
        val model = getModelWithPayments(method, extraOne, extraTwo)

        // updateViewModel is called with the server response before the method branch. isLoading
        // is cleared here only on error. On success it stays set until the status check, a
        // completion callback or a cancel callback clears it.
        paymentLogic.payment(model)
            .doOnNext { updateViewModel(it) }
            .doOnSubscribe { viewModelSubject.update { it.copy(isLoading = true) } }
            .doOnError { viewModelSubject.update { it.copy(isLoading = false) } }
            .handleThreads()
            .doOnNext { paymentResponse ->
                when (method) {
                    "sberPay" -> {
                        // SberPay starts only when the response carries a non-blank deep link. The
                        // payment URL is passed along with it.
                        val deepLink = paymentResponse.sberParameters?.deepLink.orEmpty()
                        if (deepLink.isNotBlank()) {
                            runViewAction {
                                getView()?.startSberPayFlow(deepLink, paymentResponse.paymentUrl)
                            }
                        }
                    }

                    "googlePay" -> {
                        // Google Pay checks the status the response carried. A terminal status
                        // finishes at once; any other is polled from the server.
                        checkPaymentStatus()
                    }

                    "paymentGate" -> {
                        if (paymentResponse.paymentUrl.isBlank()) {
                            // без paymentUrl веб-форма не открывается, сразу запрашиваем статус оплаты
                            checkPaymentStatus()
                        } else {
                            runViewAction {
                                // The web form gets the payment URL and, when present, the secure
                                // parameters as a string.
                                getView()?.startWebPayFlow(
                                    url = paymentResponse.paymentUrl,
                                    data = paymentResponse.secureParameters?.toStringParam()
                                )
                            }
                        }
                    }
                }
            }
            .subscribe(PresenterRxObserver())
    }

    /**
     * Each payment of the selected variant gets the amount shown for its type, and payments left
     * at zero are dropped. Example: bonus 200, account 500, card 300 with debt off sends three
     * payments. With debt on and amount 1000, only debt 1000 is sent. Unknown types get 0 and are
     * dropped.
     */
    private fun getModelWithPayments(
        method: String,
        extraOne: String? = null,
        extraTwo: String? = null
    ): PaymentModel {
        val viewModel = viewModelSubject.value
        val prevFields = viewModel.fields
        val debtIsOn = prevFields.debt.isOn
        val amountByPayments: Map<String, Number> = mapOf(
            "bonus" to if (debtIsOn) 0 else prevFields.bonus.amount,
            "account" to if (debtIsOn) 0 else prevFields.account.amount,
            "card" to if (debtIsOn) 0 else prevFields.card.amount,
            "debt" to if (debtIsOn) viewModel.amount else 0
        )
        val payments = this.paymentModel.selectedVariant.payments.map { payment ->
            payment.copy(amount = amountByPayments[payment.type] ?: 0)
        }.filter { payment -> payment.amount.toFloat() > 0 }
        // Returns a copy; this.paymentModel itself is not changed here.
        return this.paymentModel.copy(
            selectedVariant = this.paymentModel.selectedVariant.copy(payments = payments),
            extraOne = extraOne,
            extraTwo = extraTwo,
            method = method
        )
    }

    override fun onPaymentCompleted(paymentMethod: String) {
        super.onPaymentCompleted(paymentMethod)
        // A SberPay completion is treated as success right away, with no status request.
        if (paymentMethod == "sberPay") {
            viewModelSubject.update { it.copy(isLoading = false, status = "finish_with_success") }
            putResultBack(isSuccess = true)
        } else {
            // This status is not terminal, so checkPaymentStatus asks the server for the outcome
            // instead of finishing at once.
            paymentModel = paymentModel.copy(transactionStatus = "send_to_club_system")
            checkPaymentStatus()
        }
    }

    private fun checkPaymentStatus() {
        if (TERMINAL_PAYMENT_STATUSES.contains(paymentModel.transactionStatus)) {
            handleFinalPaymentState()
        } else {
            updatePaymentStatusAndHandle()
        }
    }

    private fun handleFinalPaymentState() {
        // flow and objectIds are cleared in the stored args once the payment has a final state.
        paymentModel = paymentModel.copy(
            args = paymentModel.args.copy(flow = "", objectIds = listOf())
        )
        val status = if (paymentModel.transactionStatus == "is_paid") {
            "finish_with_success"
        } else {
            "finish_with_failure"
        }
        viewModelSubject.update { it.copy(isLoading = false, status = status) }
        putResultBack(status == "finish_with_success")
    }

    /**
     * Does nothing when no resultKey was given. Success wins over an error, and with neither a
     * cancel result is stored.
     */
    private fun putResultBack(isSuccess: Boolean, error: Throwable? = null) {
        if (args.resultKey.isBlank()) return
        val resultDto = when {
            isSuccess -> ResultDto.success("success")
            error != null -> ResultDto.error(error)
            else -> ResultDto.cancel()
        }
        resultStorage.putResult(args.resultKey, resultDto)
    }

    private fun updatePaymentStatusAndHandle() {
        // The outcome is told by the kind of signal: each emitted status ends as
        // finish_with_success. PaymentFailException and PaymentCheckRetryException arrive as
        // errors, and a PaymentFailException also stores its status in the model.
        paymentLogic.getPaymentStatus(paymentModel.transactionId)
            .doOnNext { status ->
                paymentModel = paymentModel.copy(transactionStatus = status)
            }
            .doOnError { error ->
                if (error is PaymentLogic.PaymentFailException) {
                    paymentModel = paymentModel.copy(transactionStatus = error.paymentStatus)
                }
            }
            .doOnSubscribe { viewModelSubject.update { it.copy(isLoading = true) } }
            .doOnUnsubscribe { viewModelSubject.update { it.copy(isLoading = false) } }
            .handleThreads()
            .subscribe(object : PresenterRxObserver<String>() {
                override fun onNext(t: String) {
                    super.onNext(t)
                    viewModelSubject.update { it.copy(status = "finish_with_success") }
                    putResultBack(isSuccess = true)
                }

                override fun onError(error: Throwable) {
                    // Errors other than the two known payment exceptions go to
                    // PresenterRxObserver's default handling.
                    if (!handlePaymentError(error)) {
                        super.onError(error)
                    }
                }
            })
    }

    private fun handlePaymentError(error: Throwable): Boolean {
        // A failure maps to finish_with_failure and a retry exception to finish_with_timeout. Any
        // other error returns false without touching state, so the caller handles it.
        val status = when (error) {
            is PaymentLogic.PaymentFailException -> "finish_with_failure"
            is PaymentLogic.PaymentCheckRetryException -> "finish_with_timeout"
            else -> return false
        }
        viewModelSubject.update { it.copy(status = status) }
        putResultBack(isSuccess = false, error = error)
        return true
    }

    override fun onPaymentCanceled(paymentMethod: String) {
        super.onPaymentCanceled(paymentMethod)
        // Transaction data is cleared so the next payment starts from a blank transaction and an
        // old status cannot count as terminal.
        paymentModel = paymentModel.copy(
            paymentUrl = "",
            transactionId = "",
            transactionStatus = "",
            extraOne = null,
            method = null,
            deepLink = "",
            redirectUrl = "",
        )
        viewModelSubject.update { it.copy(isLoading = false) }
        // This is called without resetForm, so the user's fields are kept while the selected
        // variant stays the same.
        updateViewModel(paymentModel)
    }

    fun handlePaymentTypeSelectingResult(result: ResultDto<*>) {
        if (result.isSuccess) {
            // A successful selection takes only the current model from PaymentLogic. A changed
            // variant then rebuilds the fields.
            paymentLogic.observeModel().first()
                .map { updateViewModel(it) }
                .handleThreads()
                .subscribe(PresenterRxObserver())
        } else {
            // A failed or cancelled selection stores a cancel result and closes the form.
            Observable.just(true)
                .handleThreads()
                .doOnNext {
                    putResultBack(isSuccess = false)
                    runViewAction {
                        getView()?.finishWithResult(false)
                    }
                }
                .subscribe(PresenterRxObserver())
        }
    }

    override fun onViewDetached() {
        super.onViewDetached()
        viewModelSubscription?.unsubscribe()
        viewModelSubscription = null
        // The subject keeps its last value, so a view that attaches again receives the current
        // state at once.
        resultStorage.unsubscribe(paymentTypeSelectingResultKey)
    }

    override fun onViewAttached() {
        super.onViewAttached()
        // The 50 ms debounce merges bursts, such as several amount edits in a row, into one
        // render. The view gets the money format before the view model.
        viewModelSubscription = viewModelSubject
            .debounce(50, TimeUnit.MILLISECONDS)
            .handleThreads()
            .subscribe { viewModel ->
                getView()?.onMoneyFormatChanged(moneyFormatCache)
                getView()?.onDataChanged(viewModel)
            }

        val resultHandler = ResultStorage.Handler(paymentTypeSelectingResultKey, ::handlePaymentTypeSelectingResult)
        // The handler is registered on attach and removed on detach, so selection results are
        // delivered only while a view is attached.
        resultStorage.subscribe(resultHandler)
    }
}
