/*
 * Assembles one segment from fixed-size pieces that arrive over up to two peer data channels, one
 * filling from the head and one from the tail. On timeout it falls back to an HTTP range request
 * for whatever is still missing. onPiece must run first: it fixes the piece count, allocates
 * bufArr and sets reverseOffset. After that, receivePieceData stores each piece, streams it to the
 * registered StreamListeners and checks whether the head and tail offsets have met; when they
 * meet, the pieces are joined and handed to the SynthesizerListener. Timer tasks lead to
 * onTimeout, which may wait, drop the slowest channel, issue the range request or abort, while
 * destroy clears channels, listeners and the timer.
 */
package com.alravo.core.p2p

import com.orhanobut.logger.Logger
import com.alravo.core.segment.HttpSegmentLoader
import com.alravo.core.segment.ProgressInputStream
import com.alravo.core.segment.SegmentBase
import com.alravo.core.segment.SegmentBuffer.Companion.PIECE_SIZE
import com.alravo.core.utils.ResponseBodyUtils
import java.nio.ByteBuffer
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList

/**
 * segInfo starts with zero size and zero attachments and is replaced as a whole by the first valid
 * header passed to onPiece; until then most piece arithmetic here is meaningless.
 */
class Synthesizer(
    val coordinator: Coordinator,
    private val config: P2pConfig,
    private val sn: Long,
    private val level: Int,
    segId: String?,
    private val rangeSupported: Boolean,
    listener: SynthesizerListener,
    ext: SynthesizerExtra?
):
    StreamListenerAdder,
    Destroyer {

    @Volatile
    private var listener: SynthesizerListener? = null
    /**
     * Listeners in each list receive pieces in that direction's arrival order; the two buffer
     * arrays below keep every dispatched piece so late listeners can be replayed.
     */
    private val forwardedListeners = CopyOnWriteArrayList<StreamListener>()
    private val reverseListeners = CopyOnWriteArrayList<StreamListener>()
    private val forwardBufferArray = CopyOnWriteArrayList<ByteBuffer>()
    private val reverseBufferArray = CopyOnWriteArrayList<ByteBuffer>()
    private var startLoadTime: Long = 0
    var segInfo: DataChannelPieceMsg = DataChannelPieceMsg(sn, segId ?: "", level, 0, 0, false)
    @Volatile
    var bufArr = arrayOfNulls<ByteBuffer>(0)
    @Volatile
    var destroyed = false
    /**
     * Serves as the HTTP time budget in isLoadTooSlow and as the extra wait in onTimeout;
     * applyParams can replace it.
     */
    private var httpLoadTime: Long = 2000
    var loadDeadline: Long = 0
    private var timeoutTask: TimerTask? = null
    private val timer = Timer(true)
    @Volatile
    private var bytesFromHead: Int = 0
    @Volatile
    private var bytesFromTail: Int = 0
    private var primaryChannel: DataChannel? = null  //第一峰首信道
    private var secondaryChannel: DataChannel? = null   //第二峰尾信道
    private var segment: SegmentBase? = null
    var rangeReqTaken = false

    @Volatile
    private var forwardOffset = -1
    @Volatile
    var reverseOffset = LOAD_COMPLETE_OFFSET
    /**
     * Set only when onPiece initializes the buffers, so a non-zero value means a header has been
     * accepted.
     */
    private var lastPieceTime: Long = 0L
    private var waitingRemain = false
    @Volatile
    private var cancelDown = false

    init {
        segId?.also {
            this.segInfo = DataChannelPieceMsg(sn, segId, level, 0, 0, false)
        } ?: run {
            this.segInfo = DataChannelPieceMsg(sn, "", level, 0, 0, false)
        }

        this.listener = listener

        ext?.apply {
            applyParams(this)
        }
    }

    fun applyParams(ext: SynthesizerExtra) {
        segment = ext.segment
        httpLoadTime = ext.httpLoadTime
    }

    /**
     * The snapshot is made of duplicates, so the listener's reads do not move the stored buffers'
     * positions.
     */
    override fun addStreamListener(reverse: Boolean, listener: StreamListener) {
        val listeners = if (reverse) reverseListeners else forwardedListeners
        var bufArr = ArrayList<ByteBuffer>()
        if(reverse) {
            reverseBufferArray.forEach {
                bufArr.add(it.duplicate())
            }
        } else {
            forwardBufferArray.forEach {
                bufArr.add(it.duplicate())
            }
        }
        // The listener is registered only while pieces are still missing; before a header
        // attachments is 0, so it gets only the empty snapshot.
        if(bufArr.size < segInfo.attachments) {
            synchronized(listeners) {
                listeners.add(listener)
            }
        }
        listener.onInitialBufferArray(bufArr)
    }

    /**
     * A channel already serving as secondary is ignored, so one channel never fills both roles;
     * the first attach of either role starts the load clock.
     */
    fun attachPrimary(dc: DataChannel) {
        if (dc == secondaryChannel) return
        primaryChannel = dc
        if (hasSecondary()) {
            logParallelLoading()
        }
        if(startLoadTime == 0L) {
            startLoadTime = System.currentTimeMillis()
        }
        dc.handler = SetupPeerHandler(this, dc)
    }

    fun getSegId(): String? {
        return if (segInfo.segId == "") null else segInfo.segId
    }

    fun hasForwardPiece(): Boolean {
        return forwardOffset >= 0
    }

    @Synchronized
    override fun destroy() {
        Logger.i("destroy syn " + level + "-" + sn)
        cancelDownloads()
        destroyed = true
        timeoutTask?.cancel()
        timer.cancel()
        primaryChannel?.handler = null
        primaryChannel = null
        forwardOffset = -1
        secondaryChannel?.handler = null
        secondaryChannel = null
        reverseOffset = LOAD_COMPLETE_OFFSET

        abortListeners()
        forwardBufferArray.clear()
        reverseBufferArray.clear()
    }

    fun hasPrimary(): Boolean {
        return primaryChannel != null
    }

    fun isActive(): Boolean {
        return hasForwardPiece() || reverseOffset < segInfo.attachments
    }

    fun hasSecondary(): Boolean {
        return secondaryChannel != null
    }

    fun isPieceStarted(): Boolean {
        return lastPieceTime > 0 || rangeReqTaken
    }

    fun noChannels(): Boolean {
        return primaryChannel == null && secondaryChannel == null
    }

    fun hasBothChannels(): Boolean {
        return hasPrimary() && hasSecondary()
    }

    /**
     * Pieces between the two offsets are missing: with 10 attachments, forwardOffset 2 and
     * reverseOffset 7, pieces 3 to 6 are missing and 6 are loaded.
     */
    fun getLoadedPieces(): Int {
        return segInfo.attachments - (reverseOffset - forwardOffset - 1)
    }

    fun abortListeners() {
        val listeners = ArrayList<StreamListener>()
        listeners.addAll(forwardedListeners)
        listeners.addAll(reverseListeners)
        synchronized(listeners) {
            listeners.forEach {
                it.onAbort("aborted by synthesizer")
            }
        }
        forwardedListeners.clear()
        reverseListeners.clear()
    }

    fun getTotalSpeed(): Int {
        return arrayOf(primaryChannel, secondaryChannel).filterNotNull().fold(0) { acc, dc -> acc + dc.getSpeed() }
    }

    private fun logParallelLoading() {
        val sn = segInfo.sn
        val segId = segInfo.segId
        val level = segInfo.level
        val label = if (segId != "") segId else "$level-$sn"
        Logger.i("syn parallel loading $label")
    }

    /**
     * Estimates whether the peers can still contribute a piece before HTTP, at
     * coordinator.bandwidth, must take over the rest within the deadline.
     */
    fun isLoadTooSlow(): Boolean {
        val remainBytes = segInfo.dataSize - getLoadedPieces() * PIECE_SIZE
        val deadline = loadDeadline
        val speed = getTotalSpeed()
        val timeout = httpLoadTime
        val low = coordinator.bandwidth

        // No estimate is possible without a bandwidth, and the peers are not too slow if they beat
        // it or if HTTP alone could fetch the remainder within httpLoadTime.
        if(low <= 0 || speed >= low || low * timeout >= remainBytes) {
            return false
        }
        val maxP2PTime = timeout + deadline - System.currentTimeMillis()
        // Solves speed*t + low*(maxP2PTime - t) = remainBytes for t; with low 100, speed 50,
        // maxP2PTime 3000 and remainBytes 250000, the peers could add 50000 bytes, which is then
        // compared with PIECE_SIZE.
        return (maxP2PTime * low - remainBytes) / (low - speed) * speed < PIECE_SIZE
    }

    override fun removeStreamListener(peerId: String) {
        removeListenerByPeer(peerId, forwardedListeners)
        removeListenerByPeer(peerId, reverseListeners)
    }

    fun isOwnChannel(dc: DataChannel): Boolean {
        return (dc == primaryChannel || dc == secondaryChannel)
    }

    fun attachSecondary(dc: DataChannel) {
        if (dc == primaryChannel) return
        secondaryChannel = dc
        if (hasPrimary()) {
            logParallelLoading()
        }
        if(startLoadTime == 0L) {
            startLoadTime = System.currentTimeMillis()
        }
        dc.handler = SetupPeerHandler(this, dc)
    }

    /**
     * With more than two listeners the delay is halved; e.g. 3000 becomes 1500, and since that is
     * below 2000 it becomes 2500 minus the time since the header, giving 1700 if that was 800 ms
     * ago.
     */
    fun updateTimeout(timeout: Long) {
        var delay = timeout
        val watcherCount = forwardedListeners.size + reverseListeners.size
        val now = System.currentTimeMillis()
        if (watcherCount > 2) {
            delay /= 2
            if(delay < 2000) {
                delay = if(lastPieceTime > 0) 2500 - (now - lastPieceTime) else 2000
            }

            Logger.i( "stream listeners $watcherCount, set timeout $delay")
        }
        // A non-positive delay, e.g. a header 3000 ms old, fires the task almost at once without
        // moving loadDeadline.
        if (delay <= 0) {
            scheduleTask(15, false)
        } else {
            loadDeadline = now + delay
            scheduleTask(delay, true)
        }
    }

    /**
     * Never waits while anyone is streaming or no channel is left; early in a load it waits
     * unconditionally.
     */
    fun shouldWaitRemain(remainLoadTime: Long): Boolean {
        if (remainLoadTime <= 0 || noChannels() || forwardedListeners.size + reverseListeners.size > 0) {
            return false
        }
        val loadedTime = System.currentTimeMillis() - startLoadTime
        if (loadedTime < 500 || (loadedTime < 1000 && lastPieceTime > 0 && remainLoadTime > 3000)) {
            return true
        }

        if (lastPieceTime != 0L && remainLoadTime > 0) {
            val newSpeed = getTotalSpeed()
            val loadedSize = arrayOf(primaryChannel, secondaryChannel).filterNotNull()
                .fold(0) { acc, cur -> acc + cur.bytesDownloaded }
            // With a dataSize of 1000000, 400000 bytes downloaded and 2000 remaining, the required
            // speed is 300, so a combined speed of 350 means waiting.
            val requiredSpeed = (segInfo.dataSize - loadedSize) / remainLoadTime
            Logger.i("syn remainLoadTime $remainLoadTime speed $newSpeed required $requiredSpeed")
            if (requiredSpeed > 0 && newSpeed >= requiredSpeed) {
                return true
            }
        }
        return false
    }

    fun hasChannelPeer(peerId: String): Boolean {
        return primaryChannel?.peerId == peerId || secondaryChannel?.peerId == peerId
    }

    /**
     * dataSn is 1-based. The return is true only when the piece was stored and the segment is
     * still incomplete; rejected, duplicate and completing pieces all return false.
     */
    fun receivePieceData(reverse: Boolean, dataSn: Int, data: ByteBuffer, peerData: Boolean): Boolean {
        val dataIdx = dataSn - 1
        if (dataIdx < 0 || dataIdx >= bufArr.size) {
            Logger.e("receivePieceData dataSn $dataSn bufArr.size ${bufArr.size}")
            return false
        }
        // Storing the piece, moving the offset and dispatching happen under one lock, so each slot
        // is filled and streamed once.
        synchronized(this) {
            if (bufArr[dataIdx] != null) {
                Logger.w("syn bufArr already has $dataIdx")
                return false
            }
            if (reverse) {
                if (reverseOffset == dataIdx) {
                    Logger.w("syn reverseOffset is $dataIdx already")
                    return false
                }
                reverseOffset = dataIdx
            } else {
                if(forwardOffset == dataIdx) {
                    Logger.w("syn forwardOffset is $dataIdx already")
                    return false
                }
                forwardOffset = dataIdx
            }
            bufArr[dataIdx] = data

            dispatchData(reverse, data, dataSn)
        }

        if (peerData) {
            bytesFromTail += data.remaining()
        } else {
            bytesFromHead += data.remaining()
        }

        // Complete when the offsets are adjacent: with 4 attachments, head pieces 0 and 1 plus
        // tail pieces 3 and 2 give 1 == 2 - 1; with no tail pieces reverseOffset stays 4, so head
        // index 3 completes it.
        if (forwardOffset != reverseOffset - 1) {
            return true
        }

        arrayOf(primaryChannel, secondaryChannel).filterNotNull().forEach {
            it.stallCount = 0
        }
        timeoutTask?.cancel()
        // Listeners on each side have only their own direction's pieces, so the pieces that came
        // from the other side are replayed to them in their order before the lists are dropped.
        if (forwardedListeners.isNotEmpty()) {
            for (idx in forwardOffset + 1 until bufArr.size) {
                val piece = bufArr[idx]
                dispatchData(false, piece!!, idx + 1)
            }
            forwardedListeners.clear()
        }
        if(reverseListeners.isNotEmpty()) {
            for (i in reverseOffset - 1 downTo 0) {
                val piece = bufArr[i]
                dispatchData(true, piece!!, i + 1)
            }
            reverseListeners.clear()
        }

        val costTime = System.currentTimeMillis() - startLoadTime
        // dataSize divided by elapsed milliseconds; 0 when no time has elapsed, to avoid dividing
        // by zero.
        val newSpeed = if(costTime > 0) { (segInfo.dataSize / costTime).toInt() } else { 0 }

        var bufLength = 0
        for (idx in 0 until segInfo.attachments) {
            val buffer = bufArr[idx] ?: run {
                Logger.e("$level-$sn bufArr index $idx is null")
                listener?.onSynthesizerError(segInfo, segment)
                return false
            }
            bufLength += buffer.remaining()
        }
        // Each piece is copied from the start of its backing array for its remaining length, so
        // pieces must be array-backed with position 0.
        val finalBuf = ByteBuffer.allocate(bufLength)
        for (idx in 0 until segInfo.attachments) {
            val buffer = bufArr[idx]!!
            finalBuf.put(buffer.array(), 0, buffer.remaining())
        }
        finalBuf.flip()
        val byteArr = finalBuf.array()
        // The joined length must equal the size announced in the header; otherwise the segment is
        // reported as an error, not output.
        if(byteArr.size == segInfo.dataSize) {
            val seg = SegmentBase(sn, segInfo.segId, level, segment?.urlString ?: "")
            seg.buffer = byteArr
            listener?.onSynthesizerOutput(seg, SynthesizerInfo(newSpeed, bytesFromHead, bytesFromTail))
        } else {
            Logger.e("$level-$sn expectedSize ${segInfo.dataSize} not equal to byteLength ${byteArr.size} forwardOffset $forwardOffset reverseOffset $reverseOffset")
            listener?.onSynthesizerError(segInfo, segment)
        }
        return false
    }

    private fun dispatchData(reverse: Boolean, data: ByteBuffer, dataSn: Int) {
        // The last piece is the first piece for the tail direction and the final piece for the
        // head direction.
        val isLastPiece = reverse && dataSn == 1 || (!reverse && dataSn == segInfo.attachments)
        val listeners = if (reverse) reverseListeners else forwardedListeners
        synchronized(listeners) {
            if(reverse) {
                reverseBufferArray.add(data)
            } else {
                forwardBufferArray.add(data)
            }
            // Once a direction finishes, each buffer array is extended with the other's pieces in
            // reverse order.
            if(isLastPiece) {
                val forwardPieces = forwardBufferArray.reversed()
                forwardBufferArray.addAll(reverseBufferArray.reversed())
                reverseBufferArray.addAll(forwardPieces)
            }
            listeners.forEach { listener ->
                listener.onData(data.duplicate(), isLastPiece)
            }
        }
        // Cleared outside the lock; after the last piece nothing more is sent in that direction.
        if(isLastPiece) {
            listeners.clear()
        }
    }

    fun getChannelPeers(): String {
        return when {
            (hasBothChannels() && primaryChannel != secondaryChannel) -> "${primaryChannel?.peerId}:${secondaryChannel?.peerId}"
            primaryChannel != null -> "${primaryChannel?.peerId}"
            secondaryChannel != null -> "${secondaryChannel?.peerId}"
            else -> ""
        }
    }

    fun onPiece(dc: DataChannel, msg: DataChannelPieceMsg) {
        if (destroyed) return
        // attachments may not exceed the pieces that dataSize needs, rounded up: a dataSize of 2.5
        // pieces allows at most 3. A mismatched segId drops the channel.
        if (msg.dataSize <= 0 || msg.attachments <= 0
            || msg.attachments > (msg.dataSize.toLong() + PIECE_SIZE - 1) / PIECE_SIZE
            || (segInfo.segId != "" && segInfo.segId != msg.segId)
            || (segment != null && segment!!.segId != msg.segId)
        ) {
            Logger.e("onPiece segId ${msg.segId} not match ${segInfo.segId} dataSize ${msg.dataSize} attachments ${msg.attachments}")
            removeChannel(dc)
            return
        }
        // A size that differs from the accepted header is reported, but the method does not return
        // here.
        if (segInfo.dataSize > 0 && msg.dataSize != segInfo.dataSize) {
            Logger.e("onPiece ${msg.level}-${msg.sn} size not match")
            listener?.onSynthesizerError(segInfo, segment)
        }

        // Only the first accepted header sets up the buffers; later headers leave segInfo and
        // offsets unchanged.
        if (bufArr.isEmpty()) {
            segInfo = msg
            reverseOffset = msg.attachments
            bufArr = arrayOfNulls(msg.attachments)
            lastPieceTime = System.currentTimeMillis()
        }
    }

    /**
     * With reverse set, the offset for that channel's side is reset as if it had received nothing.
     * Any channel that is not the secondary clears the primary slot.
     */
    fun removeChannel(dc: DataChannel, reverse: Boolean = false) {
        dc.handler = null
        if (dc == secondaryChannel) {
            secondaryChannel = null
            if(reverse) {
                reverseOffset = if (segInfo.attachments <= 0) LOAD_COMPLETE_OFFSET else segInfo.attachments
            }
        } else {
            primaryChannel = null
            if(reverse) {
                forwardOffset = -1
            }
        }
        // Losing the last channel triggers the timeout path immediately.
        if (noChannels()) {
            onTimeout(false, true)
        }
    }

    fun terminate(segment: SegmentBase) {
        Logger.w("syn terminate")
        this.segment = segment
        onTimeout(false, false)
    }

    /**
     * Runs from timer tasks, channel removal and terminate; once destroyed it does nothing.
     */
    fun onTimeout(reverse: Boolean = false, needRestart: Boolean = true) {
        if (destroyed) return
        val sn = segInfo.sn
        val level = segInfo.level
        val dataSize = segInfo.dataSize
        val attachments = segInfo.attachments
        // Without a header nothing can be resumed, so the load fails outright.
        if (dataSize == 0 || lastPieceTime == 0L) {
            Logger.w("syn load timeout $level-$sn url ${segment?.urlString}")
            listener?.onSynthesizerError(segInfo, segment)
            return
        }

        // When the remaining peers look fast enough, a further task is scheduled instead of
        // switching to HTTP.
        if (reverse && lastPieceTime > 0) {
            Logger.w("syn ${getLoadedPieces()} of $attachments packets loaded")
            if (shouldWaitRemain(httpLoadTime)) {
                waitingRemain = true
                Logger.i("syn wait for remain ${httpLoadTime + 200}")
                scheduleTask(httpLoadTime + 200, false)
                return
            }
        }
        // Cancels only the slower of the attached channels and keeps the other.
        if (needRestart) {
            arrayOf(primaryChannel, secondaryChannel).filterNotNull().minByOrNull { it.getSpeed() }?.apply {
                Logger.w("timeout while downloading from ${peerId}, ${pieceMsg.attachments - remainPackets} of ${pieceMsg.attachments} packets loaded pieceMsg ${pieceMsg.sn}")
                cancel(false)
            }
        }
        if(rangeSupported && segment?.urlString != null) {
            // The range request is attempted once; later timeouts just return while rangeSupported
            // holds.
            if(!rangeReqTaken) {
                val headers = segment?.headers
                var startPos = 0
                var endPos = 0
                headers?.let {
                    val rangeHeader = headers["Range"]
                    if(rangeHeader != null) {
                        // An existing header such as "bytes=100-" gives startPos 100 and endPos 0,
                        // meaning open-ended.
                        val pos = rangeHeader.substring("bytes=".length).split("-")
                        startPos = if (pos[0] == "") 0 else pos[0].toInt()
                        endPos = if (pos.size == 2 && pos[1] != "") pos[1].toInt() else 0
                    }
                }
                val forward = forwardOffset
                val reverse = reverseOffset
                val lastPos = if(endPos > 0) endPos else dataSize - 1
                var start = startPos
                val total = dataSize / PIECE_SIZE
                val tail = dataSize % PIECE_SIZE
                val count = if(tail > 0) total + 1 else total
                if (forward >= 0) {
                    // Skips every piece already stored from the head.
                    start += (forward + 1) * PIECE_SIZE
                }
                var rangeVal = "bytes=$start-"
                if (reverse < 0 || reverse >= count) {
                    if (endPos != 0) {
                        rangeVal += endPos
                    }
                } else {
                    // Ends just before the first tail piece: with dataSize 2P + 100 (P is
                    // PIECE_SIZE), count 3, tail 100 and reverse 2, end is 2P + 99 - 100 = 2P - 1,
                    // the last byte of piece 1.
                    val end = lastPos - ((if (tail > 0) tail else PIECE_SIZE) + (count - reverse - 1) * PIECE_SIZE)
                    rangeVal += end
                }
                // A request for the whole body leaves the headers untouched.
                if (rangeVal != "bytes=0-") {
                    (headers as MutableMap)["Range"] = rangeVal
                }
                val statTime = System.currentTimeMillis()
                cancelDownloads()

                Logger.i("continue download $level-$sn from ${segment?.urlString} range: $rangeVal")
                rangeReqTaken = true
                val seg = SegmentBase(sn, segInfo.segId, level, segment!!.urlString)
                // Index of the first piece the HTTP body is expected to begin with.
                var forwardOffset = forward + 1
                try {
                    val resp = HttpSegmentLoader
                        .loadSegmentSync(seg, headers, config.okHttpClient)
                    val contentLength = resp.contentLength()
                    // A body as long as the whole segment despite a range header means the range
                    // was ignored, so the data is treated as starting at piece 0.
                    if(contentLength.toInt() == segInfo.dataSize && rangeVal != "bytes=0-") {
                        Logger.w("syn range request $sn resp whole ts, range $rangeVal")
                        forwardOffset = 0
                    }
                    val remainListener = RemainBufferListener(
                        this,
                        contentLength,
                        statTime,
                        forwardOffset)
                    val pis = ProgressInputStream(resp, remainListener)
                    pis.readBytes()
                } catch (e: Exception) {
                    // Failures after destroy are not reported.
                    if(!destroyed) {
                        Logger.e(ResponseBodyUtils.stackTraceToString(e))
                        listener?.onSynthesizerError(segInfo, seg)
                    }
                }
            }
            return
        }
        // Without range support or a URL the synthesizer gives up: if any piece arrived it reports
        // an abort, otherwise an error.
        Logger.w("syn rangeSupported $rangeSupported url ${segment?.urlString}")
        abortListeners()
        if (isActive()) {
            listener?.onSynthesizerAbort(segInfo)
        } else {
            listener?.onSynthesizerError(this.segInfo, segment)
        }
        cancelDownloads()
    }

    private fun cancelDownloads() {
        if(cancelDown) {
            return
        }
        cancelDown = true
        arrayOf(primaryChannel, secondaryChannel).filterNotNull().forEach { dc ->
            val sn = segInfo.sn
            val level = segInfo.level
            val segId = segInfo.segId
            // A cancel message goes only to channels still downloading with more than two packets
            // left and only when the segment id is known; the level field is added only for a
            // non-negative sn.
            if(segId != "" && dc.downloading && dc.remainPackets > 2) {
                Logger.i("cancel download $sn remain packets ${dc.remainPackets}")
                dc.lastRequestTime = 0L
                val map = mapOf(
                    "event" to "PIECE_CANCEL",
                    "seg_id" to segId,
                    "sn" to sn
                ).toMutableMap()
                if(sn >= 0) {
                    map["level"] = level
                }
                dc.sendMessage(map)
            }
        }
    }

    /**
     * Non-positive delays are ignored, and the reference to the previous task is overwritten
     * without cancelling it.
     */
    fun scheduleTask(delay: Long, restart: Boolean) {
        if (delay <= 0L) {
            return
        }
        val task = TimeoutTask(this, restart)
        timeoutTask = task
        try {
            timer.schedule(task, delay)
        } catch (e: Exception) {
            Logger.e(ResponseBodyUtils.stackTraceToString(e))
            onTimeout(restart, true)
        }
    }

    /**
     * Only the first listener with a matching peer id is aborted and removed.
     */
    private fun removeListenerByPeer(
        peerId: String,
        listeners: MutableList<StreamListener>
    ) {
        listeners.find { it.getPeerId() == peerId }?.apply {
            onAbort("aborted by cancel")
            synchronized(listeners) {
                for (listener in listeners) {
                    if (listener == this) {
                        Logger.i("removeStreamListener $peerId")
                        listeners.remove(listener)
                        break
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Marks reverseOffset when no header is known or after destroy; it is far larger than any
         * piece index, so isActive stays false.
         */
        const val LOAD_COMPLETE_OFFSET = 10000
    }
}
