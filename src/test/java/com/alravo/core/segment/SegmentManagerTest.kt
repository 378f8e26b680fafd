/*
 * Checks how SegmentManager keeps HLS segments under a limit on segments held in memory and a byte
 * limit on disk, with a TemporaryFolder as its cache folder. The observer set in manager appends
 * each add, memory removal and disk removal to events in call order, so a test can compare the
 * whole sequence. Each segment comes from the add helper, whose id and bytes come from its
 * sequence number.
 */
package com.alravo.core.segment

import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SegmentManagerTest {
    @get:Rule
    val dir = TemporaryFolder()
    /**
     * Shared by every observer callback, so its order is the order in which SegmentManager
     * reported adds and removals.
     */
    private val events = mutableListOf<String>()

    private fun manager(count: Int, diskLimit: Long) =
        SegmentManager(count, diskLimit, dir.root).apply {
            observer = object : SegmentManager.Observer {
                override fun onDiskSegmentRemoved(sn: Long, segId: String, level: Int) { events += "disk $segId $sn $level" }
                override fun onMemorySegmentRemoved(sn: Long, segId: String, level: Int) { events += "memory $segId" }
                override fun onSegmentAdded(segId: String, segment: SegmentBase) { events += "add $segId" }
            }
        }

    /**
     * Segment sn gets id "s<sn>" and 100 bytes all equal to sn, so bytes read back from disk show
     * which segment they came from.
     */
    private fun SegmentManager.add(sn: Long) = put("s$sn", HlsSegment(sn, "s$sn", 2, "").apply {
        buffer = ByteArray(100) { sn.toByte() }
        contentType = "video/mp2t"
    })

    @Test
    fun memoryDropsTheLeastRecentlyUsed() {
        val m = manager(2, 0)
        m.add(1); m.add(2)
        // Reading s1 makes it the more recently used one, so adding s3 to the two memory slots is
        // expected to evict s2, not s1.
        m["s1"]
        assertTrue(m.fullBuffer)
        m.add(3)
        assertEquals(listOf("add s1", "add s2", "add s3", "memory s2"), events)
        assertFalse(m.contains("s2"))
        assertTrue(m.contains("s1"))
    }

    @Test
    fun olderSegmentsSpillToDiskUpToItsLimit() {
        // One memory slot and 200 disk bytes: after three adds, s1 and s2 (100 bytes each) fill
        // the disk and s3 holds memory, which is when fullBuffer turns true.
        val m = manager(1, 200)
        m.add(1); m.add(2)
        assertFalse(m.fullBuffer)
        m.add(3)
        assertTrue(m.fullBuffer)
        val fromDisk = m["s1"]!!
        assertArrayEquals(ByteArray(100) { 1 }, fromDisk.buffer)
        assertEquals("video/mp2t", fromDisk.contentType)
        m.add(4)
        assertEquals("disk s1 1 2", events.last())
        assertFalse(m.contains("s1"))
        assertTrue(m.contains("s3"))
        // Once s1 is dropped, two segment files remain, as many as the 200-byte limit holds.
        assertEquals(2, dir.root.list()!!.size)
    }
}
