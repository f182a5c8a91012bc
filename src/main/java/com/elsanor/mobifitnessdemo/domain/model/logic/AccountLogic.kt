/*
 * Reads the customer's account settings for presenters, which may receive two values: the cached
 * one, then the server's.
 */
package com.elsanor.mobifitnessdemo.domain.model.logic

import com.elsanor.mobifitnessdemo.domain.model.dto.AccountSettings
import rx.Observable

interface AccountLogic {
    // The settings kept on the device, if any, then the server's.
    fun getSettingsDbFirst(): Observable<AccountSettings>
}
