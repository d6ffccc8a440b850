// Stand-in for Vintage Chroma's ChromaDialog (com.pavelsikun:vintage-chroma, not served here): a
// dialog with one slider per channel of the colour mode, the values printed in the indicator mode
// and a preview of the colour; OK reports the colour to the listener.
package com.pavelsikun.vintagechroma;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pavelsikun.vintagechroma.colormode.ColorMode;

public class ChromaDialog extends DialogFragment {

    private static final String ARG_INITIAL_COLOR = "initial_color";
    private static final String ARG_COLOR_MODE = "color_mode";
    private static final String ARG_INDICATOR_MODE = "indicator_mode";

    private OnColorSelectedListener listener;
    private int[] channels;

    public static class Builder {
        private int initialColor = Color.GRAY;
        private ColorMode colorMode = ColorMode.HSV;
        private IndicatorMode indicatorMode = IndicatorMode.DECIMAL;
        private OnColorSelectedListener listener;

        public Builder initialColor(int initialColor) {
            this.initialColor = initialColor;
            return this;
        }

        public Builder colorMode(ColorMode colorMode) {
            this.colorMode = colorMode;
            return this;
        }

        public Builder indicatorMode(IndicatorMode indicatorMode) {
            this.indicatorMode = indicatorMode;
            return this;
        }

        public Builder onColorSelected(OnColorSelectedListener listener) {
            this.listener = listener;
            return this;
        }

        public ChromaDialog create() {
            ChromaDialog dialog = new ChromaDialog();
            Bundle args = new Bundle();
            args.putInt(ARG_INITIAL_COLOR, initialColor);
            args.putString(ARG_COLOR_MODE, colorMode.name());
            args.putString(ARG_INDICATOR_MODE, indicatorMode.name());
            dialog.setArguments(args);
            dialog.listener = listener;
            return dialog;
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final ColorMode colorMode = ColorMode.valueOf(args.getString(ARG_COLOR_MODE));
        final IndicatorMode indicatorMode = IndicatorMode.valueOf(args.getString(ARG_INDICATOR_MODE));
        channels = colorMode.toChannels(args.getInt(ARG_INITIAL_COLOR));

        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(16), dp(24), 0);

        final View preview = new View(getContext());
        preview.setBackgroundColor(colorMode.toColor(channels));
        content.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(64)));

        String[] names = colorMode.getChannelNames();
        int[] max = colorMode.getChannelMax();
        for (int i = 0; i < names.length; i++) {
            final int channel = i;
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(0, dp(8), 0, 0);

            TextView name = new TextView(getContext());
            name.setText(names[i]);
            row.addView(name, new LinearLayout.LayoutParams(dp(24), LinearLayout.LayoutParams.WRAP_CONTENT));

            SeekBar slider = new SeekBar(getContext());
            slider.setMax(max[i]);
            slider.setProgress(channels[i]);
            row.addView(slider, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            final TextView value = new TextView(getContext());
            value.setText(indicatorMode.format(channels[i]));
            row.addView(value, new LinearLayout.LayoutParams(dp(40), LinearLayout.LayoutParams.WRAP_CONTENT));

            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    channels[channel] = progress;
                    value.setText(indicatorMode.format(progress));
                    preview.setBackgroundColor(colorMode.toColor(channels));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });
            content.addView(row);
        }

        return new AlertDialog.Builder(getContext())
                .setView(content)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onColorSelected(colorMode.toColor(channels));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
