/*
 * Bundles three derived item views: an A–Z list, an insertion-ordered letter-to-index map, and a
 * latest-items list.
 */
package com.melritix.flipegramtv

import java.util.LinkedHashMap

private data class SectionDerivedData(
    val itemsSortedAZ: List<ListItem>,
    val alphabetIndexMap: LinkedHashMap<Char, Int>,
    val latest100: List<ListItem>
) {
}
