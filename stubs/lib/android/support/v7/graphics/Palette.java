/*
 * Stand-in for the palette-v7 support library (not served here): android.support.v7.graphics.Palette
 * with from(Bitmap), Builder.maximumColorCount(int), Builder.generate() and the colour getters the
 * media notification chains. The pixels are sampled, quantized into 5-bit-per-channel buckets, the
 * most frequent buckets become the palette's colours, and each target (vibrant, muted, light, dark)
 * takes the colour whose saturation and lightness fit it best.
 */
package android.support.v7.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only five targets are kept here; the library's Palette also has a dark muted target and a
 * getDarkMutedColor getter, which this stub does not offer.
 */
public final class Palette {
    private static final int SAMPLE_AREA = 112 * 112;

    // Targets: {min sat, target sat, max sat, min light, target light, max light}
    private static final float[][] TARGETS = {
            {0.35f, 1f, 1f, 0.3f, 0.5f, 0.7f},      // vibrant
            {0.35f, 1f, 1f, 0.55f, 0.74f, 1f},      // light vibrant
            {0.35f, 1f, 1f, 0f, 0.26f, 0.45f},      // dark vibrant
            {0f, 0.3f, 0.4f, 0.3f, 0.5f, 0.7f},     // muted
            {0f, 0.3f, 0.4f, 0.55f, 0.74f, 1f},     // light muted
    };

    /** Chosen colour per target, null when no colour fits. */
    private final Integer[] chosen = new Integer[TARGETS.length];

    public static Builder from(Bitmap bitmap) {
        return new Builder(bitmap);
    }

    public static final class Builder {
        private final Bitmap bitmap;
        private int maxColors = 16;

        Builder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Builder maximumColorCount(int colors) {
            maxColors = colors;
            return this;
        }

        public Palette generate() {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int step = Math.max(1, (int) Math.sqrt((double) width * height / SAMPLE_AREA));

            // Bucket key: 5 bits per channel; value: {count, red sum, green sum, blue sum}
            Map<Integer, long[]> buckets = new HashMap<>();
            int[] row = new int[width];
            for (int y = 0; y < height; y += step) {
                bitmap.getPixels(row, 0, width, 0, y, width, 1);
                for (int x = 0; x < width; x += step) {
                    int pixel = row[x];
                    // This stub drops only pixels with alpha below 128; the library's Builder also
                    // applies a default filter that rejects near-black, near-white and a band of
                    // reds.
                    if (Color.alpha(pixel) < 128) {
                        continue;
                    }
                    int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
                    int key = ((r >> 3) << 10) | ((g >> 3) << 5) | (b >> 3);
                    long[] sums = buckets.get(key);
                    if (sums == null) {
                        sums = new long[4];
                        buckets.put(key, sums);
                    }
                    sums[0]++;
                    sums[1] += r;
                    sums[2] += g;
                    sums[3] += b;
                }
            }

            List<long[]> sorted = new ArrayList<>(buckets.values());
            Collections.sort(sorted, new Comparator<long[]>() {
                @Override
                public int compare(long[] a, long[] b) {
                    return Long.compare(b[0], a[0]);
                }
            });
            // The most frequent buckets are kept as they stand, whereas the library splits colour
            // space by median cut when there are more distinct colours than maxColors, so the
            // swatches can differ.
            List<long[]> swatches = sorted.subList(0, Math.min(maxColors, sorted.size()));
            return new Palette(swatches);
        }
    }

    private Palette(List<long[]> swatches) {
        long maxPopulation = swatches.isEmpty() ? 1 : swatches.get(0)[0];
        boolean[] used = new boolean[swatches.size()];

        for (int t = 0; t < TARGETS.length; t++) {
            float[] target = TARGETS[t];
            int best = -1;
            float bestScore = -1f;

            for (int i = 0; i < swatches.size(); i++) {
                if (used[i]) {
                    continue;
                }
                long[] s = swatches.get(i);
                float[] hsl = toHsl((int) (s[1] / s[0]), (int) (s[2] / s[0]), (int) (s[3] / s[0]));
                if (hsl[1] < target[0] || hsl[1] > target[2] || hsl[2] < target[3] || hsl[2] > target[5]) {
                    continue;
                }
                // Closeness in saturation and (weighted more) lightness, plus a share for frequency
                float score = 3f * (1f - Math.abs(hsl[1] - target[1]))
                        + 6f * (1f - Math.abs(hsl[2] - target[4]))
                        + (float) s[0] / maxPopulation;
                // The weights of 3 for saturation, 6 for lightness and 1 for population differ
                // from the library's default target weights of 0.24, 0.52 and 0.24, so the chosen
                // colours can differ.
                if (score > bestScore) {
                    bestScore = score;
                    best = i;
                }
            }

            if (best != -1) {
                used[best] = true;
                long[] s = swatches.get(best);
                chosen[t] = Color.rgb((int) (s[1] / s[0]), (int) (s[2] / s[0]), (int) (s[3] / s[0]));
            }
        }
    }

    /** Hue in degrees, saturation and lightness in 0..1. */
    private static float[] toHsl(int r, int g, int b) {
        float rf = r / 255f, gf = g / 255f, bf = b / 255f;
        float max = Math.max(rf, Math.max(gf, bf));
        float min = Math.min(rf, Math.min(gf, bf));
        float light = (max + min) / 2f;
        float delta = max - min;
        float hue = 0f, sat = 0f;
        if (delta > 0f) {
            sat = delta / (1f - Math.abs(2f * light - 1f));
            if (max == rf) {
                hue = 60f * (((gf - bf) / delta) % 6f);
            } else if (max == gf) {
                hue = 60f * ((bf - rf) / delta + 2f);
            } else {
                hue = 60f * ((rf - gf) / delta + 4f);
            }
            if (hue < 0f) {
                hue += 360f;
            }
        }
        return new float[]{hue, Math.min(1f, sat), light};
    }

    private int colorOr(int target, int defaultColor) {
        return chosen[target] != null ? chosen[target] : defaultColor;
    }

    public int getVibrantColor(int defaultColor) {
        return colorOr(0, defaultColor);
    }

    public int getLightVibrantColor(int defaultColor) {
        return colorOr(1, defaultColor);
    }

    public int getDarkVibrantColor(int defaultColor) {
        return colorOr(2, defaultColor);
    }

    public int getMutedColor(int defaultColor) {
        return colorOr(3, defaultColor);
    }

    public int getLightMutedColor(int defaultColor) {
        return colorOr(4, defaultColor);
    }
}
