// Stand-in for the preference-v7 support library (not served here): PreferenceGroup, a preference
// that holds other preferences and finds them by key.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public abstract class PreferenceGroup extends Preference {
    private List<Preference> preferences = new ArrayList<>();

    public PreferenceGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean addPreference(Preference preference) {
        preferences.add(preference);
        if (getPreferenceManager() != null) preference.onAttachedToHierarchy(getPreferenceManager());
        return true;
    }

    public int getPreferenceCount() {
        return preferences.size();
    }

    public Preference getPreference(int index) {
        return preferences.get(index);
    }

    /** Searches this group and the groups inside it. */
    public Preference findPreference(CharSequence key) {
        // Unlike the library, the search skips the group's own key, so a group never returns
        // itself.
        for (Preference preference : preferences) {
            if (key.equals(preference.getKey())) return preference;
            if (preference instanceof PreferenceGroup) {
                Preference found = ((PreferenceGroup) preference).findPreference(key);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        for (Preference preference : preferences) preference.onAttachedToHierarchy(preferenceManager);
    }
}
