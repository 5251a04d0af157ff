/*
 * Creates five composable lambdas once, at class load. Each is built from a TvSoundFeedbackKt
 * lambda with an index from 3 to 7 and a fixed key, so every read returns the same instance.
 */
package com.melritix.flipegramtv.ui.series;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

import com.melritix.flipegramtv.ui.theme.TvSoundFeedbackKt$$ExternalSyntheticLambda0;

public abstract class ComposableSingletons$SeriesDetailScreenKt {
   public static final ComposableLambdaImpl _lambda$_343263050;
   public static final ComposableLambdaImpl _lambda$_519062016;
   public static final ComposableLambdaImpl _lambda$_2128783447;
   public static final ComposableLambdaImpl _lambda$_181255357;
   public static final ComposableLambdaImpl _lambda$_740830238;

   static {
      // Index 3 draws the back arrow, spacer and return label, and 4 to 6 draw bold 15 sp labels.
      // Index 7 has no case of its own and falls to that switch's default branch, which draws the
      // last bold label.
      TvSoundFeedbackKt$$ExternalSyntheticLambda0 lambda = new TvSoundFeedbackKt$$ExternalSyntheticLambda0(3);
      _lambda$_343263050 = new ComposableLambdaImpl(-343263050, lambda, false);
      TvSoundFeedbackKt$$ExternalSyntheticLambda0 lambda1 = new TvSoundFeedbackKt$$ExternalSyntheticLambda0(4);
      _lambda$_519062016 = new ComposableLambdaImpl(-519062016, lambda1, false);
      TvSoundFeedbackKt$$ExternalSyntheticLambda0 lambda2 = new TvSoundFeedbackKt$$ExternalSyntheticLambda0(5);
      _lambda$_2128783447 = new ComposableLambdaImpl(-2128783447, lambda2, false);
      TvSoundFeedbackKt$$ExternalSyntheticLambda0 lambda3 = new TvSoundFeedbackKt$$ExternalSyntheticLambda0(6);
      _lambda$_181255357 = new ComposableLambdaImpl(-181255357, lambda3, false);
      TvSoundFeedbackKt$$ExternalSyntheticLambda0 lambda4 = new TvSoundFeedbackKt$$ExternalSyntheticLambda0(7);
      _lambda$_740830238 = new ComposableLambdaImpl(-740830238, lambda4, false);
   }

}
