/*
 * Host stand-in for Fresco 1.3.0's native library (libimagepipeline.so, which the app's package
 * carries for the phone's processor and which a desktop JVM cannot load), for the tests and the
 * start only. Robolectric shadows give the native methods that the image pipeline reaches a Java
 * body: the memory chunks that hold encoded images live in Java arrays at made-up addresses, and a
 * bitmap copy copies the pixels. Registered in src/test/resources/robolectric.properties.
 */
package standin;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.TreeMap;

public class FrescoNatives {
    private FrescoNatives() {
    }

    @Implements(className = "com.facebook.imagepipeline.memory.NativeMemoryChunk", isInAndroidSdk = false)
    public static class MemoryChunk {
        /** Allocated blocks by start address; addresses leave a gap between blocks. */
        private static final TreeMap<Long, byte[]> blocks = new TreeMap<>();
        private static long nextAddress = 0x1000;

        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected static synchronized long nativeAllocate(int size) {
            long address = nextAddress;
            blocks.put(address, new byte[size]);
            nextAddress += size + 0x1000;
            return address;
        }

        @Implementation
        protected static synchronized void nativeFree(long address) {
            blocks.remove(address);
        }

        private static synchronized Map.Entry<Long, byte[]> block(long address) {
            return blocks.floorEntry(address);
        }

        @Implementation
        protected static void nativeCopyToByteArray(long address, byte[] array, int offset, int count) {
            Map.Entry<Long, byte[]> block = block(address);
            // An address past its block's end raises an index error here, where native code would
            // read other memory.
            System.arraycopy(block.getValue(), (int) (address - block.getKey()), array, offset, count);
        }

        @Implementation
        protected static void nativeCopyFromByteArray(long address, byte[] array, int offset, int count) {
            Map.Entry<Long, byte[]> block = block(address);
            System.arraycopy(array, offset, block.getValue(), (int) (address - block.getKey()), count);
        }

        @Implementation
        protected static void nativeMemcpy(long destination, long source, int count) {
            Map.Entry<Long, byte[]> to = block(destination);
            Map.Entry<Long, byte[]> from = block(source);
            System.arraycopy(from.getValue(), (int) (source - from.getKey()),
                    to.getValue(), (int) (destination - to.getKey()), count);
        }

        @Implementation
        protected static byte nativeReadByte(long address) {
            Map.Entry<Long, byte[]> block = block(address);
            return block.getValue()[(int) (address - block.getKey())];
        }
    }

    @Implements(className = "com.facebook.imagepipeline.nativecode.Bitmaps", isInAndroidSdk = false)
    public static class Bitmaps {
        @Implementation
        protected static void __staticInitializer__() {
        }

        /** Copies the source's pixels into the destination bitmap of the same size. */
        @Implementation
        protected static void nativeCopyBitmap(Bitmap destination, int destinationStride, Bitmap source,
                                               int sourceStride, int rows) {
            // Unlike the native copy, strides and rows are ignored and the whole source is copied;
            // setPixels throws if the destination is smaller.
            int[] pixels = new int[source.getWidth() * source.getHeight()];
            source.getPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
            destination.setPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        }
    }
}
