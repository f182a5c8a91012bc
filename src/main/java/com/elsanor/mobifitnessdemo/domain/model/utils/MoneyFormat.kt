package com.elsanor.mobifitnessdemo.domain.model.utils

data class MoneyFormat(val currencyCode: String) {
    fun format(amount: Number) = "%.2f %s".format(amount.toFloat(), currencyCode)
}
