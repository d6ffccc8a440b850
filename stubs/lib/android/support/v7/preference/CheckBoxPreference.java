// Stand-in for the preference-v7 support library (not served here): CheckBoxPreference, an on/off
// preference stored as a boolean under its key; a tap asks the change listener, then toggles.
package android.support.v7.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

public class CheckBoxPreference extends Preference {
    private boolean defaultValue;
    private boolean checked;

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.defaultValue});
        defaultValue = a.getBoolean(0, false);
        a.recycle();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        // This stub writes and redraws on every call, even when the state is unchanged; the
        // library's TwoStatePreference persists and notifies only on a change or on the first set.
        this.checked = checked;
        if (getSharedPreferences() != null) getSharedPreferences().edit().putBoolean(getKey(), checked).apply();
        notifyChanged();
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        checked = getSharedPreferences().getBoolean(getKey(), defaultValue);
    }

    @Override
    protected void onClick() {
        boolean newValue = !checked;
        if (callChangeListener(newValue)) setChecked(newValue);
    }

    @Override
    View createView(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        View texts = super.createView(context);
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        CheckBox box = new CheckBox(context);
        // The row takes the tap, the box only shows the state.
        box.setClickable(false);
        box.setFocusable(false);
        box.setChecked(checked);
        box.setEnabled(isEnabled());
        row.addView(box);
        row.setPadding(0, 0, dp(context, 16), 0);
        return row;
    }
}
