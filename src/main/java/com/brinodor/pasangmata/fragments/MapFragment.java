package com.brinodor.pasangmata.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brinodor.pasangmata.NearbyList;
import com.brinodor.pasangmata.PasangMataApp;
import com.brinodor.pasangmata.R;
import com.brinodor.pasangmata.adapter.adapter_infowindows;
import com.brinodor.pasangmata.items.KontribusiItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one contribution as a marker on a map. It also keeps the user's last known position from
 * the fused location API for the fallback camera.
 */
public class MapFragment extends Fragment implements GoogleMap.OnInfoWindowClickListener, View.OnClickListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
		GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener{

	// ketika hendak membuat view, perlu dilakukan pembundelan terhadap data 
	private static final String KEY_MODEL = "model";
	
	private MapView mmapview;
	private GoogleMap mmap;
	private LocationRequest mlocationrequest;
	private GoogleApiClient mgoogleapiclient;
	private Location mlastlocation;
	private LatLng mcoordinate;
	
	private FloatingActionButton msearch, mmylocation;
	private TextView mlocation;
	private View mparent;
	
	private KontribusiItem item;
	private List<KontribusiItem> mmodel;
	private adapter_infowindows minfo;
	
	/**
	 * The marker currently drawn with the selected icon. It is null until a marker is clicked.
	 */
	private Marker current = null;
	
    // fungsi yang digunakan untuk memanggil fragment menggunakan data yang tersedia
	public static MapFragment newInstance(KontribusiItem model){
		
		// membuat objek yang berupa fragment ini berdasarkan fragment ini sendiri
		MapFragment mapfragment = new MapFragment();
		Bundle args = new Bundle();
		
		// pada objek bundle, perlu meletakkan data model pada key model, yaitu 
		// KEY_MODEL 
		args.putParcelable(KEY_MODEL, model);
		
		// melakukan transfer data dari bundle ke fragment
		mapfragment.setArguments(args);
		return mapfragment;
	}
	
	// fungsi bawaan dari android yang digunakan untuk membangun
	// layout dalam fragment
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.layout_map, container, false);
		
		// melakukan inisialisasi terhadap map
		mmapview = (MapView) parent.findViewById(R.id.map);
		mlocation = (TextView) parent.findViewById(R.id.address);
		msearch = (FloatingActionButton) parent.findViewById(R.id.search);
		mmylocation = (FloatingActionButton) parent.findViewById(R.id.location);
		// MapView needs the fragment's lifecycle forwarded, starting with onCreate before the map
		// is requested.
		mmapview.onCreate(savedInstanceState);
		
		// melakukan inisialisasi terhadap parameter google map
		mmap = mmapview.getMap();
		// The built-in zoom, my-location and toolbar controls are hidden. mmylocation takes the
		// place of the my-location button.
		initMapUI(mmap);
		
		// karena semenjak membuka halaman ini posisi kamera sudah disesuaikan dengan map, maka
		// button search dihilangkan
		msearch.setVisibility(View.GONE);
		mmylocation.setOnClickListener(this);
		
		// melakukan inisialisasi terhadap map
		MapsInitializer.initialize(getActivity());
		
		// pada google map diberi event handling ketika info windows diklik
		mmap.setOnInfoWindowClickListener(this);
		mparent = parent;
		return parent;
	}

	// lifecycle pada fragment, dimana ketika pertama kali dibuat, akan memanggil oncreate. 
	// pada job ini, fragment diinisialisasikan berdasarkan data yang telah 
	// di berikan sebelumnya
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// memanggil fungsi initlocationservices
		initLocationServices();
		
		// mendapatkan bundle data yang diberikan saat fragment dibuat
		item = getArguments().getParcelable(KEY_MODEL);
		
		// menentukan list model berdasarkan single data yang diberikan,
		// kemudian melakukan inisialisasi terhadap adapter info windows
		// dari google map
		mmodel = new ArrayList<KontribusiItem>();
		// The info window adapter takes a list, so the single contribution is wrapped in a
		// one-element list.
		mmodel.add(item);
		minfo = new adapter_infowindows(getActivity(), mmodel);
		
		// inisialisasi google api client untuk location services
		mgoogleapiclient = new GoogleApiClient.Builder(getActivity())
												.addConnectionCallbacks(this)
												.addOnConnectionFailedListener(this)
												.addApi(LocationServices.API)
												.build();
	}

	// fungsi ini merupakan fungsi yang dipanggil ketika view telah baru saja dibuat
	// digunakan juga untuk melakukan view binding dan event handling
	@SuppressWarnings("deprecation")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// karena data yang telah diberikan berupa marker data kontribusi,
		// maka text lokasi yang tersedia akan disamakan dengan text 
		// lokasi tersebut
		mlocation.setText(item.getLocation());
		
		// untuk pertama kalinya pada google map, akan dilakukan animasi kamera
		// untuk fokus pada titik tertentu dengan inisialisasi zoom diawal yang nantinya bisa 
		// di zoom in atau out sesuai keinginan
		CameraUpdate cameraupdate = CameraUpdateFactory.newLatLngZoom(new LatLng(item.getLatitude(), 
								item.getLongitude()), 14);
		mmap.animateCamera(cameraupdate);
		
		// pada google map, diset custom info windows, dimana data yang
		// diset informasi mengenai 1 kontribusi
		mmap.setInfoWindowAdapter(minfo);
		mmap.setMyLocationEnabled(true);
		
		mmap.setOnMarkerClickListener(this);
		mmap.setOnMapClickListener(this);
		// menambahkan marker berdasarkan data item yang sudah ada
		addMarker(item.getLatitude(), item.getLongitude());
	}

	// fungsi yang digunakan untuk melakukan inisialisasi terhadap
	// marker pada google map menggunakan koordinat berupa latitude
	// dan longitude
	private void addMarker(double lat, double lang){
		
		// sebelum memulai mengatur marker, semua marker yang telah
		// ada sebelumnya akan dihapus
		mmap.clear();
		
		// memeriksa kelayakan latitude dan longitude
		if(lat != Double.MIN_VALUE && lang != Double.MAX_VALUE){
			
			// inisialisasi marker identik dengan menggunakan marker options
			// dimana letak posisi marker sesuai dengan koordinat
			MarkerOptions marker = new MarkerOptions().position(new LatLng(lat, lang));
			// Title and snippet always come from item, whatever coordinates are passed in.
			marker.title(item.getTitle());
			marker.snippet(item.getContent());

			// atur icon marker dan tambahkan marker ke dalam map object
			marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pointer));
			mmap.addMarker(marker);
		}else {
			
			// jika tidak layak, artinya pengambilan data tidak berhasil
			// The camera moves to the user only once a position is known.
			if(mcoordinate != null){
				CameraUpdate cameraupdate = CameraUpdateFactory.newLatLngZoom(mcoordinate, 16);
				mmap.animateCamera(cameraupdate);
			}
			Toast.makeText(getActivity(), R.string.no_contribution_on_distance, Toast.LENGTH_LONG).show();
		}
	}
	
	// method ini digunakan untuk membersihkan view dari ui google map, karena google
	// map terikat dengan ui tersendiri
	private void initMapUI(GoogleMap map){
	    UiSettings gui = map.getUiSettings();
	    gui.setZoomControlsEnabled(false);
	    gui.setMyLocationButtonEnabled(false);
	    gui.setMapToolbarEnabled(false);
	 }
	
	// method ini digunakan untuk melakukan animasi kamera ke titik tertentu
	// dengan zoom default
	private void animCamera(LatLng coordinate){
		CameraUpdate cameraupdate = CameraUpdateFactory
				.newLatLngZoom(coordinate, 16);
		mmap.animateCamera(cameraupdate);
	}

	// perlu dilakukan jika ingin mengikuti lifecycle dari mapview
	// dimana ketika fragment di resume, harus diberitahukan jika 
	// juga melakukan resume pada fragment
	@Override
	public void onResume() {
		super.onResume();
		// MapView does not resume on its own, so each lifecycle call is forwarded here.
		mmapview.onResume();
	}

	@Override
	public void onPause() {
		mmapview.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mmapview.onDestroy();
	}

	// The client connects while the fragment is started; onConnected then reads the position.
	@Override
	public void onStart() {
		super.onStart();
		mgoogleapiclient.connect();
	}

	@Override
	public void onStop() {
		LocationServices.FusedLocationApi.removeLocationUpdates(mgoogleapiclient, this);
		mgoogleapiclient.disconnect();
		super.onStop();
	}

	// fungsi yang digunakan untuk mengatasi masalah pada memory 
	// dari device pengguna dengan meneruskannya ke mapview
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mmapview.onLowMemory();
	}

	// fungsi ini digunakan untuk listener click event pada
	// info windows
	@Override
	public void onInfoWindowClick(Marker marker) {
		
		// info windows hanya akan menampilkan informasi mengenai
		// data kontribusi. pada event handling ini, diatur tindakan
		// apa yang terjadi ketika info windows ini di klik
		
		// pada kasus ini, ketika menu info windows di klik, artinya
		// hanya back
		getActivity().onBackPressed();
	}

	// fungsi yang digunakan untuk mengatasi click event pada camera mendapatkan
	// lokasi user kembali ke titik koordinat user
	@Override
	public void onClick(View view) {
		
		// getMyLocation comes from the my-location layer enabled in onViewCreated. It stays null
		// until that layer has a fix.
		if (mmap.getMyLocation() != null) {
			
			// jika lokasi user sudah diketahui, maka perlu ditentukan dulu
			// posisi saat ini dan menggunakan posisi tersebut untuk melakukan
			// animasi ke kamera
			LatLng mylocation = new LatLng(mmap.getMyLocation().getLatitude(),
					mmap.getMyLocation().getLongitude());
			animCamera(mylocation);
		} else {
			
			// jika lokasi belum diketahui, maka pesan toast dapat ditampilkan
			// dengan maksud memberikan informasi bahwa gps belum menemukan
			// lokasi user
			Toast.makeText(getActivity(), "Lokasi anda belum ditemukan",
					Toast.LENGTH_SHORT).show();
		}
		
		// hit user action click event pada button myplace
		Tracker t = ((PasangMataApp) getActivity()
				.getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);
		t.send(new HitBuilders.EventBuilder()
				.setCategory("Views/DiSekitarAnda")
				.setAction("Sekitar_Anda/ButtonMyPlace")
				.setLabel("Sekitar_Anda/ButtonMyPlace")
				.build());
		Log.i(NearbyList.class.getSimpleName(), "Sekitar_Anda/ButtonMyPlace");
		
	}

	//-----------------------------------------------------------
	//LOCATION API SECTION
	//-----------------------------------------------------------
	
	@Override
	public void onConnected(Bundle connectionHint) {
		
		// karena untuk pertama kali dicoba pertama kali pada map, maka dicoba menampilkan
		// lokasi user
		mlocationrequest = LocationRequest.create();
		// High accuracy with a 1000 ms interval asks for about one fix per second.
		mlocationrequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mlocationrequest.setInterval(1000);
		
		// setelah google api client terhubung, kita bisa memulai untuk menampung 
		// data koordinat
		
		//PERIKSA SETTING LOKASI ANTARA GPS DAN NETWORK
		if(!isLocationServiceEnable()){
			AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
			d.setMessage(getString(R.string.location_setting_not_yet_activated));
			d.setPositiveButton(getString(R.string.settings), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS );
					startActivity(myIntent);
				}
			});
			d.setNegativeButton(getString(R.string.close), null);
			d.show();
		}else {
			getLocation();
			LocationServices.FusedLocationApi.requestLocationUpdates(mgoogleapiclient, mlocationrequest, this);
		}
	}
	
	/**
	 * Suspension and failure are ignored. mcoordinate then stays null unless a fix arrived
	 * earlier.
	 */
	@Override
	public void onConnectionSuspended(int cause) {}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {}

	@Override
	public void onLocationChanged(Location location) {
		// Fixes asked for in onConnected are only stored for the fallback camera in addMarker. The
		// camera does not follow them.
		mcoordinate = new LatLng(location.getLatitude(), location.getLongitude());
	}
	
	// fungsi ini digunakan untuk inisialisasi baru dengan library location services
	private void initLocationServices(){
		mgoogleapiclient = new GoogleApiClient.Builder(getActivity())
												.addApi(LocationServices.API)
												.addConnectionCallbacks(this)
												.addOnConnectionFailedListener(this)
												.build();
	}
	
	//PERIKSA APAKAH LOKASI PROVIDER SUDAH AKTIF
    private boolean isLocationServiceEnable(){
		// A provider the device lacks counts as disabled, because isProviderEnabled is only asked
		// about providers listed by getAllProviders.
		LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = lm.getAllProviders();
		boolean gps_enable = false, network_enable = false;
		if(providers.contains(LocationManager.GPS_PROVIDER)){
			gps_enable = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		if(providers.contains(LocationManager.NETWORK_PROVIDER)){
			network_enable = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		if(gps_enable || network_enable){
			return true;
		}else{
			return false;
		}
	}
    
	// fungsi ini digunakan untuk mendapatkan lokasi terakhir user menggunakan
	// fused location api dari google play service
	public void getLocation(){

		if (servicesConnected()) {
			Location currentLocation = null;
			try {
				currentLocation = LocationServices.FusedLocationApi
						.getLastLocation(mgoogleapiclient);
				// getLastLocation returns null when there is no recent fix. The resulting
				// NullPointerException is caught, so mcoordinate keeps its previous value.
				mcoordinate = new LatLng(currentLocation.getLatitude(),
						currentLocation.getLongitude());
			} catch (NullPointerException e) {
			}
		}
	}
	
	// tidak semua device android memiliki google play service, 
	// namun demikian, aplikasi ini bisa tetap dieksekusi walaupun
	// dengan mengalami kekurangan dalam fitur location google
	// sehingga tidak memberikan gangguan service
	// fungsi ini digunakan untuk memeriksa layak dan keberadaan
	// objek dari google play service
	private boolean servicesConnected() {

		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		}else{
			// Request code 9000 identifies the Play Services error dialog. When no dialog is
			// returned nothing is shown, and the caller just gets false.
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(),
					9000);
			if (dialog != null) {
				dialog.show();
			}
			return false;
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		
		if(current != null){
			// Only one marker shows the selected icon: the previous one is reset before the
			// clicked marker is highlighted.
			current.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pointer));
		}
		current = marker;
		
		marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pointer_selected));
		// Returning false keeps the map's default handling, so the camera still centres on the
		// marker and its info window opens through minfo.
		return false;
	}

	@Override
	public void onMapClick(LatLng latLng) {
		// The icon is reset but current still points at the same marker. The next marker click
		// resets it again, which has no visible effect.
		if(current != null){
			current.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pointer));
		}
	}

}
