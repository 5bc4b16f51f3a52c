/*
 * Shows an intro page that inflates its layout and fills four labels with two distance and pace
 * pairs. Each label joins a fixed number to a localized unit string.
 */
package com.telvedex.my.structure.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvedex.my.R;

public final class FragmentIntro2 extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_intro2, container,
                false);
        
        
        TextView _8km	= (TextView)layout.findViewById(R.id.intro2_8km);
		// The distance number is joined directly to the unit text, while the pace values below
		// have a space before their unit.
		String _8kmString	= "8"+this.getActivity().getResources().getString(R.string.km);
		_8km.setText(_8kmString);
		
		
		TextView _8x20_minxkm	= (TextView)layout.findViewById(R.id.intro2_8x20_minxkm);
		String _8x20_minxkmString	= "8:20 "+this.getActivity().getResources().getString(R.string.min_km);
		_8x20_minxkm.setText(_8x20_minxkmString);
		
		
		TextView _15km	= (TextView)layout.findViewById(R.id.intro2_15km);
		String _15kmString	= "15"+this.getActivity().getResources().getString(R.string.km);
		_15km.setText(_15kmString);
		
		
		TextView _6x45_minxkm	= (TextView)layout.findViewById(R.id.intro2_6x45_minxkm);
		String _6x45_minxkmString	= "6:45 "+this.getActivity().getResources().getString(R.string.min_km);
		_6x45_minxkm.setText(_6x45_minxkmString);
		
		
        return layout;
    }

    /**
     * This only passes the visibility hint to the base class and adds no behaviour of its own.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * This saves nothing beyond what the base class already stores.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
