/*
 * Wraps one extractor so that, once init runs, every track it opens goes through a RoutedOutput
 * carrying this route; sniffing, reading, seeking and release are forwarded unchanged. Routing is
 * set up only in init, so the extractor must be initialised through this wrapper for its video
 * formats to reach DolbyVisionBaseLayer.route.
 */
package com.melritix.flipegramtv.ui.player.format;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.common.Format;
import kotlin.jvm.functions.Function1;

import java.io.IOException;

public final class DolbyVisionBaseLayer$Wrapped implements Extractor {

  public final void seek(long l, long l1)
    {
        inner.seek(l, l1);
    }

  public final boolean sniff(ExtractorInput extractorinput) throws IOException
     {
        extractorinput.getClass();
        return inner.sniff(extractorinput);
    }

  public final void release()
  {
        inner.release();
    }

  public final Extractor getUnderlyingImplementation()
   {
        // Returns the inner extractor's own underlying implementation, not this wrapper, and
        // getClass() throws if that value is null.
        Extractor extractor = inner.getUnderlyingImplementation();
        extractor.getClass();
        return extractor;
      }

  public final Extractor inner;

   public final void init(ExtractorOutput extractoroutput)
   {
       extractoroutput.getClass();
       // A fresh RoutedOutput is built on each init call around the output the caller gives.
       DolbyVisionBaseLayer$RoutedOutput routedoutput = new DolbyVisionBaseLayer$RoutedOutput(extractoroutput, route);
            inner.init(routedoutput);

        }

    public final int read(ExtractorInput extractorinput, PositionHolder positionholder) throws IOException
   
   {
        extractorinput.getClass();
        positionholder.getClass();
        return inner.read(extractorinput, positionholder);
    }


  public final Function1<Format, Format> route;


  public DolbyVisionBaseLayer$Wrapped(Extractor extractor, Function1<Format, Format> formatroute) {
    inner = extractor;
    route = formatroute;
  }

}
