package com.melritix.flipegramtv

/**
 * Data-class equality tells when chip, letter and query are unchanged.
 */
private data class SectionFilterState(
    val selectedChip: String?,
    val selectedLetter: Char?,
    val searchQuery: String
) {
}
