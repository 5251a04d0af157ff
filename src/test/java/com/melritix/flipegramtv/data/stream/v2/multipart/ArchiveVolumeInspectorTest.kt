package com.melritix.flipegramtv.data.stream.v2.multipart

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The background pre-filter tells stored volumes from compressed ones by their first bytes. */
class ArchiveVolumeInspectorTest {

    private fun media(name: String) = File("stubs/tdlib-data/media/$name").readBytes()

    @Test
    fun storedVolumesPassAndCompressedOnesAreRefused() {
        val sevenZip = media("El.Regreso.2020.7z.001")
        val stored = ArchiveVolumeInspector.inspectVolume(sevenZip, volumeIndex = 0, volumeCount = 2, volumeSize = sevenZip.size.toLong())
        assertEquals(VolumeInspectionResult.SevenZipStore(32L, 0L, 11603L, isFirstVolume = true, isLastVolume = false), stored)

        val split = media("La.Travesia.2019.mkv.001")
        assertEquals(VolumeInspectionResult.PureSplit, ArchiveVolumeInspector.inspectVolume(split, null, 0, 2, split.size.toLong()))

        // Without the video's own header after the 7z start header, the stream is packed.
        val packed = sevenZip.copyOf().also { it.fill(0x5D, 32, it.size) }
        assertTrue(ArchiveVolumeInspector.inspectVolume(packed, null, 0, 2, packed.size.toLong()) is VolumeInspectionResult.Unsupported)
    }
}
