package com.alravo.core.p2p

import java.util.concurrent.ConcurrentHashMap

class DestroyerRegistry {
    private val destroyers = ConcurrentHashMap<String, Destroyer>()

    @Synchronized
    fun hasDestroyer(key: String): Boolean {
        return destroyers.containsKey(key)
    }

    @Synchronized
    fun getDestroyer(key: String): Destroyer? {
        return destroyers[key]
    }

    /**
     * A key with no destroyer is ignored; the entry is removed only after destroy returns.
     */
    @Synchronized
    fun destroy(key: String) {
        val destroyer = destroyers[key]
        destroyer?.destroy()
        destroyer?.let { destroyers.remove(key) }
    }

    @Synchronized
    fun put(key: String, destroyer: Destroyer) {
        destroyers[key] = destroyer
    }
}
