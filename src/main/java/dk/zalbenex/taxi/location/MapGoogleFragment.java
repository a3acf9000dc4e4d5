/*
 * Inflates the map_google layout and keeps its root view for getRootView; the lifecycle overrides
 * only log or call the superclass.
 */
package dk.zalbenex.taxi.location;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.pelvovia.Taxi.R;

public class MapGoogleFragment extends Fragment {
	
	private View mRootView;
	
	@Override
	public View onCreateView( LayoutInflater inflater,  ViewGroup container,
      Bundle savedInstanceState) {
		
		Log.d("DEBUG", "-- debug -- :: onCreateView() --> MapGoogleFragment");
		mRootView = inflater.inflate(R.layout.map_google, container, false);
    return mRootView;
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}
	
	@Override 
	public void onDestroyView() 
	{ 
		super.onDestroyView();
	}
	
	@Override
	public void onResume(){
		Log.d("DEBUG", "-- debug -- :: onResume() --> MapGoogleFragment");
		super.onResume();
	}
		
	@Override
	public void onPause(){
		Log.d("DEBUG", "-- debug -- :: onPause() --> MapGoogleFragment");
		super.onPause();
	}
	
	/**
	 * Returns null before onCreateView runs; after onDestroyView it still returns the last
	 * inflated view, because the field is never cleared.
	 */
	public View getRootView() {
		
		return mRootView;
	}
	
}
