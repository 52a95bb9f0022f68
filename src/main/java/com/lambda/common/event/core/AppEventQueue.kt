package com.lambda.common.event.core

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.google.gson.JsonObject
import com.lambda.common.http.AppException
import com.lambda.common.http.Callback
import com.lambda.common.http.PromoHelperProxy
import com.lambda.remoteconfig.utils.HttpHelper
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Events waiting for upload. They are kept in a file, so that a restart loses none, and uploaded
 * in signed batches once the attribution helper has started and its gates let them go; only
 * what the server accepted is removed, the rest is tried again later.
 */
object AppEventQueue {

    private const val FILE_NAME = "lambda_event_queue"
    private const val PATH_EVENT = "api/v1/event"
    private const val BATCH_SIZE = 50
    private const val RETRY_DELAY_MILLIS = 5_000L

    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "appEventQueue").apply { isDaemon = true }
    }

    /**
     * Read and written on the executor's thread only.
     */
    private var events: MutableList<AppEvent>? = null

    /**
     * Set by start, once the attribution helper in use has started; until then events wait. Read
     * and written on the executor's thread only.
     */
    private var param: InitParam? = null

    private var retryScheduled = false

    /**
     * sendNow uploads this event at once, without waiting for the attribution gates.
     */
    @JvmOverloads
    fun add(event: AppEvent, sendNow: Boolean = false) {
        executor.execute {
            pending().add(event)
            save()
            flush(if (sendNow) event else null)
        }
    }

    fun start(param: InitParam) {
        executor.execute {
            this.param = param
            flush()
        }
    }

    private fun flush(sendNow: AppEvent? = null) {
        val param = param ?: return
        val all = pending()
        val ready = all.filter { it === sendNow || isGateOpen(it) }
        for (batch in ready.chunked(BATCH_SIZE)) {
            if (!upload(param, batch)) break
            all.removeAll(batch.toSet())
            save()
        }
        if (all.isNotEmpty() && !retryScheduled) {
            retryScheduled = true
            executor.schedule({
                retryScheduled = false
                flush()
            }, RETRY_DELAY_MILLIS, TimeUnit.MILLISECONDS)
        }
    }

    private fun isGateOpen(event: AppEvent): Boolean =
        if (event.event == "AppInstall") PromoHelperProxy.sendAppInstall() else PromoHelperProxy.sendOther()

    private fun upload(param: InitParam, batch: List<AppEvent>): Boolean {
        var accepted = false
        val params = mapOf("events" to GsonUtils.toJson(batch.map { it.toMap() }))
        HttpHelper.request(param.baseUrl, param.secretKey, PATH_EVENT, params, object : Callback<JsonObject> {
            override fun onRequest() {}

            override fun onSuccess(t: JsonObject) {
                accepted = true
            }

            override fun onFailed(e: AppException) {
                LogUtils.eTag(AppEventQueue::class.java.simpleName, "upload failed: ${e.c} ${e.m}")
            }
        })
        return accepted
    }

    private fun file() = File(Utils.getApp().filesDir, FILE_NAME)

    @Suppress("UNCHECKED_CAST")
    private fun pending(): MutableList<AppEvent> {
        events?.let { return it }
        val file = file()
        val loaded = if (file.exists()) {
            ObjectInputStream(file.inputStream()).use { it.readObject() as ArrayList<AppEvent> }
        } else {
            ArrayList()
        }
        events = loaded
        return loaded
    }

    private fun save() {
        ObjectOutputStream(file().outputStream()).use { it.writeObject(ArrayList(pending())) }
    }
}
