/*
 * Creates each shared object once per process and wires them together; activities reach them by
 * casting application to App and build their presenters from them. Because there is only one
 * PaymentLogicImpl, the payment form's presenter and its variant picker read and change the same
 * payment model. Objects that need preferences or a Context are built lazily on first use.
 */
package com.elsanor.mobifitnessdemo

import android.app.Application
import com.elsanor.mobifitnessdemo.android.integration.GooglePayClient
import com.elsanor.mobifitnessdemo.android.integration.PaymentManager
import com.elsanor.mobifitnessdemo.api.StubClubServer
import com.elsanor.mobifitnessdemo.domain.model.datasource.ArgsStorage
import com.elsanor.mobifitnessdemo.domain.model.datasource.ResultStorage
import com.elsanor.mobifitnessdemo.domain.model.logic.impl.AccountLogicImpl
import com.elsanor.mobifitnessdemo.domain.model.logic.impl.NotificationLogicImpl
import com.elsanor.mobifitnessdemo.domain.model.logic.impl.PaymentLogicImpl
import com.elsanor.mobifitnessdemo.domain.model.preferences.AppPrefs
import com.elsanor.mobifitnessdemo.domain.model.preferences.CustomerProperties
import com.elsanor.mobifitnessdemo.mvp.pinnable.PinnableInfoSender

// Holds the one instance of each part; the screens take theirs from here.
class App : Application() {
    // The club's server and Google Pay's client are the stand-ins in stubs/.
    val api = StubClubServer()
    val googlePayClient = GooglePayClient()
    val paymentManager = PaymentManager(googlePayClient)
    val argsStorage = ArgsStorage()
    val resultStorage = ResultStorage()
    val pinnableInfoSender = PinnableInfoSender()
    val paymentLogic = PaymentLogicImpl(api)
    /**
     * Lazy, because an Application's Context is not attached yet while its fields are initialised,
     * so getSharedPreferences would fail there. The lazy members below depend on prefs or on this
     * as a Context for the same reason.
     */
    private val prefs by lazy { getSharedPreferences("app", MODE_PRIVATE) }
    val appPrefs by lazy { AppPrefs(prefs) }
    val customerProperties by lazy { CustomerProperties(prefs) }
    val accountLogic by lazy { AccountLogicImpl(api, prefs) }
    val notificationLogic by lazy { NotificationLogicImpl(this, api, appPrefs) }
}
