/*
 * Shows a list of nearby contributions as markers on a map view, with a panel that describes the
 * tapped marker and opens its detail screen. The coordinates and list arrive through the arguments
 * bundle and are read in onCreate, and the map and its listeners are set up in onCreateView and
 * onViewCreated. addMarker redraws every marker and records each marker's list index in
 * mmarkerhash. onMarkerClick uses that index to fill the panel from mmodel, and current holds the
 * highlighted marker that later clicks switch back to the plain icon.
 */
package com.brinodor.pasangmata.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brinodor.pasangmata.DetailKontribusi;
import com.brinodor.pasangmata.NearbyList;
import com.brinodor.pasangmata.PasangMataApp;
import com.brinodor.pasangmata.R;
import com.brinodor.pasangmata.items.KontribusiItem;
import com.brinodor.pasangmata.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NearbyFragment extends Fragment implements GoogleMap.OnMapLoadedCallback, GoogleMap.OnMarkerClickListener,
		View.OnClickListener, GoogleMap.OnMapClickListener{

	//KEYS
	private static final String KEY_MODEL = "mdl";
	/**
	 * Argument keys read back in onCreate; newInstance never stores KEY_ZOOM, so getInt there
	 * yields 0.
	 */
	private static final String KEY_LAT = "lat";
	private static final String KEY_LNG = "lng";
	private static final String KEY_ZOOM = "zoom";
	
	/**
	 * Reference point for the distance label, the empty-list camera and the my-location button;
	 * onMapLoaded replaces the argument values with the host activity's values.
	 */
	private double mlat, mlng;
	private MapView mmapview;
	private GoogleMap mmap;
	private ImageLoader mimageloader;
	/**
	 * Sent as the FUNCTION extra when the panel opens DetailKontribusi.
	 */
	private String mFunction = "nearby";
	private List<KontribusiItem> mmodel;
	private TextView mlocation;
	private LinearLayout minfowindow;
	private ProgressBar mprogress;
	private FloatingActionButton mmylocation, msearch;
	private int mzoom;
	
	private Marker current = null;
	/**
	 * Maps each marker drawn by addMarker to its index in mmodel, which stays valid because mmodel
	 * is refilled in the same order as the markers.
	 */
	private HashMap<Marker, Integer> mmarkerhash = new HashMap<Marker, Integer>();
	
	/**
	 * The list is put into the bundle as parcelables and read back in onCreate.
	 */
	public static NearbyFragment newInstance(double lat, double lng, ArrayList<KontribusiItem> model){
		NearbyFragment nearbyFragment = new NearbyFragment();
		Bundle args = new Bundle();
		args.putDouble(KEY_LAT, lat);
		args.putDouble(KEY_LNG, lng);
		args.putParcelableArrayList(KEY_MODEL, model);
		nearbyFragment.setArguments(args);
		return nearbyFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.layout_map, container, false);
		
		mmapview = (MapView) parent.findViewById(R.id.map);
		mlocation = (TextView) parent.findViewById(R.id.address);
		minfowindow = (LinearLayout) parent.findViewById(R.id.infowindow);
		mprogress = (ProgressBar) parent.findViewById(R.id.progressbar);
		mmylocation = (FloatingActionButton) parent.findViewById(R.id.location);
		msearch = (FloatingActionButton) parent.findViewById(R.id.search);
		
		mmapview.onCreate(savedInstanceState);
		mmap = mmapview.getMap();
		
		mimageloader = ImageLoader.getInstance();
		// initMapUI, which runs later from onViewCreated, sets zoom controls to off, so that later
		// setting is the one that stays.
		mmap.getUiSettings().setZoomControlsEnabled(true);
		mmap.getUiSettings().setZoomGesturesEnabled(true);
		mmap.setOnMarkerClickListener(this);
		mmylocation.setOnClickListener(this);
		mmap.setOnMapClickListener(this);
		// The search button stays hidden for this screen; only the my-location button gets a
		// listener.
		msearch.setVisibility(View.GONE);
		
		MapsInitializer.initialize(getActivity());
		return parent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mlat = getArguments().getDouble(KEY_LAT);
		mlng = getArguments().getDouble(KEY_LNG);
		mmodel = getArguments().getParcelableArrayList(KEY_MODEL);
		mzoom = getArguments().getInt(KEY_ZOOM);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mlocation.setText("Kontribusi yang diberikan oleh orang disekitar anda");
		mmap.setMyLocationEnabled(true);
		mmap.setOnMapLoadedCallback(this);
		initMapUI(mmap);
		// The progress bar stays visible until a caller runs setProgressGone.
		setProgressVisible();
	}

	@Override
	public void onResume() {
		// Each lifecycle call is forwarded to the MapView only when Utils.assertValue accepts it.
		if(Utils.assertValue(mmapview)) mmapview.onResume();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		if(Utils.assertValue(mmapview)) mmapview.onPause();
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(Utils.assertValue(mmapview)) mmapview.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mmapview.onLowMemory();
	}
	
	/**
	 * fungsi yang dipanggil untuk menampilkan marker dari data nearby pada map
	 * @param model
	 */
	public void addMarker(List<KontribusiItem> model){
		minfowindow.setVisibility(View.GONE);
		
		// clear removes every marker, including the highlighted one, so current and the marker
		// indices are reset with it.
		current = null;
		mmap.clear();
		mmarkerhash.clear();
		
		// mmodel is refilled from model so that the indices stored in mmarkerhash point to the
		// same items. For an empty list the camera falls back to the reference point at zoom 10
		// and a toast is shown.
		mmodel.clear();
		if(!model.isEmpty()){
			mmodel.addAll(model);
			ArrayList<LatLng> markeritem = new ArrayList<LatLng>();
			for (int i = 0; i < model.size(); i++) {
				KontribusiItem item = model.get(i);
				LatLng coordinate = new LatLng(item.getLatitude(), item.getLongitude());
				Marker marker = mmap.addMarker(new MarkerOptions()
												.position(coordinate)
												.title(item.getTitle())
												.snippet(item.getContent())
												.icon(BitmapDescriptorFactory.fromResource(R.drawable.pointer)));
				Utils.dropPinEffect(marker);
				markeritem.add(coordinate);
				mmarkerhash.put(marker, i);
			}
			animCamera(markeritem);
		}else {
			CameraUpdate cameraupdate = CameraUpdateFactory
					.newLatLngZoom(new LatLng(mlat, mlng), 10);
			mmap.animateCamera(cameraupdate);
			Toast.makeText(getActivity(), R.string.no_contribution_on_distance, Toast.LENGTH_LONG).show();
		}
	}

	private void initMapUI(GoogleMap map){
	    UiSettings gui = map.getUiSettings();
	    gui.setZoomControlsEnabled(false);
	    gui.setMyLocationButtonEnabled(false);
	    
	    // The top padding is three times the thirty_dp offset, which moves the map's controls and
	    // camera centre below the overlay at the top of the layout.
	    int topPadding = getActivity().getResources().getDimensionPixelOffset(R.dimen.thirty_dp);
		mmap.setPadding(0, topPadding*3, 0, 0);
	}
	
	private void initMarkerInfo(Marker marker){
		
		// The marker must come from the last addMarker run; otherwise the lookup returns null and
		// unboxing it for mmodel.get throws.
		final Integer position = mmarkerhash.get(marker);
		final KontribusiItem model = mmodel.get(position);
		
		ImageView photo = (ImageView) minfowindow.findViewById(R.id.photo);
		TextView  title = (TextView) minfowindow.findViewById(R.id.title),
				  detail = (TextView) minfowindow.findViewById(R.id.detail),
				  timestamp = (TextView) minfowindow.findViewById(R.id.timestamp),
				  distance = (TextView) minfowindow.findViewById(R.id.distance);
		
		title.setText(marker.getTitle());
		detail.setText(marker.getSnippet());
		timestamp.setText(model.getPublish_pd());
		// The distance is measured from the marker to the stored reference point and shown with a
		// Km suffix.
		String radius = String.valueOf(Utils.calculateByDistance(marker.getPosition(), new LatLng(mlat, mlng)));
		distance.setText(radius + "Km");
		
		// The preloaded bytes fill the photo first. When a photo URL exists, the image loader then
		// loads it into the same view. The panel is reused, so the previous contribution's photo
		// and its pending load are cleared before.
		mimageloader.cancelDisplayTask(photo);
		photo.setImageDrawable(null);
		if(model.getImagePreloader() != null){
			Bitmap bmp = Utils.getBitmapFromByteArray(model.getImagePreloader());
			Utils.setImageViewMinHeight(getActivity(), bmp, photo, 64);
		}

		// A null or empty photo URL leaves only the preloaded bitmap, or an empty view if there is
		// none.
		if(model.getFiles_photo() != null && !model.getFiles_photo().equalsIgnoreCase("")){
			String image = model.getFiles_photo();
			mimageloader.displayImage(image, photo);
		}
		
		minfowindow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(getActivity(), DetailKontribusi.class);
				// position and model are final so the click listener can capture them; each new
				// marker click replaces the listener with one for that marker.
				i.putExtra("POSSITION", position);
				i.putExtra("PAGE", model.getPage());
				i.putExtra("FUNCTION", mFunction);
				i.putExtra("is_show_menu", false);
				startActivity(i);
			}
		});
		
	}
	
	public void setProgressGone(){
		mprogress.setVisibility(View.GONE);
	}
	
	public void setProgressVisible(){
		mprogress.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Fits all marker coordinates into one bounds box. On a 1080 by 1920 screen the padding is
	 * 1080 times 0.10, which is 108 px on each edge.
	 */
	private void animCamera(ArrayList<LatLng> item){
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (LatLng coordinate : item) {
			builder.include(coordinate);
		}
		LatLngBounds bounds = builder.build();
		int padding = (int) (Math.min(Utils.getScreenWidth(getActivity()), Utils.getScreenHeight(getActivity())) * 0.10); // offset from edges of the map 10% of screen 
		CameraUpdate cameraupdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
		mmap.animateCamera(cameraupdate);
	}

	@Override
	public void onMapLoaded() {
		// setelah map siap, koordinat user diambil dari activity
		mlat = ((NearbyList) getActivity()).mLatVal;
		mlng = ((NearbyList) getActivity()).mLonVal;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		
		// Centres the camera on the marker but keeps the current zoom level.
		CameraPosition cameraPos = new CameraPosition.Builder().target(marker.getPosition()).zoom(mmap.getCameraPosition().zoom).build();
		
		CameraUpdate cameraupdate = CameraUpdateFactory.newCameraPosition(cameraPos);
		mmap.animateCamera(cameraupdate);
		
		initMarkerInfo(marker);
		
		if(current != null){
			current.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pointer));
			// The previous marker's panel is collapsed before initMarkerInfo's new content is
			// expanded.
			Utils.collapse(minfowindow);
		}
		current = marker;
		
		marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pointer_selected));
		Utils.expand(minfowindow);
		// Returning true consumes the click, so the map's own info window and camera move do not
		// run.
		return true;
	}

	@Override
	public void onClick(View view) {
		if(view == mmylocation){
			// The camera moves only when both values are nonzero; the analytics hit is sent either
			// way.
			if (mlat != 0 && mlng != 0) {
				LatLng mylocation = new LatLng(mlat, mlng);
				CameraUpdate cameraupdate = CameraUpdateFactory
						.newLatLngZoom(new LatLng(mlat, mlng), 16);
				mmap.animateCamera(cameraupdate);
			}
			
			// hit user action click event pada button myplace
			Tracker t = ((PasangMataApp) getActivity()
					.getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);
			t.send(new HitBuilders.EventBuilder()
					.setCategory("Views/DiSekitarAnda")
					.setAction("Sekitar_Anda/ButtonMyPlace")
					.setLabel("Sekitar_Anda/ButtonMyPlace")
					.build());
		}
	}

	@Override
	public void onMapClick(LatLng latLng) {
		// current is not cleared here, so the next marker click collapses the panel again before
		// expanding it.
		if(current != null){
			Utils.collapse(minfowindow);
			current.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pointer));
		}
	}

}
