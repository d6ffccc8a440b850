// Stand-in for the preference-v7 support library (not served here): PreferenceFragmentCompat, a
// fragment that shows the preferences of an XML resource as a plain list; a tap on a row goes to
// the preference (toggle, choice dialog) and its listeners.
package android.support.v7.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public abstract class PreferenceFragmentCompat extends Fragment {
    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;

    /** Subclasses add their preferences here, e.g. with addPreferencesFromResource. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root key is always null here, unlike the library, which passes the
        // ARG_PREFERENCE_ROOT argument.
        preferenceManager = new PreferenceManager(getActivity());
        // No root key: the whole screen is shown.
        onCreatePreferences(savedInstanceState, null);
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    public void addPreferencesFromResource(int preferencesResId) {
        preferenceScreen = preferenceManager.inflateFromResource(getActivity(), preferencesResId, preferenceScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ListView list = new ListView(getActivity());
        final PreferenceAdapter adapter = new PreferenceAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.getItem(position).performClick();
            }
        });
        preferenceManager.setOnChanged(new Runnable() {
            @Override
            public void run() {
                // Changes may come from any thread; the list is redrawn on its own.
                list.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        return list;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        preferenceManager.setOnChanged(null);
    }

    /** The rows: every preference under the screen, each category followed by its members. */
    private class PreferenceAdapter extends BaseAdapter {
        private List<Preference> rows = new ArrayList<>();

        /**
         * Rows are gathered once, when the view is made. Unlike in the library, preferences added
         * later appear only when the view is made again.
         */
        PreferenceAdapter() {
            if (preferenceScreen != null) addRows(preferenceScreen);
        }

        private void addRows(PreferenceGroup group) {
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                Preference preference = group.getPreference(i);
                rows.add(preference);
                if (preference instanceof PreferenceGroup) addRows((PreferenceGroup) preference);
            }
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Preference getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return rows.get(position).isEnabled();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return rows.get(position).createView(parent.getContext());
        }
    }
}
