// Stand-in for the preference-v7 support library (not served here): PreferenceManager, the shared
// preferences behind a preference screen (the default file, <package>_preferences, the same one
// android.preference.PreferenceManager uses) and the reading of preference XML resources.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import java.util.ArrayList;
import java.util.List;

public class PreferenceManager {
    private Context context;
    private Runnable onChanged;

    public PreferenceManager(Context context) {
        this.context = context;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public SharedPreferences getSharedPreferences() {
        return getDefaultSharedPreferences(context);
    }

    /**
     * Reads a preference XML resource into preferences. The tags are the simple class names of this
     * package (PreferenceScreen, PreferenceCategory, Preference, CheckBoxPreference, ListPreference).
     * The children are added to rootPreferences if one is given, else to the file's own root.
     */
    public PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen rootPreferences) {
        XmlResourceParser parser = context.getResources().getXml(resId);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            // Open tags, innermost last; null for a tag that takes no children.
            List<PreferenceGroup> groups = new ArrayList<>();
            PreferenceScreen root = rootPreferences;
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.END_TAG) {
                    groups.remove(groups.size() - 1);
                } else if (type == XmlPullParser.START_TAG) {
                    Preference preference = create(parser.getName(), context, attrs);
                    if (groups.isEmpty()) {
                        if (root == null) root = (PreferenceScreen) preference;
                        preference = root;
                    } else {
                        groups.get(groups.size() - 1).addPreference(preference);
                    }
                    groups.add(preference instanceof PreferenceGroup ? (PreferenceGroup) preference : null);
                }
            }
            root.onAttachedToHierarchy(this);
            return root;
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException("Cannot read preferences from resource " + resId, e);
        } finally {
            parser.close();
        }
    }

    private static Preference create(String tag, Context context, AttributeSet attrs) {
        // Only these simple names are known. The library also takes fully qualified class names,
        // which throw here.
        switch (tag) {
            case "PreferenceScreen": return new PreferenceScreen(context, attrs);
            case "PreferenceCategory": return new PreferenceCategory(context, attrs);
            case "CheckBoxPreference": return new CheckBoxPreference(context, attrs);
            case "ListPreference": return new ListPreference(context, attrs);
            case "Preference": return new Preference(context, attrs);
            default: throw new IllegalArgumentException("Unknown preference tag " + tag);
        }
    }

    /** The shown list registers here to redraw when a preference's state changes. */
    void setOnChanged(Runnable onChanged) {
        this.onChanged = onChanged;
    }

    void notifyChanged() {
        if (onChanged != null) onChanged.run();
    }
}
