package com.normebex.labeled.util;

import android.graphics.Color;

import java.util.Random;

// HSV stands for Hue Saturation Brightness (or Value)
public class ColorUtils {

    // first component is Hue (value from 0 - 360)
    // second is Saturation (value from 0.5 - 1)
    // third is Value, brightness (value from 0.5 - 1)
    // these are the lower bounds for each component
    private static final float[] lBound = {0.0f, 0.5f, 0.5f};

    /* Label color generation */
    public static int randomColor() {
        // A new Random on each call; the results only need to vary.
        Random random = new Random();
        float[] color = new float[3];
        for(int i = 0; i < 3; i++) {
            // Hue is 0 to 360. The other two are 0 to 100 divided by 200, giving 0 to 0.5, then
            // raised by the lower bound into 0.5 to 1. For example, a draw of 60 gives 0.3 + 0.5 =
            // 0.8.
            float val = (float)random.nextInt(i == 0 ? 361 : 101);
            if(i > 0) val /= 200.0f; // 200 = (100 [Range: 0-100] * 2)
            color[i] = val + lBound[i];
        }
        return Color.HSVToColor(color);
    }
}
