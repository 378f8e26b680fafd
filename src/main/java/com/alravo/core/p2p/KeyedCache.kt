/*
 * Maps string keys to Destroyer objects, with every Destroyer call holding the instance lock.
 * destroy calls the held object's destroy and then removes the key, and does nothing for a missing
 * key. The Synthesizer views cast each stored value, so they throw ClassCastException for a value
 * that is not a Synthesizer.
 */
package com.alravo.core.p2p

import java.util.concurrent.ConcurrentHashMap

/**
 * Destroyers by key; removing a key destroys what it held. The schedulers keep their synthesizers
 * here.
 */
class KeyedCache {
    private val destroyers = ConcurrentHashMap<String, Destroyer>()

    @Synchronized
    fun hasDestroyer(key: String): Boolean {
        return destroyers.containsKey(key)
    }

    @Synchronized
    fun getDestroyer(key: String): Destroyer? {
        return destroyers[key]
    }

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

    val map: Map<String, Synthesizer>
        get() = destroyers.mapValues { it.value as Synthesizer }

    operator fun get(key: String): Synthesizer? = getDestroyer(key) as Synthesizer?

    fun contains(key: String): Boolean = hasDestroyer(key)

    /**
     * Removing destroys the held object as well as dropping the key.
     */
    fun remove(key: String) = destroy(key)
}
