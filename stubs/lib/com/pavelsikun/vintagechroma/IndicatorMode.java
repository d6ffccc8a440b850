// Stand-in for Vintage Chroma's IndicatorMode (com.pavelsikun:vintage-chroma, not served here): how
// the channel values are printed beside the sliders. Only the mode the app uses.
package com.pavelsikun.vintagechroma;

public enum IndicatorMode {
    DECIMAL;

    public String format(int value) {
        return String.valueOf(value);
    }
}
