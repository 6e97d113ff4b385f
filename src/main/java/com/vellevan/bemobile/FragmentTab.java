/*
 * A plain fragment whose view is the fragment_layout layout, inflated without attaching it to the
 * container.
 */
package com.vellevan.bemobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentTab extends Fragment {
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_layout, container, false);
    }
}
