/*
 * Serves the notification type from SharedPreferences first and then from the server. It writes
 * the server's value back, so the next call starts with it.
 */
package com.elsanor.mobifitnessdemo.domain.model.logic.impl

import android.content.SharedPreferences
import com.elsanor.mobifitnessdemo.api.ClubApi
import com.elsanor.mobifitnessdemo.api.models.NotificationType
import com.elsanor.mobifitnessdemo.domain.model.dto.AccountSettings
import com.elsanor.mobifitnessdemo.domain.model.logic.AccountLogic
import rx.Observable

class AccountLogicImpl(private val api: ClubApi, private val prefs: SharedPreferences) : AccountLogic {
    /**
     * concat subscribes to the server call only after the cached part completes. A subscriber
     * therefore sees the cached settings first, or nothing when none are kept, then the server's;
     * a server error arrives after any cached value. valueOf throws for a stored name that is not
     * a NotificationType constant.
     */
    override fun getSettingsDbFirst(): Observable<AccountSettings> = Observable.concat(
        Observable.fromCallable { prefs.getString("account_notification_type", null) }
            .filter { it != null }
            .map { AccountSettings(NotificationType.valueOf(it!!)) },
        Observable.fromCallable { api.getAccountSettings() }
            .doOnNext { prefs.edit().putString("account_notification_type", it.notificationType.name).apply() }
    )
}
