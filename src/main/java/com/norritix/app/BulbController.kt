package com.norritix.app

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Switches a bulb by GET http://<ip>/on or /off. The call runs on OkHttp's own threads, so the
 * callback does too; callers move to the UI thread themselves.
 */
object BulbController {

    // Short timeouts, as BulbAlarmReceiver.tryHttp uses, so an absent bulb fails quickly.
    private val client = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .build()

    fun control(bulb: Bulb, action: String, callback: (success: Boolean, errorMsg: String?) -> Unit) {
        val url = "http://${bulb.ipAddress}/$action".toHttpUrlOrNull()
            ?: return callback(false, "Invalid address: ${bulb.ipAddress}")
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(false, e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (it.isSuccessful) callback(true, null) else callback(false, "HTTP ${it.code}")
                }
            }
        })
    }
}
