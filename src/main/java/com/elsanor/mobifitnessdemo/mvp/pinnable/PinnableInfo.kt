/*
 * A pair of type and value strings, held by PinnableInfoSender.
 */
package com.elsanor.mobifitnessdemo.mvp.pinnable

data class PinnableInfo(val type: String, val value: String)
