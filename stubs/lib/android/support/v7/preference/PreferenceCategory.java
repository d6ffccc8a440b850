// Stand-in for the preference-v7 support library (not served here): PreferenceCategory, a titled
// section of the list; its row is a header that cannot be tapped.
package android.support.v7.preference;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class PreferenceCategory extends PreferenceGroup {
    public PreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    View createView(Context context) {
        TextView header = new TextView(context);
        int pad = dp(context, 16);
        header.setPadding(pad, pad, pad, dp(context, 4));
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setTextColor(0xFF808080);
        header.setText(getTitle());
        return header;
    }
}
