/*
 * Passes every extractor callback straight to the inner output. The one exception is a track of
 * type 2, which is handed back wrapped so that its formats pass through the route function first.
 * endTracks and seekMap are forwarded unchanged.
 */
package com.melritix.flipegramtv.ui.player.format;

import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.common.Format;
import kotlin.jvm.functions.Function1;

public final class DolbyVisionBaseLayer$RoutedOutput
implements ExtractorOutput {

  public final void endTracks() {
    inner.endTracks();
  }

  public final void seekMap(SeekMap seekmap) {
    seekmap.getClass();
    inner.seekMap(seekmap);
  }

  // Only video tracks (type 2) get their format routed
  public final TrackOutput track(int i, int j) {
    TrackOutput trackoutput = inner.track(i, j);
    // getClass() throws NullPointerException here if the inner output returned null, so a null
    // track is never wrapped.
    trackoutput.getClass();
    if (j == 2){
         trackoutput =  new DolbyVisionBaseLayer$RoutedTrack(trackoutput, route);}
    return trackoutput;
  }


  public final ExtractorOutput inner;
  public final Function1<Format, Format> route;




  public DolbyVisionBaseLayer$RoutedOutput(ExtractorOutput extractoroutput, Function1<Format, Format> formatroute) {
    inner = extractoroutput;
    route = formatroute;
  }
}
