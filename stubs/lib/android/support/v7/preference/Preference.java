// Stand-in for the preference-v7 support library (not served here): Preference, one row of a
// preference list with key, title, summary, enabled state and click / change listeners.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Preference {
    // Sorted by attribute id, as obtainStyledAttributes wants.
    private static final int[] ATTRS = {android.R.attr.title, android.R.attr.key, android.R.attr.summary};

    private Context context;
    private String key;
    private CharSequence title;
    private CharSequence summary;
    private boolean enabled = true;
    private PreferenceManager preferenceManager;
    private OnPreferenceClickListener onClickListener;
    private OnPreferenceChangeListener onChangeListener;

    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }

    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }

    public Preference(Context context, AttributeSet attrs) {
        this.context = context;
        // Only title, key and summary are read, so attributes such as dependency or persistent
        // have no effect in this stub.
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        title = a.getText(0);
        key = a.getString(1);
        summary = a.getText(2);
        a.recycle();
    }

    public Context getContext() {
        return context;
    }

    public String getKey() {
        return key;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getSummary() {
        return summary;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyChanged();
    }

    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
        onClickListener = listener;
    }

    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        onChangeListener = listener;
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    public SharedPreferences getSharedPreferences() {
        return preferenceManager == null ? null : preferenceManager.getSharedPreferences();
    }

    /** Called once the preference belongs to a manager; subclasses load their stored value here. */
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        this.preferenceManager = preferenceManager;
    }

    /** The change listener decides whether a new value is taken. */
    public boolean callChangeListener(Object newValue) {
        return onChangeListener == null || onChangeListener.onPreferenceChange(this, newValue);
    }

    /** A tap on the row: the preference's own action first, then the click listener. */
    public void performClick() {
        if (!enabled) return;
        onClick();
        // The listener's result is ignored here. In the library, true ends the click and false
        // lets the preference's intent run; this stub has no intent.
        if (onClickListener != null) onClickListener.onPreferenceClick(this);
    }

    protected void onClick() {
    }

    protected void notifyChanged() {
        if (preferenceManager != null) preferenceManager.notifyChanged();
    }

    /** The row shown in the list: title and, if any, the summary below it. */
    View createView(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(context, 16);
        row.setPadding(pad, pad, pad, pad);
        TextView titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setText(getTitle());
        row.addView(titleView);
        CharSequence summaryText = getSummary();
        if (summaryText != null) {
            TextView summaryView = new TextView(context);
            summaryView.setText(summaryText);
            summaryView.setAlpha(0.6f);
            row.addView(summaryView);
        }
        row.setAlpha(enabled ? 1f : 0.4f);
        return row;
    }

    static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
