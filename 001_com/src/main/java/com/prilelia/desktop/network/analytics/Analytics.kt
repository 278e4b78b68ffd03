package com.prilelia.desktop.network.analytics

import com.prilelia.common.http.OkHttpHelper
import okhttp3.FormBody
import okhttp3.Request
import org.apache.http.NameValuePair
import java.util.UUID
import java.util.logging.Logger

/**
 * Sends anonymous usage statistics (page views and events, in the measurement protocol's parameters) to the statistics server.
 */
object Analytics {

    private const val collectUrl = "https://stats.vendor.example/collect"

    // Anonymous client ID, new for each run of the program.
    private val clientId = UUID.randomUUID().toString()

    /** Sends one hit with the given parameters, in the background. */
    fun send(parameters: List<NameValuePair>) {
        val form = FormBody.Builder()
            .add("v", "1")
            .add("cid", clientId)
        parameters.forEach { form.add(it.name, it.value) }
        val request = Request.Builder().url(collectUrl).post(form.build()).build()
        Thread({
            try {
                OkHttpHelper.getClient().newCall(request).execute().close()
            } catch (e: Exception) {
                Logger.getGlobal().info("Statistics not sent: " + e.localizedMessage)
            }
        }, "Analytics").start()
    }
}
