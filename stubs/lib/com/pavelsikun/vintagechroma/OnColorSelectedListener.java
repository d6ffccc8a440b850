// Stand-in for Vintage Chroma's OnColorSelectedListener (com.pavelsikun:vintage-chroma, not served
// here): receives the colour the user confirmed.
package com.pavelsikun.vintagechroma;

public interface OnColorSelectedListener {
    void onColorSelected(int color);
}
