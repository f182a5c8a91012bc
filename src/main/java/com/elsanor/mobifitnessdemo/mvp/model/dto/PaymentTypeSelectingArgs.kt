/*
 * Arguments of the variant picker; the chosen variant id goes back under resultKey.
 */
package com.elsanor.mobifitnessdemo.mvp.model.dto

data class PaymentTypeSelectingArgs(val customerId: String, val resultKey: String)
