/*
 * Sits between an extractor and one track output. Each format is replaced by whatever the route
 * function returns before it reaches the inner track, while sample bytes and sample metadata pass
 * through untouched. Only format() changes, so the samples stay exactly as the extractor wrote
 * them and only their description differs.
 */
package com.melritix.flipegramtv.ui.player.format;

import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.TrackOutput;

import java.io.IOException;
import kotlin.jvm.functions.Function1;

public final class DolbyVisionBaseLayer$RoutedTrack
implements TrackOutput {

  public final int sampleData(DataReader datareader, int i, boolean flag, int j) throws IOException {
    datareader.getClass();
    return inner.sampleData(datareader, i, flag, j);
  }

  public final void format(Format format) {
    format.getClass();
    // The routed result, not the original, is what the inner track sees; e.g. if route returns its
    // input, the track behaves as if unwrapped.
    Format format1 = (Format)route.invoke(format);
    inner.format(format1);
  }

  public final void sampleMetadata(long l, int i, int j, int k, androidx.media3.extractor.TrackOutput.CryptoData cryptodata) {
    inner.sampleMetadata(l, i, j, k, cryptodata);
  }

  public final void sampleData(ParsableByteArray parsablebytearray, int i, int j) {
    parsablebytearray.getClass();
    inner.sampleData(parsablebytearray, i, j);
  }

  public final TrackOutput inner;
  public final Function1<Format, Format> route;



  public DolbyVisionBaseLayer$RoutedTrack(TrackOutput trackoutput, Function1<Format, Format> formatroute) {
    inner = trackoutput;
    route = formatroute;
  }
}
