package com.minerio.piggy

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.SystemClock
import com.minerio.core.event.emitJsEvent

/**
 * The app's tooling channel: console log lines and stopwatch work (created, started, stopped
 * with its duration), sent to JavaScript's developer tools as [EVENT] while enabled. It starts
 * enabled in debuggable builds.
 */
class Piggy private constructor(context: Context) {
    var enabled = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    private val workIds = mutableMapOf<Pair<String, String>, String>()
    private val startTimes = mutableMapOf<String, Long>()
    private var sending = false

    fun logConsoleEvent(tag: String, level: String, message: String) =
        send("console", mapOf("tag" to tag, "level" to level, "message" to message))

    fun logConsoleEvent(tag: String, level: String, messages: Map<String, Any?>, title: String) =
        send("console", mapOf("tag" to tag, "level" to level, "title" to title, "messages" to messages))

    fun create(name: String, options: Map<String, Any?>) =
        send("stopwatch/create", mapOf("stopwatchName" to name, "options" to options))

    @Synchronized
    fun start(stopwatchName: String, workName: String, workId: String, priority: Double) {
        workIds[stopwatchName to workName] = workId
        startTimes[workId] = SystemClock.elapsedRealtime()
        send("stopwatch/start", mapOf("stopwatchName" to stopwatchName, "workName" to workName, "workId" to workId, "priority" to priority))
    }

    /**
     * Work that was never started, or was stopped already, is ignored.
     */
    @Synchronized
    fun stop(stopwatchName: String, workId: String, context: Map<String, Any?>) {
        val start = startTimes.remove(workId) ?: return
        workIds.values.remove(workId)
        val duration = SystemClock.elapsedRealtime() - start
        send("stopwatch/stop", mapOf("stopwatchName" to stopwatchName, "workId" to workId, "duration" to duration, "context" to context))
    }

    @Synchronized
    fun workIdFromName(stopwatchName: String, workName: String): String? = workIds[stopwatchName to workName]

    /**
     * emitJsEvent logs what it sends, and that log comes back here: it is not sent again.
     */
    @Synchronized
    private fun send(type: String, data: Map<String, Any?>) {
        if (!enabled || sending) return
        sending = true
        try {
            emitJsEvent(EVENT, mapOf("type" to type, "timestamp" to System.currentTimeMillis(), "data" to data))
        } finally {
            sending = false
        }
    }

    companion object {
        const val EVENT = "PIGGY_EVENT"
        private var instance: Piggy? = null

        @Synchronized
        fun instance(context: Context): Piggy = instance ?: Piggy(context.applicationContext).also { instance = it }
    }
}
