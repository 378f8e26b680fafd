/*
 * Sets up the global Logger adapters from an enable flag, a disk flag, a minimum level and an
 * optional websocket format strategy, and records the flag and level for isEnabled. Each configure
 * call first clears every adapter, so it replaces the earlier setup instead of adding to it.
 */
package com.alravo.core.logger

import android.os.Environment
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.CsvFormatStrategy
import com.orhanobut.logger.DiskLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy

internal object LoggerConfig {

    var enabled = false
        private set

    var level = 0
        private set

    fun isEnabled(): Boolean {
        // True only when logging is on and the stored level is at most Logger.DEBUG, so a level of
        // Logger.INFO returns false even while enabled.
        return enabled && level <= Logger.DEBUG
    }

    /**
     * @param enable     Whether should enable regular logs
     * @param saveToDisk Whether to also save logs to disk
     * @param level      Min regular log level
     */
    @JvmStatic
    fun configure(
        enable: Boolean,
        saveToDisk: Boolean,
        level: Int,
        wsStrategy: WsLogFormatStrategy?
    ) {
        // The class lock keeps two concurrent configure calls from mixing one call's clear with
        // the other call's adds.
        synchronized(LoggerConfig::class.java) {
            Logger.clearLogAdapters()
            this.level = level
            this.enabled = enable
            if (enable) {
                val formatStrategy = PrettyFormatStrategy.newBuilder()
                    .showThreadInfo(true)
                    .methodCount(5)
                    .methodOffset(5)
                    .logStrategy(P2pLogStrategy(level))
                    .tag("P2P")
                    .build()
                Logger.addLogAdapter(AndroidLogAdapter(formatStrategy))
                if (wsStrategy != null) {
                    Logger.addLogAdapter(AndroidLogAdapter(wsStrategy))
                }
                if (saveToDisk) {
                    // This message is logged before the disk adapter is added, so it reaches only
                    // the console and websocket adapters.
                    Logger.i("Save logs to disk to ${Environment.getExternalStorageDirectory().absolutePath}")
                    val csvFormatStrategy = CsvFormatStrategy.newBuilder()
                        .tag("P2P")
                        .build()
                    Logger.addLogAdapter(DiskLogAdapter(csvFormatStrategy))
                }
            } else {
                // When disabled, the only adapter refuses every priority, so Logger calls produce
                // no output.
                Logger.addLogAdapter(object : AndroidLogAdapter() {
                    override fun isLoggable(priority: Int, tag: String?): Boolean {
                        return false
                    }
                })
            }
        }
    }
}
