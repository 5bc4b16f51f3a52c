/*
 * Draws a logged run's route as a polyline on a map view. The caller must set the public run field
 * before the view is created, because onCreateView reads run.locationList. If locations are
 * already present, the route is drawn at once. Otherwise a local broadcast named
 * kNotification_RunRouteLoaded supplies them for the run whose routeMapLink matches. A progress
 * dialog opened in onCreateView stays up until drawRoute runs, and onDestroy unregisters the
 * receiver and destroys the map view.
 */
package com.telvedex.my.structure.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.structure.model.MALocation;
import com.telvedex.my.structure.model.MARun;
import com.telvedex.my.structure.model.SharedWorker;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class FragmentLogRunRoute extends Fragment {
 
	private static final String TAG = "FragmentLogRunRoute";
	private static final String ARG_PARAM1 = "param1";
	private static final int BASE_SCREEN_WIDTH=1440;
	private static final int BASE_POLYLINE_WIDTH=30;
	
	private Context context;
	private SharedWorker sharedWorker;
	private BroadcastReceiver runRouteUpdateReceiver;
	/**
	 * Must be non-null before onCreateView. Its routeMapLink identifies which route broadcasts
	 * apply to this fragment.
	 */
	public MARun run;
	private View fragmentView;
	
	/**
	 * Kept so a second draw removes the old line instead of stacking another.
	 */
	private Polyline runningPathPolyline;
	private MapView mapView;
	/**
	 * Passed to PolylineOptions. It keeps BASE_POLYLINE_WIDTH because nothing in this class
	 * changes it.
	 */
	private int polylineWidth=BASE_POLYLINE_WIDTH;
	ProgressDialog progressDialog;
	
	
	
	public static FragmentLogRunRoute newInstance(String param1) {
        FragmentLogRunRoute fragment = new FragmentLogRunRoute();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view =inflater.inflate(R.layout.fragment_log_run_route, container, false);
		
		fragmentView =view;
		context = getActivity();
		if (sharedWorker==null){
			sharedWorker = ((MAApplication)context.getApplicationContext()).sharedWorker;
		}
		
		mapView =(MapView)view.findViewById(R.id.route_map);
        
        // Broadcasts for other runs are ignored by comparing routeMapLink. A matching run with
        // null locations updates run but draws nothing.
        runRouteUpdateReceiver = new BroadcastReceiver() {
    		@Override
    		public void onReceive(Context context, Intent intent) {
    			MARun aRun = intent.getParcelableExtra("run");
    			if (aRun!=null){
    		          if (aRun.routeMapLink!=null && aRun.routeMapLink.equals(run.routeMapLink)){
    				    run.locationList=aRun.locationList;
    				    if (run.locationList!=null){
    				    	drawRoute();
    				    }
    				  }
    			}
    		}
        };
    	String progMsg = getResources().getString(R.string.Loading___);
    	// The dialog can be cancelled; drawRoute dismisses it once the route is there.
    	progressDialog = ProgressDialog.show(getActivity(),null,progMsg, false, true);
    	// Registered after the dialog exists, because drawRoute dereferences progressDialog on
    	// either path.
    	LocalBroadcastManager.getInstance(context).registerReceiver(runRouteUpdateReceiver, new IntentFilter("kNotification_RunRouteLoaded"));
    	// With no locations yet, the dialog stays up until a matching broadcast arrives.
    	if (run.locationList!=null && run.locationList.size()>0){
    		drawRoute();
    	}
        
        return view;
	}

	/**
	 * Draws the run's locations as one line, as FragmentRun draws its track, zoomed in on the
	 * middle of the route.
	 */
	private void drawRoute() {
		// Dismissed before the size check, so the dialog closes even when the route is too short
		// to draw.
		progressDialog.dismiss();
		List<LatLng> points = new ArrayList<LatLng>();
		for (MALocation l : run.locationList) {
			points.add(new LatLng(l.location.getLatitude(), l.location.getLongitude()));
		}
		// Fewer than two points cannot form a line, and any earlier line is left on the map.
		if (points.size() < 2) {
			return;
		}
		if (runningPathPolyline != null) {
			runningPathPolyline.remove();
		}
		// The colour is ARGB with full alpha, so the line is opaque.
		runningPathPolyline = (Polyline) mapView.getMap().addOverlay(new PolylineOptions().width(polylineWidth).color(0xff12295c).points(points));
		mapView.getMap().setMapStatus(MapStatusUpdateFactory.zoomTo(17f));
		// Centres on the middle point by index: with 9 points, points.get(4).
		mapView.getMap().setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(points.get(points.size() / 2)).build()));
	}

	 @Override
	    public void onPause() {
	        super.onPause();
	        if (mapView!=null){
	        
		    }
	 }

	    @Override
	    public void onResume() {
	    	super.onResume();
	    	 if (mapView!=null){
		     	
		     }
	    }
	
	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			  context = activity;
			  if (sharedWorker==null){
				     sharedWorker = ((MAApplication)context.getApplicationContext()).sharedWorker;
				}
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString()
			              + " must implement RunFragmentInteractionListener");
		}
	}
	
	@Override
    public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (mapView!=null){
			
	    }
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView!=null){
			 
	    }
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        try{ 
			 // An IllegalArgumentException here is swallowed so the map view below is still
			 // destroyed.
			 LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(runRouteUpdateReceiver);
		     }catch(IllegalArgumentException e){
		} 
        if (mapView!=null){
        	// The map view's other lifecycle hooks are not forwarded in this class; only destroy
        	// is.
        	mapView.onDestroy();
        }
    } 
	
}
