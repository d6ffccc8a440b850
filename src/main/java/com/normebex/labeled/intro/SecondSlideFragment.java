/*
 * Supplies the view of one intro slide by inflating a fixed layout; the fragment keeps no state
 * and handles no input.
 */
package com.normebex.labeled.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normebex.labeled.R;

/**
 * Second intro slide: explains labels and how to search for them.
 */
public class SecondSlideFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to container, because the fragment manager
        // adds the returned view itself.
        LayoutInflater localInflater = LayoutInflater.from(getContext());
        return localInflater.inflate(R.layout.fragment_intro_slide_2, container, false);
    }
}
