/*
 * The memory map is access-ordered, so put evicts the least recently read or put segment once the
 * count limit is passed. When the disk cache is on, put writes each evicted segment's bytes to a
 * file, and a write-ordered map deletes the oldest files once the byte limit is passed. get reads
 * a disk entry back into a new SegmentBase. contains, get, put, release and fullBuffer share the
 * manager's lock, and observer callbacks run inside it.
 */
package com.alravo.core.segment

import java.io.File

/**
 * The segments this node holds: the newest memoryCacheCountLimit in memory, older ones moved to
 * files under cacheDir up to diskCacheLimit bytes (0, or no cacheDir, keeps no disk cache). The
 * observer hears of each add and of each removal from memory and from disk.
 */
class SegmentManager(
    private val memoryCacheCountLimit: Int,
    private val diskCacheLimit: Long,
    private val cacheDir: File?
) {
    interface Observer {
        fun onDiskSegmentRemoved(sn: Long, segId: String, level: Int)
        fun onMemorySegmentRemoved(sn: Long, segId: String, level: Int)
        fun onSegmentAdded(segId: String, segment: SegmentBase)
    }

    private class DiskEntry(val segment: SegmentBase, val file: File, val size: Long)

    @Volatile
    var observer: Observer? = null
    /**
     * With accessOrder true, each get moves the key to the end, so entries.first() is the least
     * recently read or put; containsKey does not reorder.
     */
    private val memory = LinkedHashMap<String, SegmentBase>(16, 0.75f, true)
    /**
     * Insertion order: writeToDisk removes a key before re-adding it, so a rewritten segment
     * counts as the newest.
     */
    private val disk = LinkedHashMap<String, DiskEntry>()
    private var diskBytes = 0L
    private val diskEnabled = diskCacheLimit > 0 && cacheDir != null

    /**
     * Full once the next segment pushes an older one out of the cache.
     */
    val fullBuffer: Boolean
        /**
         * With the disk cache on, only bytes count. With the default 512 MB limit it is full once
         * the files total 536870912 bytes, whatever memory holds.
         */
        @Synchronized get() = if (diskEnabled) diskBytes >= diskCacheLimit
        else memory.size >= memoryCacheCountLimit

    @Synchronized
    fun contains(segId: String): Boolean = memory.containsKey(segId) || disk.containsKey(segId)

    @Synchronized
    operator fun get(segId: String): SegmentBase? {
        memory[segId]?.let { return it }
        val entry = disk[segId] ?: return null
        // Each call reads the file again into a fresh copy. It keeps sn, level, url and
        // contentType; headers and statusCode take their defaults.
        return SegmentBase(entry.segment.sn, segId, entry.segment.level, entry.segment.urlString).apply {
            contentType = entry.segment.contentType
            buffer = entry.file.readBytes()
        }
    }

    @Synchronized
    fun put(segId: String, segment: SegmentBase) {
        memory[segId] = segment
        observer?.onSegmentAdded(segId, segment)
        // With a limit of 15, the 16th put evicts one entry. With a limit of 0, every put is
        // announced and then evicted at once.
        while (memory.size > memoryCacheCountLimit) {
            val eldest = memory.entries.first()
            memory.remove(eldest.key)
            observer?.onMemorySegmentRemoved(eldest.value.sn, eldest.key, eldest.value.level)
            if (diskEnabled) writeToDisk(eldest.key, eldest.value)
        }
    }

    private fun writeToDisk(segId: String, segment: SegmentBase) {
        // A segment with no buffer, such as one held only as a stream, leaves memory without
        // reaching disk.
        val data = segment.buffer ?: return
        val file = File(cacheDir, Md5Util.md5Hex(segId))
        file.writeBytes(data)
        val meta = SegmentBase(segment.sn, segId, segment.level, segment.urlString)
        meta.contentType = segment.contentType
        // An older file for the same segId is taken off the byte count first, so the total counts
        // each segment once.
        disk.remove(segId)?.let { diskBytes -= it.size }
        disk[segId] = DiskEntry(meta, file, data.size.toLong())
        diskBytes += data.size
        // A single segment bigger than the limit is written and then evicted by this loop, leaving
        // the disk map empty.
        while (diskBytes > diskCacheLimit && disk.isNotEmpty()) {
            val eldest = disk.entries.first()
            disk.remove(eldest.key)
            diskBytes -= eldest.value.size
            eldest.value.file.delete()
            observer?.onDiskSegmentRemoved(eldest.value.segment.sn, eldest.key, eldest.value.segment.level)
        }
    }

    @Synchronized
    fun release() {
        // Clears everything without telling the observer.
        memory.clear()
        disk.values.forEach { it.file.delete() }
        disk.clear()
        diskBytes = 0
    }
}
