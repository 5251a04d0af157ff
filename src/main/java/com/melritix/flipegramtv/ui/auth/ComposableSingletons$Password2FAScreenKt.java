/*
 * Holds eleven composable lambda singletons that are created once when the class initializes and
 * shared by every later use, so no caller allocates its own copy. Each is a ComposableLambdaImpl
 * built from a numeric key and an AndroidCursorHandle_androidKt$$ExternalSyntheticLambda4 given a
 * distinct integer, running from 3 up to 13 in field order.
 */
package com.melritix.flipegramtv.ui.auth;

import androidx.compose.foundation.text.AndroidCursorHandle_androidKt$$ExternalSyntheticLambda4;
import androidx.compose.runtime.internal.ComposableLambdaImpl;

public abstract class ComposableSingletons$Password2FAScreenKt {
    /**
     * Each field name carries its key: an underscore before the digits marks a negative key, so
     * _lambda$_1582766186 holds key -1582766186 while lambda$1294106430 holds key 1294106430.
     */
    public static final ComposableLambdaImpl _lambda$_1582766186;
    public static final ComposableLambdaImpl _lambda$_646813084;
    public static final ComposableLambdaImpl _lambda$_1400837373;
    public static final ComposableLambdaImpl _lambda$_1031514777;
    public static final ComposableLambdaImpl _lambda$_184411682;
    public static final ComposableLambdaImpl lambda$1294106430;
    public static final ComposableLambdaImpl lambda$1740291950;
    public static final ComposableLambdaImpl lambda$1685864110;
    public static final ComposableLambdaImpl _lambda$_1601035803;
    public static final ComposableLambdaImpl _lambda$_1322939589;
    public static final ComposableLambdaImpl _lambda$_616020814;

    static {
        // The static initializer runs before any field is read, so every field is non-null on
        // first access; keys and integer arguments pair up in declaration order, the first field
        // getting 3 and the last 13.
        _lambda$_1582766186 = new ComposableLambdaImpl(-1582766186, new AndroidCursorHandle_androidKt$$ExternalSyntheticLambda4(3), false);
        _lambda$_646813084 = new ComposableLambdaImpl(-646813084, new AndroidCursorHandle_androidKt$$ExternalSyntheticLambda4(4), false);
        _lambda$_1400837373 = new ComposableLambdaImpl(-1400837373, new AndroidCursorHandle_androidKt$$ExternalSyntheticLambda4(5), false);
        _lambda$_1031514777 = new ComposableLambdaImpl(-1031514777, new AndroidCursorHandle_androidKt$$ExternalSyntheticLambda4(6), false);
        _lambda$_184411682 = new ComposableLambdaImpl(-184411682, new AndroidCursorHandle_androidKt$$ExternalSyntheticLambda4(7), false);
        lambda$1294106430 = new ComposableLambdaImpl(1294106430, new AndroidCursorHandle_androidKt$$ExternalSyntheticLambda4(8), false);
        lambda$1740291950 = new ComposableLambdaImpl(1740291950, new AndroidCursorHandle_androidKt$$ExternalSyntheticLambda4(9), false);
        lambda$1685864110 = new ComposableLambdaImpl(1685864110, new AndroidCursorHandle_androidKt$$ExternalSyntheticLambda4(10), false);
        _lambda$_1601035803 = new ComposableLambdaImpl(-1601035803, new AndroidCursorHandle_androidKt$$ExternalSyntheticLambda4(11), false);
        _lambda$_1322939589 = new ComposableLambdaImpl(-1322939589, new AndroidCursorHandle_androidKt$$ExternalSyntheticLambda4(12), false);
        _lambda$_616020814 = new ComposableLambdaImpl(-616020814, new AndroidCursorHandle_androidKt$$ExternalSyntheticLambda4(13), false);
    }
}
