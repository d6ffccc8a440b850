/*
 * Stand-in for fresco-processors (jp.wasabeef, not served here): BlurPostprocessor, a Fresco
 * postprocessor that blurs the decoded bitmap in place. Two box-blur passes (rows, then columns)
 * with running sums over the given radius.
 */
package jp.wasabeef.fresco.processors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.facebook.imagepipeline.request.BasePostprocessor;

public class BlurPostprocessor extends BasePostprocessor {
    private static final int DEFAULT_RADIUS = 25;

    private final int radius;

    public BlurPostprocessor(Context context) {
        this(context, DEFAULT_RADIUS);
    }

    /**
     * The context is ignored in this stub, unlike fresco-processors, which uses it to blur through
     * RenderScript where the platform offers it.
     */
    public BlurPostprocessor(Context context, int radius) {
        this.radius = radius;
    }

    @Override
    public void process(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int[] temp = new int[pixels.length];
        blur(pixels, temp, width, height, 1, width);   // along rows
        blur(temp, pixels, height, width, width, 1);   // along columns

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Averages each pixel with its neighbours within the radius along one direction: lines are
     * "count" long with "step" between pixels, and "lineStep" between the starts of the lines.
     */
    private void blur(int[] in, int[] out, int count, int lines, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0, n = 0;

            // Window [i - radius, i + radius], clipped to the line
            for (int i = 0; i < Math.min(radius, count); i++) {
                int p = in[start + i * step];
                a += Color.alpha(p); r += Color.red(p); g += Color.green(p); b += Color.blue(p);
                n++;
            }
            for (int i = 0; i < count; i++) {
                int add = i + radius;
                if (add < count) {
                    int p = in[start + add * step];
                    a += Color.alpha(p); r += Color.red(p); g += Color.green(p); b += Color.blue(p);
                    n++;
                }
                int remove = i - radius - 1;
                if (remove >= 0) {
                    int p = in[start + remove * step];
                    a -= Color.alpha(p); r -= Color.red(p); g -= Color.green(p); b -= Color.blue(p);
                    n--;
                }
                out[start + i * step] = Color.argb(a / n, r / n, g / n, b / n);
            }
        }
    }
}
