// Stand-in for Google Maps (Play services), which no registry here serves: the map fragment shows a blank, light grey view.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(Color.rgb(0xE8, 0xE8, 0xE8));
        map = new GoogleMap(view);
        return view;
    }

    /** The map, once the view is created; null before. */
    public GoogleMap getMap() {
        return map;
    }
}
