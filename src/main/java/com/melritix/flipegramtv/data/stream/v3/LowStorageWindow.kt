/*
 * Range arithmetic for keeping only a bounded slice of a file on disk. Ranges are half-open byte
 * spans; merge turns them into a sorted, non-overlapping list, and bytes sums that list against a
 * budget of the window plus SLACK_BYTES. plan decides how much to request next and whether stored
 * data must be dropped first. onDisk classifies a read of stored data, and shouldRoll and
 * rollStart say when and where to restart the window. No function keeps state: callers pass the
 * current ranges in and store the returned ones.
 */
package com.melritix.flipegramtv.data.stream.v3

object LowStorageWindow {

    const val MIN_WINDOW_BYTES = 32L * 1024 * 1024

    const val WINDOW_BYTES = 128L * 1024 * 1024

    /**
     * Extra room allowed above the window before plan insists on deleting first.
     */
    const val SLACK_BYTES = 16L * 1024 * 1024

    const val ALIGN_BYTES = 1L * 1024 * 1024

    const val BACK_BYTES = 2L * 1024 * 1024

    /**
     * Distance before a range's end at which shouldRoll fires; plan also accepts growth only if it
     * is larger than this, and deletes instead.
     */
    const val ROLL_MARGIN_BYTES = 4L * 1024 * 1024

    const val INDEX_TAIL_BYTES = 8L * 1024 * 1024

    /**
     * Half-open [start, end); a range with end <= start has no length, and merge drops it.
     */
    data class Range(val start: Long, val end: Long) {
        val length: Long get() = end - start
    }

    data class OnDisk(val use: Use, val ranges: List<Range>) {
        /**
         * Read serves from disk only; ReadAndFollow serves and can go on without deleting;
         * ReadThenRoll serves a large span although the next plan needs a delete; Fetch leaves the
         * ranges as they were.
         */
        enum class Use { Read, ReadAndFollow, ReadThenRoll, Fetch }
    }

    /**
     * limit holds a byte count measured from the requested position, not an end offset.
     */
    data class Request(val limit: Long, val deleteFirst: Boolean, val ranges: List<Range>)

    /**
     * Merging first counts overlaps once: [0,10) and [5,15) give 15.
     */
    fun bytes(ranges: List<Range>): Long = merge(ranges).sumOf { it.length }

    /**
     * The second field is taken as given unless position lies in the tail, in which case the range
     * runs to size.
     */
    fun indexRange(position: Long, length: Long, size: Long): Range =
        Range(position, if (nearTheEnd(position, size)) size else length)

    /**
     * A negative need becomes 0, and the result is capped at free plus BACK_BYTES: 50 MiB needed
     * with 10 MiB free gives 12 MiB.
     */
    fun roomNeeded(needed: Long, free: Long): Long =
        minOf(if (needed < 0) 0L else needed, free + BACK_BYTES)

    fun merge(ranges: List<Range>): List<Range> {
        val out = ArrayList<Range>()
        // Empty ranges are dropped and touching ranges are joined: [0,4), [4,6), [10,12) become
        // [0,6), [10,12).
        for (range in ranges.filter { it.length > 0L }.sortedBy { it.start }) {
            val last = out.lastOrNull()
            if (last != null && range.start <= last.end) {
                out[out.size - 1] = Range(last.start, maxOf(last.end, range.end))
            } else {
                out.add(range)
            }
        }
        return out
    }

    /**
     * An unknown size (<= 0), or a position at or past size, never counts as near the end.
     */
    fun nearTheEnd(position: Long, size: Long): Boolean =
        size > 0 && position < size && size - position <= INDEX_TAIL_BYTES

    fun onDisk(
        current: List<Range>,
        position: Long,
        length: Long,
        fileSize: Long,
        windowBytes: Long
    ): OnDisk {
        if (length <= 0L) return OnDisk(OnDisk.Use.Fetch, current)
        // The read is clipped to a known file size.
        val end = if (fileSize > 0) minOf(fileSize, position + length) else position + length

        // Tail reads are served from disk and recorded without any budget check.
        if (nearTheEnd(position, fileSize)) {
            return OnDisk(OnDisk.Use.Read, merge(current + indexRange(position, end, fileSize)))
        }

        val withRead = merge(current + Range(position, end))
        if (fileSize > 0 && end >= fileSize) return OnDisk(OnDisk.Use.Read, withRead)

        // Plans from the read's end; if the next window fits without deletion, the reader can
        // carry on.
        if (!plan(withRead, end, fileSize, windowBytes).deleteFirst) {
            return OnDisk(OnDisk.Use.ReadAndFollow, withRead)
        }

        // Over budget: a span above 5 MiB is still read before rolling, while a smaller one is
        // fetched and not recorded.
        return if (end - position > 5L * 1024 * 1024) {
            OnDisk(OnDisk.Use.ReadThenRoll, withRead)
        } else {
            OnDisk(OnDisk.Use.Fetch, current)
        }
    }

    fun plan(
        currentRanges: List<Range>,
        position: Long,
        fileSize: Long,
        windowBytes: Long,
        index: Boolean = false
    ): Request {
        var limit = position + windowBytes
        if (fileSize > 0) limit = minOf(fileSize, limit)
        // A non-positive span, for example when position is at or past fileSize, still requests 1
        // byte.
        val requestBytes = (limit - position).takeIf { it > 0 } ?: 1L
        val fresh = Range(position, limit)

        val afterCandidate = merge(currentRanges + fresh)
        // An index plan discards all stored ranges and keeps only the fresh one.
        if (index) return Request(requestBytes, true, listOf(fresh))
        if (bytes(afterCandidate) <= windowBytes + SLACK_BYTES) {
            return Request(requestBytes, false, afterCandidate)
        }

        val merged = merge(currentRanges)

        // If position lies inside a stored range, that range grows into the leftover budget: with
        // a 128 MiB window, [0,100 MiB) stored and position 90 MiB, spare is 44 MiB, growLimit is
        // 144 MiB and 54 MiB is requested without deletion.
        val current = merged.firstOrNull { position >= it.start && position < it.end }
        if (current != null) {
            val spare = (windowBytes + SLACK_BYTES - bytes(merged)).coerceAtLeast(0L)
            val growLimit = if (fileSize > 0) {
                minOf(fileSize, current.end + spare)
            } else {
                current.end + spare
            }
            val growLength = growLimit - position
            // Growth of 4 MiB or less falls through to deleting.
            if (growLength > ROLL_MARGIN_BYTES) {
                return Request(growLength, false, merge(merged + Range(position, growLimit)))
            }
        }

        // Everything stored is to be deleted, and only the fresh window is kept.
        return Request(requestBytes, true, listOf(fresh))
    }

    /**
     * Checks only that adding the tail range keeps the merged total within window plus slack.
     */
    fun probeFits(
        current: List<Range>,
        position: Long,
        length: Long,
        fileSize: Long,
        windowBytes: Long
    ): Boolean =
        bytes(current + indexRange(position, length, fileSize)) <= windowBytes + SLACK_BYTES

    /**
     * Backs off 2 MiB and then aligns down to 1 MiB: 5.5 MiB gives 3 MiB, and any position under 3
     * MiB gives 0.
     */
    fun rollStart(position: Long): Long {
        val back = (position - BACK_BYTES).coerceAtLeast(0L)
        return back - back % ALIGN_BYTES
    }

    /**
     * False when position is outside every range or its range already reaches a known file end;
     * with [0,128 MiB) stored, position 125 MiB gives true.
     */
    fun shouldRoll(position: Long, ranges: List<Range>, fileSize: Long): Boolean {
        val current = merge(ranges).firstOrNull { position >= it.start && position < it.end }
            ?: return false
        if (fileSize > 0 && current.end >= fileSize) return false
        return position >= current.end - ROLL_MARGIN_BYTES
    }

    /**
     * Free space minus the reserve and back-off, clamped to 32 to 128 MiB, so the result can be 32
     * MiB even when less than that is actually free.
     */
    fun windowBytes(freeDiskBytes: Long, reserveBytes: Long): Long =
        (freeDiskBytes - reserveBytes - BACK_BYTES)
            .coerceIn(MIN_WINDOW_BYTES, WINDOW_BYTES)
}
