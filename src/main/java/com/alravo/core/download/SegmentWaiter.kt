package com.alravo.core.download

import com.alravo.core.segment.SegmentBase
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

/**
 * Hands one segment from a deliver call to threads that registered under a key; each waiter serves
 * a single wait.
 */
class SegmentWaiter {
    private var segment: SegmentBase? = null
    private val lock: Lock = ReentrantLock()
    private val condition: Condition = lock.newCondition()

    /**
     * Waits up to [timeout] milliseconds for a segment to be delivered and returns it, or null if none arrived
     */
    fun awaitSegment(timeout: Long): SegmentBase? {
        lock.lock()
        try {
            // A segment delivered before this await is returned at once; after a spurious wakeup
            // the wait goes on for the rest of the timeout.
            var nanos = TimeUnit.MILLISECONDS.toNanos(timeout)
            while (segment == null && nanos > 0) nanos = condition.awaitNanos(nanos)
        } finally {
            lock.unlock()
        }
        // Read after the lock is released; null means no deliver reached this waiter in time.
        return segment
    }

    companion object {
        private val pendingWaiters: MutableMap<Any, MutableList<SegmentWaiter>> = ConcurrentHashMap()

        @JvmStatic
        fun register(key: String): SegmentWaiter {
            val waiter = SegmentWaiter()
            pendingWaiters.computeIfAbsent(key) { CopyOnWriteArrayList() }.add(waiter)
            return waiter
        }

        @JvmStatic
        fun deliver(key: String, obj: SegmentBase) {
            // Removing the key first means each waiter is signalled at most once and later
            // registers start a new list.
            pendingWaiters.remove(key)?.forEach {
                it.lock.lock()
                try {
                    it.segment = obj
                    it.condition.signalAll()
                } finally {
                    it.lock.unlock()
                }
            }
        }
    }
}
