/*
 * Account settings as the server reports them; AccountLogicImpl also keeps the notification type
 * on the device.
 */
package com.elsanor.mobifitnessdemo.domain.model.dto

import com.elsanor.mobifitnessdemo.api.models.NotificationType

data class AccountSettings(val notificationType: NotificationType)
