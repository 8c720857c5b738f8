/*
 * Resolves and caches the name of the current process, and tests it for the ":sync" and ":lost"
 * suffixes. getCurrentProcessName first asks ActivityManager for the entry whose pid matches this
 * process. If that yields nothing, it reads /proc/<pid>/cmdline instead. A non-null result is kept
 * in processName, so later calls skip both lookups.
 */
package com.zendelix.showcase.framework

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader

object ProcessUtils {

    /**
     * Stays null until a lookup succeeds, so a failed lookup is tried again on the next call.
     */
    private var processName: String? = null

    @JvmStatic
    fun isInSyncProcess(context: Context): Boolean {
        // A name that cannot be resolved counts as not being in that process.
        return getCurrentProcessName(context)?.endsWith(":sync") ?: false
    }

    @JvmStatic
    fun isInLostProcess(context: Context): Boolean {
        return getCurrentProcessName(context)?.endsWith(":lost") ?: false
    }

    @JvmStatic
    fun getCurrentProcessName(context: Context): String? {
        if (processName == null) {
            // Falls back to reading /proc when the ActivityManager lookup yields nothing
            processName = lookupProcessName(context) ?: lookupProcessNameFallback()
        }

        return processName
    }

    private fun lookupProcessName(context: Context): String? {
        val pid = Process.myPid()
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return try {
            val runningAppProcesses = manager.runningAppProcesses
            if (runningAppProcesses == null) {
                null
            } else {
                val runningAppProcessInfo =
                    runningAppProcesses.firstOrNull { it.pid == pid }
                runningAppProcessInfo?.processName
            }
        } catch (e: SecurityException) {
            null
        }
    }

    private fun lookupProcessNameFallback(): String? {
        var name: String? = null

        var reader: BufferedReader? = null

        try {
            reader = BufferedReader(
                InputStreamReader(FileInputStream("/proc/" + Process.myPid() + "/cmdline"))
            )
            val sb = StringBuilder()
            var c = reader.read()
            // cmdline holds NUL-separated arguments, so reading stops at the first 0 (after the
            // process name) or at end of stream, where read returns -1.
            while (c > 0) {
                sb.append(c.toChar())
                c = reader.read()
            }
            name = sb.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            reader?.close()
        }

        return name

    }
}
