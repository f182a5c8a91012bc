/*
 * Opens the settings screen and then the payment form in Robolectric and prints the texts they
 * show, so the screens can be seen without a device. The order comes from the "order" system
 * property as comma-separated service ids, or gym when that property is unset, and is passed
 * through the args storage. Each screen gets half a second of looper work before its views are
 * printed, and a picker dialog still open at the end is printed last.
 */
package com.elsanor.mobifitnessdemo

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import com.elsanor.mobifitnessdemo.mvp.model.dto.PaymentFormArgsDto
import com.elsanor.mobifitnessdemo.ui.NotificationSettingsActivity
import com.elsanor.mobifitnessdemo.ui.PaymentFormActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

// The start, not a test: opens the screens as a device and a calling screen would, prints what they show.
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication() as App
        val order = PaymentFormArgsDto("1", "1", objectIds = System.getProperty("order", "gym").split(","))
        val form = Intent().putExtra(PaymentFormActivity.EXTRA_KEY, app.argsStorage.putArgs(order).toBlocking().first())
        for (screen in listOf(Robolectric.buildActivity(NotificationSettingsActivity::class.java), Robolectric.buildActivity(PaymentFormActivity::class.java, form))) {
            val root = screen.setup().get().window.decorView
            val end = System.currentTimeMillis() + 500
            // A condition that only checks the clock turns waitUntil into a half-second wait that
            // keeps running the main looper.
            waitUntil { System.currentTimeMillis() > end }
            print(root)
        }
        ShadowAlertDialog.getLatestAlertDialog()?.let { println("Picker: ${shadowOf(it).items.joinToString()}") }
    }

    private fun print(view: View) {
        // Walks the tree depth-first, and groups print nothing of their own.
        if (view is ViewGroup) return (0 until view.childCount).forEach { print(view.getChildAt(it)) }
        if (view !is TextView || !view.isShown || view.text.isEmpty()) return
        // Check boxes and switches print their checked state before their text.
        println(if (view is CompoundButton) "[${if (view.isChecked) "x" else " "}] ${view.text}" else view.text)
    }
}
