// Stand-in for Vintage Chroma's ColorMode (com.pavelsikun:vintage-chroma, not served here): the
// channels a colour is edited in and how they convert to and from a colour int. Only the mode the
// app uses.
package com.pavelsikun.vintagechroma.colormode;

import android.graphics.Color;

public enum ColorMode {
    HSV(new String[] { "H", "S", "V" }, new int[] { 360, 100, 100 });

    private final String[] channelNames;
    private final int[] channelMax;

    ColorMode(String[] channelNames, int[] channelMax) {
        this.channelNames = channelNames;
        this.channelMax = channelMax;
    }

    public String[] getChannelNames() {
        return channelNames;
    }

    public int[] getChannelMax() {
        return channelMax;
    }

    /** Splits a colour into channel values (hue in degrees, saturation and value in percent). */
    public int[] toChannels(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return new int[] { Math.round(hsv[0]), Math.round(hsv[1] * 100), Math.round(hsv[2] * 100) };
    }

    /** Builds an opaque colour from channel values. */
    public int toColor(int[] channels) {
        return Color.HSVToColor(new float[] { channels[0], channels[1] / 100f, channels[2] / 100f });
    }
}
