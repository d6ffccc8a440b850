/*
 * Host stand-in: a platform interface that phones up to Android 8 carry and that Fresco 1.3.0's
 * memory caches name, but that the SDK 35 android-all jar under Robolectric lacks. Without it the
 * app's Fresco.initialize fails with NoClassDefFoundError. Tests and the start only.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
