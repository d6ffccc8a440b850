// Stand-in for the preference-v7 support library (not served here): ListPreference, one value out
// of a list of entries, stored as a string under its key; a tap opens a single-choice dialog.
package android.support.v7.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;

public class ListPreference extends Preference {
    // Sorted by attribute id, as obtainStyledAttributes wants.
    private static final int[] ATTRS = {android.R.attr.entries, android.R.attr.defaultValue, android.R.attr.entryValues};

    private CharSequence[] entries;
    private CharSequence[] entryValues;
    private String defaultValue;
    private String value;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        entries = a.getTextArray(0);
        defaultValue = a.getString(1);
        entryValues = a.getTextArray(2);
        a.recycle();
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        if (getSharedPreferences() != null) getSharedPreferences().edit().putString(getKey(), value).apply();
        notifyChanged();
    }

    /** The entry shown for the stored value, or null if the value is not in the list. */
    public CharSequence getEntry() {
        int index = findIndexOfValue(value);
        return index >= 0 ? entries[index] : null;
    }

    public int findIndexOfValue(String value) {
        for (int i = 0; value != null && i < entryValues.length; i++) {
            if (value.contentEquals(entryValues[i])) return i;
        }
        return -1;
    }

    /**
     * In the library a null summary stays null and a %s in the summary shows the entry. Here the
     * entry stands in for a missing summary, and %s is never filled.
     */
    @Override
    public CharSequence getSummary() {
        // Without a summary of its own the row shows the chosen entry.
        return super.getSummary() != null ? super.getSummary() : getEntry();
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        value = getSharedPreferences().getString(getKey(), defaultValue);
    }

    @Override
    protected void onClick() {
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setSingleChoiceItems(entries, findIndexOfValue(value), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String newValue = entryValues[which].toString();
                        if (callChangeListener(newValue)) setValue(newValue);
                    }
                })
                .show();
    }
}
