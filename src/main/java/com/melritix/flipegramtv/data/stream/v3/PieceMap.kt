package com.melritix.flipegramtv.data.stream.v3

/** Cumulative offsets for a sequence of consecutive pieces. */
class PieceMap(sizes: List<Long>) {
    /** Byte length of each piece (non-negative). Piece i spans [starts[i], starts[i] + sizes[i]). */
    val sizes: List<Long> = sizes.map { if (it < 0) 0L else it }

    /** Prefix lengths: cumulative bytes before piece i (size = count). */
    private val starts: LongArray
    val total: Long

    init {
        // Sizes [4, 0, 6] give starts [0, 4, 4] and a total of 10.
        val arr = LongArray(this.sizes.size)
        var acc = 0L
        for (i in this.sizes.indices) {
            arr[i] = acc
            acc += this.sizes[i]
        }
        starts = arr
        total = acc
    }

    data class Spot(val index: Int, val offset: Long) {
        val offsetInPiece: Long get() = offset
    }

    /**
     * Finds the piece that contains the given byte offset. Offsets before the start map to the
     * first piece, offsets past the end map to the end of the last piece.
     */
    fun findPiece(fileOffset: Long): Spot {
        locate(fileOffset)?.let { return it }
        if (sizes.isEmpty() || fileOffset < 0L) {
            return Spot(0, 0L)
        }
        // Here the offset equals the last piece's size, one past its final byte.
        return Spot(sizes.lastIndex, sizes.last())
    }

    fun locate(fileOffset: Long): Spot? {
        // The end offset total is excluded, so an empty map always returns null.
        if (fileOffset < 0L || fileOffset >= total) return null
        var lo = 0
        var hi = starts.size - 1
        while (lo < hi) {
            // Rounding mid up lets lo = mid always make progress, and the search ends on the last
            // start not above fileOffset.
            val mid = (lo + hi + 1) ushr 1
            if (starts[mid] <= fileOffset) lo = mid else hi = mid - 1
        }
        var idx = lo
        // Skip empty pieces that share the same start offset.
        while (idx < sizes.size && fileOffset - starts[idx] >= sizes[idx]) {
            idx++
        }
        if (idx >= sizes.size) return null
        return Spot(idx, fileOffset - starts[idx])
    }

    fun leftInPiece(fileOffset: Long): Long {
        val spot = locate(fileOffset) ?: return 0L
        // With sizes [4, 6], offset 5 is piece 1 at offset 1, leaving 5.
        return sizes[spot.index] - spot.offset
    }

    fun startOf(index: Int): Long {
        if (index < 0 || index >= starts.size) return 0L
        return starts[index]
    }

    val count: Int get() = sizes.size
}
