/*
 * Stand-in for a phone's MediaStore.Images.Media.getBitmap, for the tests and the start only: on a
 * phone it decodes the image behind the content URI; Robolectric's answers a made-up bitmap
 * without the image's pixels. This one reads the content and decodes it, as a phone does.
 * Registered in src/test/resources/robolectric.properties.
 */
package standin;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

@Implements(MediaStore.Images.Media.class)
public class PhoneMediaImages {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream input = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(input);
        }
    }
}
