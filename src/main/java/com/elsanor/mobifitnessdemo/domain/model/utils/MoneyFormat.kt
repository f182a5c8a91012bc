/*
 * A payment's currency; its code follows amounts on the payment form.
 */
package com.elsanor.mobifitnessdemo.domain.model.utils

data class MoneyFormat(val currencyCode: String)
