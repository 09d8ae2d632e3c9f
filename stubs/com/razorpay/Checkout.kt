// Stand-in for the Razorpay Checkout billing service (com.razorpay), which cannot be had here. It is not
// Razorpay and takes no payment: every checkout answers unpaid through onPaymentError. Only test code can
// report a payment, by putting its own answer in testAnswer, which main code never sets.
package com.razorpay

import android.app.Activity
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class PaymentData(val signature: String? = null)

interface PaymentResultWithDataListener {
    fun onPaymentSuccess(paymentId: String?, data: PaymentData?)
    fun onPaymentError(code: Int, response: String?, data: PaymentData?)
}

class Checkout {
    private var key: String? = null

    fun setKeyID(key: String) {
        this.key = key
    }

    // The result reaches the activity on the main thread after open returns, as a closed checkout's would.
    fun open(activity: Activity, options: JSONObject) {
        testAnswer?.let { return it(activity, options) }
        val listener = activity as? PaymentResultWithDataListener ?: return
        val reason = if (key.isNullOrBlank()) "No checkout key was set." else "This billing stand-in takes no payments."
        val response = JSONObject().put(
            "error",
            JSONObject().put("description", reason).put("subscription_id", options.optString("subscription_id")),
        ).toString()
        Handler(Looper.getMainLooper()).post { listener.onPaymentError(PaymentCancelled, response, null) }
    }

    companion object {
        private const val PaymentCancelled = 0

        // Set by tests alone, to answer a checkout in their place.
        var testAnswer: ((Activity, JSONObject) -> Unit)? = null
    }
}
