/*
 * Sorts multipart part descriptors in ascending part-number order by boxing each number and
 * delegating to Kotlin's compareValues.
 */
package com.melritix.flipegramtv.data.stream.v2.multipart.detector;

import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartPartDescriptor;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Comparador ordenando los descriptores por su número de parte.
 */
final class PartNumberComparator implements Comparator<MultipartPartDescriptor> {
    @Override
    public final int compare(MultipartPartDescriptor a, MultipartPartDescriptor b) {
        // Equal part numbers compare as 0.
        return ComparisonsKt.compareValues(Integer.valueOf(a.getPartNumber()), Integer.valueOf(b.getPartNumber()));
    }
}
