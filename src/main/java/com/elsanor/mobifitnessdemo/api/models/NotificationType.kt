/*
 * Notification channels; the settings screen selects them by ordinal, so their order is the order
 * of its buttons.
 */
package com.elsanor.mobifitnessdemo.api.models

enum class NotificationType { NONE, PUSH, SMS, EMAIL }
