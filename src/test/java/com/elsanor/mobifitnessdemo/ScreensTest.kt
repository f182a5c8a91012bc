/*
 * Robolectric tests for the notification settings screen and the payment form, run against the
 * server and preferences the application exposes, plus a direct check of the payment status rules.
 * Each test sets server or preference state, opens a screen, acts on its views and polls with
 * waitUntil until background work is back on the main looper. Form tests end in finishes, which
 * checks both the result code and the ResultDto stored under "caller".
 */
package com.elsanor.mobifitnessdemo

import android.app.Activity
import android.app.AlertDialog
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.RadioGroup
import android.widget.TextView
import com.elsanor.mobifitnessdemo.api.models.NotificationType
import com.elsanor.mobifitnessdemo.domain.model.datasource.ResultStorage
import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel
import com.elsanor.mobifitnessdemo.domain.model.logic.PaymentLogic
import com.elsanor.mobifitnessdemo.domain.model.logic.impl.PaymentLogicImpl
import com.elsanor.mobifitnessdemo.mvp.model.dto.PaymentFormArgsDto
import com.elsanor.mobifitnessdemo.mvp.model.dto.ResultDto
import com.elsanor.mobifitnessdemo.mvp.presenter.impl.NotificationSettingsPresenterImpl
import com.elsanor.mobifitnessdemo.ui.NotificationSettingsActivity
import com.elsanor.mobifitnessdemo.ui.PaymentFormActivity
import com.elsanor.mobifitnessdemo.ui.WorkoutAlarmReceiver
import java.math.BigDecimal
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

// The work runs on Rx threads and comes back through the main looper, which the test thread runs.
fun waitUntil(condition: () -> Boolean) {
    // Polls for up to five seconds and drains the main looper between checks. If the deadline
    // passes with the condition still false, check throws IllegalStateException with "Timed out".
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val server = app.api
    private val prefs = app.appPrefs
    private var result: ResultDto<*>? = null

    /**
     * Waiting until the type group shows the server's current type makes sure the loaded settings
     * are on screen before a test reads or changes them.
     */
    private fun openSettings() = Robolectric.buildActivity(NotificationSettingsActivity::class.java).setup().get().also {
        waitUntil { it.checked(R.id.types) == server.getAccountSettings().notificationType.ordinal }
    }

    /**
     * Gives the index of the checked button among the group's children, so it lines up with choose
     * and with the enum ordinals. With nothing checked, the lookup finds no view and indexOfChild
     * gives -1.
     */
    private fun Activity.checked(id: Int) = findViewById<RadioGroup>(id).run { indexOfChild(findViewById(checkedRadioButtonId)) }

    private fun Activity.choose(id: Int, index: Int) = findViewById<RadioGroup>(id).getChildAt(index).performClick()

    // Opens the form for gym (900, 1000 before the discount) the way a calling screen does.
    private fun openForm(pick: ((AlertDialog) -> Unit)? = null, showsForm: Boolean = true) = Robolectric.buildActivity(
        PaymentFormActivity::class.java,
        Intent().putExtra(PaymentFormActivity.EXTRA_KEY, app.argsStorage.putArgs(PaymentFormArgsDto("1", "1", objectIds = listOf("gym"), resultKey = "caller")).toBlocking().first())
    ).setup().also {
        // The picker is the latest alert dialog, and pick answers it, for example by choosing an
        // item or cancelling.
        if (pick != null) {
            waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
            pick(ShadowAlertDialog.getLatestAlertDialog())
        }
        // Tests where the form closes or shows only a message pass showsForm false, since waiting
        // for the form there would time out.
        if (showsForm) waitUntil { it.get().isShown(R.id.form) }
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.isShown(id: Int) = findViewById<View>(id).isShown

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * The done action is sent after the text, as a keyboard would send it, so handlers tied to the
     * editor action see the new amount.
     */
    private fun Activity.enter(id: Int, amount: String) = findViewById<EditText>(id).run {
        setText(amount)
        onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    /**
     * Waits for the activity to finish, then requires that a RESULT_OK code comes with a
     * successful stored result and any other code with a failed one.
     */
    private fun Activity.finishes(resultCode: Int) {
        waitUntil { isFinishing }
        assertEquals(resultCode, shadowOf(this).resultCode)
        // The calling screen takes the result once it is in front again.
        app.resultStorage.subscribe(ResultStorage.Handler("caller") { result = it })
        assertEquals(resultCode == Activity.RESULT_OK, result!!.isSuccess)
    }

    @Test
    fun settingsShowKeptThenServerValuesAndChangesAreSavedSentAndScheduled() {
        val kept = app.getSharedPreferences("app", 0)
        // The kept type starts as EMAIL while the server holds SMS, so the check below shows that
        // the screen replaced the kept value with the server's.
        kept.edit().putString("account_notification_type", "EMAIL").apply()
        server.setNotificationType(NotificationType.SMS)
        prefs.notifyBeforeWorkoutInterval = 2
        prefs.notifyAboutWorkoutTime = DateTime(0).withHourOfDay(7).withMinuteOfHour(30).millis
        val screen = openSettings()
        assertEquals(2, screen.checked(R.id.intervals))
        assertEquals(listOf(7, 30), listOf(R.id.hours, R.id.minutes).map { screen.findViewById<NumberPicker>(it).value })
        assertEquals("SMS", kept.getString("account_notification_type", null))

        screen.choose(R.id.types, NotificationType.EMAIL.ordinal)
        screen.choose(R.id.intervals, 3)
        screen.click(R.id.workoutEnabled)
        screen.choose(R.id.dayTypes, 1)
        val hours = screen.findViewById<NumberPicker>(R.id.hours)
        // The listener is called directly with the hour going from 9 to 20, as a scroll would;
        // with the minutes still 30, this sets 20:30.
        shadowOf(hours).onValueChangeListener.onValueChange(hours, 9, 20)
        val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))
        val swimming = DateTime(server.workouts[1].startMillis)
        // An hour before, and at 20:30 the day before; the alarms are set last.
        val expected = listOf(swimming.minusHours(1).millis, swimming.minusDays(1).withTime(20, 30, 0, 0).millis)
        waitUntil { alarmManager.scheduledAlarms.map { it.triggerAtTime }.containsAll(expected) }
        assertEquals(NotificationType.EMAIL, server.getAccountSettings().notificationType)
        // Hands the first scheduled alarm's saved intent to the receiver directly, which must post
        // exactly one notification.
        WorkoutAlarmReceiver().onReceive(app, shadowOf(alarmManager.scheduledAlarms[0].operation).savedIntent)
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test
    fun settingsOutOfRangeAreIgnored() {
        // The presenter is built by hand so the test can call its setters with values no screen
        // control would send.
        val presenter = NotificationSettingsPresenterImpl(app.accountLogic, prefs, app.customerProperties, app.notificationLogic)
        presenter.loadData()
        var loaded = false
        presenter.attachView { loaded = it.isNotificationsScheduleEnabled }
        waitUntil { loaded }
        // Interval 5, day type 2 and the time 24:60 are each out of range, so none of them may
        // reach prefs.
        presenter.setNotifyBeforeWorkoutIntervalType(5)
        presenter.notifyAboutWorkoutDayType(2)
        presenter.notifyAboutWorkoutTime(24, 60)
        presenter.notifyAboutWorkoutEnabled(true)
        waitUntil { prefs.notifyAboutWorkoutEnabled }
        assertEquals(listOf(0, 0), listOf(prefs.notifyBeforeWorkoutInterval, prefs.notifyAboutTomorrowWorkout))
        // 9 * 3_600_000 ms is 9:00 counted from midnight, and the 24:60 call left it there.
        assertEquals(9 * 3_600_000L, prefs.notifyAboutWorkoutTime)
    }

    @Test
    fun formWithNoWayToPayShowsEmpty() {
        // With no bonus, deposits, card methods or debt there is no way to pay, so the form view
        // never appears and only the message does.
        server.apply { bonus = BigDecimal.ZERO; deposits.clear(); cardMethods.clear(); debtAllowed = false }
        val form = openForm(showsForm = false).get()
        waitUntil { form.isShown(R.id.message) }
    }

    @Test
    fun dismissedPickerReportsCancelAndCloses() {
        // Cancelling the picker must close the form with RESULT_CANCELED and a failed stored
        // result.
        val form = openForm(pick = { it.cancel() }, showsForm = false).get()
        form.finishes(Activity.RESULT_CANCELED)
    }

    @Test
    fun depositPickedAndSplitRulesAndPayingByDebt() {
        // Against a price of 900, the 1000 bonus is capped at 450 and the 200 deposit balance is
        // used whole, which leaves 900 - 450 - 200 = 250 for the card.
        server.bonus = BigDecimal(1000)
        server.deposits.getValue("1").balance = BigDecimal(200)
        val form = openForm(pick = { shadowOf(it).clickOnItem(1) }).get()
        // Bonus is capped at half the price, the deposit by its balance; the card takes the rest.
        waitUntil { form.text(R.id.card) == "Card: 250.00 RUB" }
        assertEquals(listOf("450.00", "Deposit: Main", "200.00"), listOf(R.id.bonus, R.id.deposit, R.id.account).map { form.text(it) })
        // Lowering the deposit part to 100 moves 100 onto the card: 900 - 450 - 100 = 350.
        form.enter(R.id.account, "100")
        waitUntil { form.text(R.id.card) == "Card: 350.00 RUB" }
        form.click(R.id.debt)
        waitUntil { !form.isShown(R.id.card) }
        form.click(R.id.payGate)
        form.finishes(Activity.RESULT_OK)
        // Debt takes the whole 900 and the bonus is not charged, so the bonus stays at 1000.
        assertEquals(listOf(900, 1000), listOf(server.debt.toInt(), server.bonus.toInt()))
    }

    @Test
    fun bankPageKeepsTheAmountsWhenLeftAndIsCheckedOnItsReturn() {
        server.deposits.clear()
        val form = openForm().get()
        form.enter(R.id.bonus, "100")
        waitUntil { form.text(R.id.card) == "Card: 800.00 RUB" }
        val web = form.findViewById<WebView>(R.id.web)
        form.click(R.id.payGate)
        waitUntil { web.isShown }
        form.onBackPressed()
        waitUntil { !web.isShown && !form.isShown(R.id.loading) }
        assertEquals(listOf("100.00", "Card: 800.00 RUB"), listOf(R.id.bonus, R.id.card).map { form.text(it) })
        form.click(R.id.payGate)
        waitUntil { web.isShown }
        // The bank page returns; the status is asked, and the unpaid bank fails the payment.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, PaymentLogic.RETURN_URL)
        form.finishes(Activity.RESULT_CANCELED)
        assertTrue(result!!.error is PaymentLogic.PaymentFailException)
    }

    @Test
    fun sberPayOpensItsDeepLinkAndItsReturnFinishes() {
        server.deposits.clear()
        val controller = openForm()
        val form = controller.get()
        form.click(R.id.paySber)
        waitUntil { shadowOf(form).peekNextStartedActivity()?.data.toString().startsWith("sberpay://") }
        // The return arrives as a new intent carrying the return URL, the way the deep link's
        // backUrl brings the user back.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(PaymentLogic.RETURN_URL)))
        form.finishes(Activity.RESULT_OK)
    }

    @Test
    fun formOpensWithTheSplitAndGooglePayStartsWithTheCardAmountInCents() {
        server.deposits.clear()
        val form = openForm().get()
        // The default bonus of 300 is under the 450 cap, so it is used whole and the card pays 900
        // - 300 = 600.
        assertEquals(listOf("900.00 RUB", "1000.00 RUB", "300.00", "Card: 600.00 RUB"), listOf(R.id.amount, R.id.fullAmount, R.id.bonus, R.id.card).map { form.text(it) })
        waitUntil { form.isShown(R.id.payGoogle) }
        form.click(R.id.payGoogle)
        with(app.googlePayClient.lastRequest!!) {
            // The card's 600.00 RUB goes to Google Pay as 60000 cents, together with the gateway
            // values the server gave for the Google Pay method.
            assertEquals(listOf<Any>(60000L, "RUB", "example", "exampleGatewayMerchantId"), listOf(paymentAmountCents, currencyCode, gateway, gatewayMerchantId))
        }
        // The closed sheet leaves the form; a token the bank pays finishes it.
        app.googlePayClient.nextToken = "token"
        server.bankAnswer = "is_paid"
        form.click(R.id.payGoogle)
        form.finishes(Activity.RESULT_OK)
    }

    @Test
    fun paymentStatusRules() {
        val logic = PaymentLogicImpl(server, statusChecks = 2, statusCheckDelayMs = 10)
        fun statusFor(bankAnswer: String): Any {
            server.bankAnswer = bankAnswer
            // A single card part of 1 equals the price of 1, so pay accepts it and leaves the
            // transaction at send_to_bank until its status is asked.
            val card = PaymentModel.Variant(listOf(PaymentModel.Payment("card", 1)))
            val id = server.pay(PaymentModel(price = 1, selectedVariant = card), "").transactionId
            // cast and onErrorReturn fold a status string and an error into one value, so each
            // rule can be checked by its value or its type.
            return logic.getPaymentStatus(id).cast(Any::class.java).onErrorReturn { it }.toBlocking().first()
        }
        assertEquals("is_paid", statusFor("is_paid"))
        assertEquals("bank_cancel", (statusFor("bank_cancel") as PaymentLogic.PaymentFailException).paymentStatus)
        // When bankAnswer is itself send_to_bank, the status never settles, so once the two checks
        // run out the retry error comes back.
        assertTrue(statusFor("send_to_bank") is PaymentLogic.PaymentCheckRetryException)
    }
}
