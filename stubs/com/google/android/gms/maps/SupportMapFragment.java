// Stand-in for Google Maps, a map service and renderer that is not rebuilt here: it keeps what the
// app gives it and hands it back, with no tiles and no drawing. Only the members the app calls.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Its view is a plain empty view; getMap() gives the one map of this fragment.
 */
public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(getActivity());
	}

	public GoogleMap getMap() {
		// The map is built on demand even before the view exists; Google Maps gives null then.
		if (map == null)
			map = new GoogleMap();
		return map;
	}
}
