// Stand-in for the preference-v7 support library (not served here): PreferenceScreen, the root
// group of a preference XML resource.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public final class PreferenceScreen extends PreferenceGroup {
    public PreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
