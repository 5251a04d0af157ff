/*
 * Finds where a video resource's index data lives and maps a playback time to a byte offset, for
 * MP4 and Matroska files. locate and mp4Moov work from the leading bytes alone and return a byte
 * range still to be fetched: the MP4 moov atom, or the Matroska Cues element found through the
 * SeekHead. offsetAt then reads those index bytes, from the head or from the fetched headTail
 * buffer, and turns a time in milliseconds into the byte offset of the nearest earlier keyframe or
 * cluster. All parsing is bounds-checked and returns null on malformed input. Nothing is kept
 * between calls.
 */
package com.melritix.flipegramtv.data.stream.v3

internal object StreamIndex {
    /**
     * Fetch window placed right after the mdat when the moov follows it; locate trims it to
     * offset.
     */
    const val MOOV_BYTES = 8L * 1024 * 1024
    /**
     * Fetch window starting at the Cues element, since the shown code never learns the Cues size
     * before fetching.
     */
    const val CUES_BYTES = 3L * 1024 * 1024

    data class Range(val start: Long, val end: Long) {
        val length: Long get() = end - start
    }

    /**
     * Treats offset as the resource's end. It returns null unless offset is past the bytes in hand
     * and the index starts inside the gap between data.size and offset. The end is clipped to
     * offset, so the range never reaches past the resource.
     */
    fun locate(data: ByteArray, offset: Long): Range? {
        if (data.size < 8 || offset <= data.size) return null
        val range = when {
            isEbml(data) -> matroskaCues(data)
            isMp4(data) -> mp4TrailingMoov(data, offset)
            else -> null
        } ?: return null
        // A start inside data means the index is already in hand, so no fetch is needed.
        if (range.start < data.size || range.start >= offset) return null
        return Range(range.start, minOf(offset, range.end))
    }

    /**
     * Walks the top-level atoms and returns the moov range only when the moov starts in data but
     * runs past its end. It returns null when the moov is complete, when an mdat comes first, or
     * when an atom has size 0, which extends to an unknown end.
     */
    fun mp4Moov(data: ByteArray): Range? {
        if (data.size < 8 || !isMp4(data)) return null
        var position = 0L
        while (position + 8 <= data.size) {
            val start = position.toInt()
            var size = data.u32(start)
            val name = String(data, start + 4, 4, Charsets.ISO_8859_1)
            if (size == 1L) {
                if (start + 16 > data.size) return null
                size = data.u64(start + 8)
            } else if (size == 0L) return null
            if (size < 8) return null
            if (name == "moov") {
                val end = position + size
                // A moov that fits inside data yields null, because the caller already has all of
                // it.
                return if (end <= data.size) null else Range(position, end)
            }
            if (name == "mdat") return null
            position += size
        }
        return null
    }

    /**
     * time is in milliseconds and a value of zero or less yields null. headTail holds the index
     * bytes fetched by the caller, and offset is where that fetch started.
     */
    fun offsetAt(data: ByteArray, headTail: ByteArray?, offset: Long, time: Long): Long? {
        if (data.size < 8 || time <= 0L) return null
        // Malformed tables can index past an array's end; runCatching turns any such exception
        // into null.
        return runCatching {
            when {
                isEbml(data) -> matroskaOffsetAt(data, headTail, offset, time)
                isMp4(data) -> mp4OffsetAt(data, headTail, time)
                else -> null
            }
        }.getOrNull()
    }

    /**
     * body is the index just past the header (8 or 16 bytes), and end is one past the box's last
     * byte.
     */
    private class Box(val type: String, val body: Int, val end: Int)

    /**
     * times holds stts pairs (count, delta), and sync holds 1-based stss sample numbers or null
     * when every sample is a keyframe. chunks holds stsc triples (first chunk, samples per chunk,
     * description index), and offsets holds stco/co64 file offsets of chunks.
     */
    private class Mp4Track(
        val timescale: Long,
        val video: Boolean,
        val times: LongArray,
        val sync: LongArray?,
        val chunks: LongArray,
        val offsets: LongArray,
    )

    private class MkvLayout(
        val segmentStart: Long,
        val cuesAt: Long?,
        val timestampScale: Long,
    )

    /**
     * unknown is set when every value bit is 1, which in a size field means the length is not
     * stated.
     */
    private class VInt(val value: Long, val length: Int, val unknown: Boolean)

    private fun isEbml(data: ByteArray): Boolean {
        return data[0].toInt() and 0xff == 0x1a &&
            data[1].toInt() and 0xff == 0x45 &&
            data[2].toInt() and 0xff == 0xdf &&
            data[3].toInt() and 0xff == 0xa3
    }

    /**
     * MP4 files begin with an ftyp atom, so its type sits at bytes 4 to 7.
     */
    private fun isMp4(data: ByteArray): Boolean = String(data, 4, 4, Charsets.ISO_8859_1) == "ftyp"

    private fun mp4TrailingMoov(data: ByteArray, offset: Long): Range? {
        // Walks the top-level atoms: a moov ahead of mdat means nothing trails,
        // otherwise the moov is expected right after the mdat.
        var position = 0L
        while (position + 8 <= data.size) {
            val start = position.toInt()
            var size = data.u32(start)
            val name = String(data, start + 4, 4, Charsets.ISO_8859_1)
            if (size == 1L) {
                if (start + 16 > data.size) return null
                size = data.u64(start + 8)
            } else if (size == 0L) {
                // Size 0 means the atom runs to the end of the resource, which is taken as offset.
                size = offset - position
            }
            if (size < 8) return null
            if (name == "moov") return null
            if (name == "mdat") {
                val end = position + size
                // For example, an mdat at 32 with size 1000 ends at 1032; with offset 5000 the
                // window is 1032 to 1032 + MOOV_BYTES, and locate later trims it to 5000.
                return if (end < offset) Range(end, end + MOOV_BYTES) else null
            }
            position += size
        }
        return null
    }

    private fun mp4OffsetAt(data: ByteArray, headTail: ByteArray?, time: Long): Long? {
        // Prefers the fetched headTail when it holds a moov, falling back to a moov inside the
        // head bytes.
        val source = headTail?.takeIf { it.mp4Box("moov") != null }?.let { it to it.mp4Box("moov")!! }
            ?: data.mp4Box("moov")?.let { data to it }
            ?: return null
        val bytes = source.first
        val moov = source.second
        val tracks = mutableListOf<Box>()
        var position = moov.body
        while (position + 8 <= moov.end) {
            val box = bytes.box(position, moov.end) ?: break
            if (box.type == "trak") tracks += box
            position = box.end
        }
        val parsed = tracks.mapNotNull { it.track(bytes) }
        val video = parsed.firstOrNull { it.video } ?: return null
        // Converts milliseconds to track units; for example, 2500 ms at timescale 90000 gives
        // 225000.
        val sample = video.sampleAt(time * video.timescale / 1_000) ?: return null
        val keyframe = video.syncAtOrBefore(sample)
        // Rounds the seek time back to the keyframe, so the other tracks are aligned to it rather
        // than to the requested time.
        val keyframeTime = video.timeOf(keyframe) * 1_000 / video.timescale
        // Earliest chunk offset over all tracks at the keyframe time.
        return parsed.mapNotNull { track ->
            if (track === video) track.chunkOffset(keyframe)
            else {
                // Audio and other tracks take the sample playing at the keyframe time. The
                // smallest chunk offset over all tracks is returned, so reading from there covers
                // every track.
                val target = track.sampleAt(track.timescale * keyframeTime / 1_000)
                target?.let { track.chunkOffset(it) }
            }
        }.minOrNull()
    }

    /**
     * Builds a track from mdia. It returns null if a required box is missing, the timescale is
     * zero, or any table is empty.
     */
    private fun Box.track(bytes: ByteArray): Mp4Track? {
        val media = child("mdia", bytes) ?: return null
        val header = media.child("mdhd", bytes) ?: return null
        val version = bytes[header.body].toInt() and 0xff
        // mdhd begins with 4 bytes of version and flags, then two times of 4 bytes each (version
        // 0) or 8 bytes each (version 1), then the timescale.
        val timescaleAt = header.body + 4 + if (version == 1) 16 else 8
        val timescale = bytes.u32(timescaleAt)
        if (timescale <= 0) return null
        // The handler type follows 4 bytes of version and flags and 4 pre-defined bytes; only
        // "vide" marks the track as video.
        val handler = media.child("hdlr", bytes)?.let { String(bytes, it.body + 8, 4, Charsets.ISO_8859_1) }
        val sampleTable = media.child("minf", bytes)?.child("stbl", bytes) ?: return null
        val times = bytes.table(sampleTable.child("stts", bytes) ?: return null, 2) ?: return null
        val chunkMap = bytes.table(sampleTable.child("stsc", bytes) ?: return null, 3) ?: return null
        // Without stss, sync stays null and syncAtOrBefore treats every sample as a keyframe.
        val sync = sampleTable.child("stss", bytes)?.let { bytes.table(it, 1) }
        val chunks = sampleTable.child("co64", bytes)?.let { bytes.table(it, 1, wide = true) }
            ?: sampleTable.child("stco", bytes)?.let { bytes.table(it, 1) }
            ?: return null
        if (times.isEmpty() || chunkMap.isEmpty() || chunks.isEmpty()) return null
        return Mp4Track(timescale, handler == "vide", times, sync, chunkMap, chunks)
    }

    /**
     * Returns the 0-based sample playing at time, using the stts runs. A time past the last run
     * yields the last sample, and a track with no samples yields null.
     */
    private fun Mp4Track.sampleAt(time: Long): Long? {
        var first = 0L
        var sample = 0L
        repeat(times.size / 2) { item ->
            val count = times[item * 2]
            val delta = times[item * 2 + 1]
            // Example: runs (10, 100) and (5, 200) at time 1300. The first run covers 0 to 1000,
            // so sample = 1000 and first = 10, and the result is 10 + 300 / 200 = 11.
            if (delta > 0 && time < sample + count * delta) return first + (time - sample) / delta
            sample += count * delta
            first += count
        }
        return first.takeIf { it > 0 }?.minus(1)
    }

    /**
     * Inverse of sampleAt. A sample past every run returns the total duration.
     */
    private fun Mp4Track.timeOf(sample: Long): Long {
        var remaining = sample
        var time = 0L
        repeat(times.size / 2) { item ->
            val count = times[item * 2]
            val delta = times[item * 2 + 1]
            if (remaining < count) return time + remaining * delta
            time += count * delta
            remaining -= count
        }
        return time
    }

    private fun Mp4Track.syncAtOrBefore(sample: Long): Long {
        val keyframes = sync ?: return sample
        // stss numbers are 1-based. If the first keyframe is already after sample, that first
        // keyframe is returned rather than nothing.
        var keyframe = keyframes.firstOrNull()?.minus(1) ?: return sample
        for (entry in keyframes) {
            val candidate = entry - 1
            if (candidate > sample) break
            keyframe = candidate
        }
        return keyframe.coerceAtLeast(0L)
    }

    /**
     * Each stsc entry covers chunks up to the next entry's first chunk. The last entry runs to
     * offsets.size, via offsets.size + 1 as the exclusive bound.
     */
    private fun Mp4Track.chunkOffset(sample: Long): Long? {
        var start = 0L
        repeat(chunks.size / 3) { item ->
            val chunk = chunks[item * 3]
            val count = chunks[item * 3 + 1]
            val next = chunks.getOrNull((item + 1) * 3) ?: (offsets.size + 1L)
            if (count > 0 && next > chunk) {
                val samples = (next - chunk) * count
                if (sample < start + samples) {
                    // Example: entries (1, 2) and (3, 1) with 5 offsets. Sample 5 passes the first
                    // 4 samples, then gets index (3 - 1) + (5 - 4) / 1 = 3, which is offsets[3].
                    val index = (chunk - 1) + (sample - start) / count
                    return offsets.getOrNull(index.toInt())
                }
                start += samples
            }
        }
        return null
    }

    /**
     * Skips the EBML header, then steps through the Segment's top-level children. It stops at the
     * first Cluster, since media data follows it. The first SeekHead decides the answer: its Cues
     * entry, or null if it has none.
     */
    private fun matroskaCues(data: ByteArray): Range? {
        val headerId = data.vint(0, keep = true) ?: return null
        val headerSize = data.vint(headerId.length, keep = false) ?: return null
        // The header body length is taken from its size field; position is then the Segment's ID.
        var position = headerId.length + headerSize.length + headerSize.value.toInt()
        val segmentId = data.vint(position, keep = true) ?: return null
        if (segmentId.value != SEGMENT) return null
        val segmentSize = data.vint(position + segmentId.length, keep = false) ?: return null
        val segmentStart = position + segmentId.length + segmentSize.length
        position = segmentStart
        while (position < data.size) {
            val elementId = data.vint(position, keep = true) ?: return null
            val elementSize = data.vint(position + elementId.length, keep = false) ?: return null
            val body = position + elementId.length + elementSize.length
            if (elementId.value == CLUSTER) return null
            if (elementId.value == SEEK_HEAD) {
                // The SeekHead may be cut off by the end of data, so it is scanned only up to the
                // bytes in hand.
                val relative = data.seekHeadCues(body, minOf(data.size.toLong(), body + elementSize.value).toInt()) ?: return null
                return Range(
                    segmentStart + relative,
                    segmentStart + relative + CUES_BYTES,
                )
            }
            // An element of unknown size cannot be stepped over.
            if (elementSize.unknown) return null
            position = body + elementSize.value.toInt()
        }
        return null
    }

    /**
     * Reuses matroskaLayout to find the Cues position and timestamp scale. It reads the Cues from
     * headTail when that buffer was fetched from exactly the Cues start, or from data when the
     * Cues start lies inside it.
     */
    private fun matroskaOffsetAt(data: ByteArray, headTail: ByteArray?, offset: Long, time: Long): Long? {
        val layout = matroskaLayout(data) ?: return null
        val start = layout.cuesAt ?: return null
        val cueData: ByteArray
        val cuePosition: Int
        if (headTail != null && offset == start) {
            cueData = headTail
            cuePosition = 0
        } else if (start < data.size) {
            cueData = data
            cuePosition = start.toInt()
        } else return null
        // Milliseconds to Matroska ticks; for example, 5000 ms at the default scale of 1,000,000
        // ns gives 5000.
        val target = time * 1E6 / layout.timestampScale
        val relative = cueData.cueBefore(cuePosition, target) ?: return null
        // CueClusterPosition is relative to the Segment body, so the Segment start is added back.
        return layout.segmentStart + relative
    }

    /**
     * Like matroskaCues, but ends the walk instead of failing. It also reads TimestampScale from
     * Info when the whole Info element is in data, and keeps the 1,000,000 ns default otherwise.
     */
    private fun matroskaLayout(data: ByteArray): MkvLayout? {
        val headerId = data.vint(0, keep = true) ?: return null
        val headerSize = data.vint(headerId.length, keep = false) ?: return null
        var position = headerId.length + headerSize.length + headerSize.value.toInt()
        val segmentId = data.vint(position, keep = true) ?: return null
        if (segmentId.value != SEGMENT) return null
        val segmentSize = data.vint(position + segmentId.length, keep = false) ?: return null
        val segmentStart = position + segmentId.length + segmentSize.length
        var timestampScale = 1_000_000L
        var cuesAt: Long? = null
        position = segmentStart
        while (position < data.size) {
            val elementId = data.vint(position, keep = true) ?: break
            val elementSize = data.vint(position + elementId.length, keep = false) ?: break
            val body = position + elementId.length + elementSize.length
            // Past a Cluster or an element of unknown size, no further top-level element can be
            // located.
            if (elementId.value == CLUSTER || elementSize.unknown) break
            val end = body + elementSize.value
            if (elementId.value == SEEK_HEAD && cuesAt == null) {
                cuesAt = data.seekHeadCues(body, minOf(data.size.toLong(), end).toInt())?.plus(segmentStart)
            }
            if (elementId.value == INFO && end <= data.size) {
                var inner = body
                while (inner < end) {
                    val childId = data.vint(inner, keep = true) ?: break
                    val childSize = data.vint(inner + childId.length, keep = false) ?: break
                    val valueStart = inner + childId.length + childSize.length
                    // A zero scale is ignored so that later division cannot be by zero.
                    if (childId.value == TIMESTAMP_SCALE) data.uint(valueStart, childSize.value)?.takeIf { it > 0 }?.let { timestampScale = it }
                    inner = valueStart + childSize.value.toInt()
                }
            }
            if (end > data.size) break // The element runs past the available bytes.
            position = end.toInt()
        }
        return MkvLayout(segmentStart.toLong(), cuesAt, timestampScale)
    }

    /**
     * Returns the SeekPosition of the first Seek entry whose SeekID equals the Cues ID. Entries
     * extending past the array are skipped.
     */
    private fun ByteArray.seekHeadCues(start: Int, end: Int): Long? {
        var position = start
        while (position < end) {
            val entryId = vint(position, keep = true) ?: return null
            val entrySize = vint(position + entryId.length, keep = false) ?: return null
            val entryStart = position + entryId.length + entrySize.length
            position = entryStart + entrySize.value.toInt()
            // position is already advanced here, so continue moves to the next entry.
            if (entryId.value != SEEK || position > size) continue
            var id = -1L
            var relative = -1L
            var inner = entryStart
            while (inner < position) {
                val fieldId = vint(inner, keep = true) ?: break
                val fieldSize = vint(inner + fieldId.length, keep = false) ?: break
                val valueStart = inner + fieldId.length + fieldSize.length
                val fieldLength = fieldSize.value.toInt()
                inner = valueStart + fieldLength
                if (inner > size || fieldLength > 8) break
                var value = 0L
                // Reads the field as a big-endian integer of up to 8 bytes. SeekID keeps its
                // marker bits, matching the form of the ID constants.
                for (offset in 0 until fieldLength) value = value shl 8 or (this[valueStart + offset].toLong() and 0xff)
                when (fieldId.value) {
                    SEEK_ID -> id = value
                    SEEK_POSITION -> relative = value
                }
            }
            if (id == CUES && relative >= 0) return relative
        }
        return null
    }

    /**
     * Picks the latest CuePoint whose time is at or before target, taking the first
     * CueClusterPosition found in that point.
     */
    private fun ByteArray.cueBefore(start: Int, time: Double): Long? {
        val rootId = vint(start, keep = true) ?: return null
        if (rootId.value != CUES) return null
        val rootSize = vint(start + rootId.length, keep = false) ?: return null
        var position = start + rootId.length + rootSize.length
        // bounded means the whole Cues element is in this array, so every CuePoint has been seen.
        val bounded = !rootSize.unknown && position + rootSize.value <= size
        val end = if (bounded) (position + rootSize.value).toInt() else size
        var bestTime = -1L
        var best: Long? = null
        var stoppedAfterTime = false
        while (position < end) {
            val pointId = vint(position, keep = true) ?: break
            val pointSize = vint(position + pointId.length, keep = false) ?: break
            val pointStart = position + pointId.length + pointSize.length
            val pointEnd = pointStart + pointSize.value
            if (pointSize.unknown || pointEnd > end) break
            position = pointEnd.toInt()
            if (pointId.value != CUE_POINT) continue
            var cueTime: Long? = null
            var cueRelative: Long? = null
            var inner = pointStart
            while (inner < pointEnd) {
                val fieldId = vint(inner, keep = true) ?: break
                val fieldSize = vint(inner + fieldId.length, keep = false) ?: break
                val valueStart = inner + fieldId.length + fieldSize.length
                val fieldEnd = valueStart + fieldSize.value
                if (fieldEnd > pointEnd) break
                inner = fieldEnd.toInt()
                if (fieldId.value == CUE_TIME) cueTime = uint(valueStart, fieldSize.value)
                else if (fieldId.value == CUE_TRACK_POSITIONS && cueRelative == null) {
                    var nested = valueStart
                    while (nested < fieldEnd) {
                        val childId = vint(nested, keep = true) ?: break
                        val childSize = vint(nested + childId.length, keep = false) ?: break
                        val childValue = nested + childId.length + childSize.length
                        if (childId.value == CUE_CLUSTER_POSITION) {
                            cueRelative = uint(childValue, childSize.value)
                            break
                        }
                        nested = childValue + childSize.value.toInt()
                    }
                }
            }
            if (cueTime == null || cueRelative == null) continue
            // Cues are not assumed to be sorted; later points are still scanned.
            if (cueTime > time) {
                stoppedAfterTime = true
                continue
            }
            // With equal times, the later point wins because of >=.
            if (cueTime >= bestTime) {
                bestTime = cueTime
                best = cueRelative
            }
        }
        // When the Cues are cut off and no later cue was seen, a closer cue might lie in the
        // missing bytes, so null is returned instead.
        return best.takeIf { stoppedAfterTime || bounded }
    }

    /**
     * Decodes an EBML variable-length integer. The count of leading zero bits in the first byte,
     * plus 1, gives its length in bytes. keep = true keeps the marker bit, as needed for IDs, and
     * keep = false strips it, as needed for sizes.
     */
    private fun ByteArray.vint(position: Int, keep: Boolean): VInt? {
        if (position >= size) return null
        val first = this[position].toInt() and 0xff
        if (first == 0) return null
        // Example: a first byte of 0x1a has 27 leading zeros as an Int, so 27 - 32 + 8 + 1 = 4
        // bytes.
        val length = Integer.numberOfLeadingZeros(first) - Int.SIZE_BITS + Byte.SIZE_BITS + 1
        if (length > 8 || position + length > size) return null
        // Example: 0x81 with keep = false gives length 1 and value 0x81 and 0x7f = 1.
        var value = if (keep) first.toLong() else (first and (0xff shr length)).toLong()
        val maximum = 0xff shr length
        // IDs never report unknown; only a size can be unknown.
        var unknown = (first and maximum) == maximum
        for (offset in 1 until length) {
            val next = this[position + offset].toInt() and 0xff
            unknown = unknown && next == 0xff
            value = value shl 8 or next.toLong()
        }
        return VInt(value, length, if (keep) false else unknown)
    }

    /**
     * Big-endian unsigned value of 1 to 8 bytes. Other lengths, or bytes past the end, give null.
     */
    private fun ByteArray.uint(position: Int, byteCount: Long): Long? {
        if (byteCount !in 1L..8L || position + byteCount > size) return null
        var value = 0L
        repeat(byteCount.toInt()) { offset -> value = value shl 8 or (this[position + offset].toLong() and 0xff) }
        return value
    }

    /**
     * Scans only the top level of the array for the first box of this type.
     */
    private fun ByteArray.mp4Box(type: String): Box? {
        var position = 0L
        while (position + 8 <= size) {
            val box = box(position.toInt(), size) ?: return null
            if (box.type == type) return box
            position = box.end.toLong()
        }
        return null
    }

    private fun Box.child(type: String, bytes: ByteArray): Box? {
        var position = body
        while (position + 8 <= end) {
            val box = bytes.box(position, end) ?: return null
            if (box.type == type) return box
            position = box.end
        }
        return null
    }

    /**
     * Size 1 means a 64-bit size follows the type; size 0 means the box runs to limit. A box that
     * is shorter than its own header or crosses limit gives null.
     */
    private fun ByteArray.box(position: Int, limit: Int): Box? {
        if (position + 8 > limit) return null
        var size = u32(position)
        var header = 8
        if (size == 1L) {
            if (position + 16 > limit) return null
            size = u64(position + 8)
            header = 16
        } else if (size == 0L) size = (limit - position).toLong()
        if (size < header || position + size > limit) return null
        return Box(String(this, position + 4, 4, Charsets.ISO_8859_1), position + header, (position + size).toInt())
    }

    /**
     * Reads a full-box table: 4 bytes of version and flags, a 4-byte entry count, then count
     * entries of values fields each. The fields are 4 bytes wide, or 8 bytes when wide is set.
     */
    private fun ByteArray.table(box: Box, values: Int, wide: Boolean = false): LongArray? {
        if (box.body + 8 > box.end) return null
        val count = u32(box.body + 4)
        val size = (if (wide) 8 else 4).toLong()
        // Rejects a count whose entries would not fit in the box body, before anything is
        // allocated.
        if (count * values * size > box.end - box.body - 8) return null
        var position = box.body + 8
        return LongArray((count * values).toInt()) {
            (if (wide) u64(position) else u32(position)).also { position += size.toInt() }
        }
    }

    private fun ByteArray.u32(position: Int): Long {
        return (this[position].toLong() and 0xff shl 24) or
            (this[position + 1].toLong() and 0xff shl 16) or
            (this[position + 2].toLong() and 0xff shl 8) or
            (this[position + 3].toLong() and 0xff)
    }

    /**
     * Large 64-bit sizes wrap to negative, which the size checks in box and the walkers then
     * reject.
     */
    private fun ByteArray.u64(position: Int): Long = (u32(position) shl 32) or u32(position + 4)

    /**
     * Matroska element IDs, written with their marker bits kept, in the form vint returns for keep
     * = true.
     */
    private const val SEGMENT = 0x18538067L
    private const val SEEK_HEAD = 0x114d9b74L
    private const val SEEK = 0x4dbbL
    private const val SEEK_ID = 0x53abL
    private const val SEEK_POSITION = 0x53acL
    private const val CUES = 0x1c53bb6bL
    private const val CUE_POINT = 0xbbL
    private const val CUE_TIME = 0xb3L
    private const val CUE_TRACK_POSITIONS = 0xb7L
    private const val CUE_CLUSTER_POSITION = 0xf1L
    private const val INFO = 0x1549a966L
    private const val TIMESTAMP_SCALE = 0x2ad7b1L
    private const val CLUSTER = 0x1f43b675L
}
