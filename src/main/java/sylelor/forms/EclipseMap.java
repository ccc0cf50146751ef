/*
 * Draws the computed eclipse geometry on a map over the device position, lets the user pick a
 * place, and hands that pick back to the caller through static fields and the activity result.
 * onCreate and onResume obtain the map. setUpMap then restores the camera and starts rMap on a
 * worker thread. rMap fills the point lists through calcCenterline and posts MSG_FINISH, so that
 * mapHandler can turn the lists into markers and polylines on the main thread. Location callbacks
 * and a simulation timer redraw the position marker, and map taps place tip markers that
 * locDisplayHandler names by reverse geocoding. The CONFIRM_POS dialog stores the chosen place
 * before finishing, and camera, map type, follow and refraction state persist in the PREFS_NAME
 * preferences.
 */
package sylelor.forms;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.selranor.EFlight;
import com.selranor.SelraNor;
import com.selranor.GlobalCalc;
import com.selranor.ObsvConst;
import com.selranor.TimeDep;
import com.selranor.TimeLocDep;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.sylelor.forms.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import sylelor.utils.DateTimeUtils;
import sylelor.utils.GeoCoordinate;
import sylelor.utils.GeoUtils;
import sylelor.utils.RequestGeoCoder;
import sylelor.utils.SystemUtils;

/**
 * The activity registers itself as the location listener in onResume and as the map click and
 * info-window listener in setUpMap, so the callbacks at the end of the class all run on this one
 * instance.
 */
public class EclipseMap extends FragmentActivity implements LocationListener,
	GoogleMap.OnMapClickListener, GoogleMap.OnInfoWindowClickListener {
	public static final int VERSION = 1;

	/**
	 * Menu item ids count up from Menu.FIRST (1), so MENU_HELP is 13. onOptionsItemSelected also
	 * passes MENU_HELP to showDialog as a dialog id, which must therefore differ from CONFIRM_POS
	 * and NO_MAPS_INSTALLED.
	 */
	public static final int MENU_GPS = Menu.FIRST;
	public static final int MENU_START = Menu.FIRST + 1;

	public static final int MENU_END = Menu.FIRST + 2;
	public static final int MENU_MAX = Menu.FIRST + 3;
	public static final int MENU_POS = Menu.FIRST + 4;
	public static final int MENU_GPS_POS = Menu.FIRST + 5;
	public static final int MENU_TIP_POS = Menu.FIRST + 6;
	public static final int MENU_MAP = Menu.FIRST + 7;
	public static final int MENU_SAT = Menu.FIRST + 8;
	/**
	 * MENU_HYB and MENU_TERR are not in offset order. Only the ids matter, because
	 * onPrepareOptionsMenu adds the items in its own sequence with order value 0.
	 */
	public static final int MENU_HYB = Menu.FIRST + 10;
	public static final int MENU_TERR = Menu.FIRST + 9;
	public static final int MENU_REFR = Menu.FIRST + 11;
	public static final int MENU_HELP = Menu.FIRST + 12;
	/**
	 * Dialog id for the "use this position?" question. It is removed and recreated whenever the
	 * candidate marker changes, because the activity caches a managed dialog after its first
	 * creation.
	 */
	protected static final int CONFIRM_POS = 5;
	protected static final String MAP_FRAGMENT_TAG = "map";
	public static String TAG = EclipseApp.TAG;
	/**
	 * This class only reads selLocation and locName. A non-null selLocation gets a red marker in
	 * setUpMap, a move-to menu entry, and is the camera fallback target in mapHandler when no
	 * maximum marker exists.
	 */
	public static LatLng selLocation = null;
	public static String locName = "";

	/**
	 * titleName replaces the activity title in onCreate only when non-empty, and coord_form
	 * selects the coordinate format passed to GeoUtils.makeLocString in the confirmation dialog.
	 */
	public static String titleName = "";
	public static String coord_form = "dms1";
	/**
	 * When easyLayout is false, the map also gets P1/P4 markers, the cyan rise/set maximum lines,
	 * the umbral rise/set curves from calcUmbralRiseSet, and the extra help paragraphs.
	 */
	public static boolean easyLayout = true;
	/**
	 * refractionSelectable decides whether the refraction toggle appears in the menu and whether
	 * setUpMap reloads applyRefraction from preferences. applyRefraction is passed to every
	 * GlobalCalc call in calcCenterline.
	 */
	public static boolean refractionSelectable = false;
	public static boolean applyRefraction = false;
	public static boolean drawP1P4 = false;
	
	/**
	 * Stays null until setUpMapIfNeeded gets a map from the fragment. The menu handlers,
	 * dispPosition and mapHandler call it without a null check, so they rely on that having
	 * succeeded.
	 */
	protected GoogleMap mMap = null;
	/**
	 * The map type chosen from the menu. It is saved by saveCameraPosition and read back in
	 * setUpMap, with MAP_TYPE_NORMAL as the default.
	 */
	public int mapType = GoogleMap.MAP_TYPE_NORMAL;
	protected SupportMapFragment mMapFragment;
	/**
	 * Within this class deviceLocation is only assigned in onResume, and only while it is still
	 * null. Live fixes go straight to dispPosition without being stored here.
	 */
	public static Location deviceLocation = null;
	/**
	 * Persisted under "followGPS" and reread in both onCreate and onResume. While it is true,
	 * dispPosition recentres the camera on every drawn fix, and setUpMap and mapHandler skip their
	 * own camera placement.
	 */
	public static boolean followGPS = false;
	/**
	 * While true, onLocationChanged ignores real fixes, and the timer started in onResume redraws
	 * deviceLocation every two seconds. Switching follow GPS on from the menu clears this flag.
	 */
	public static boolean simulateGPS = false;
	public static String PREFS_NAME = "MapActivity";
	protected Context context;
	/**
	 * gpsMarker is the device position, tipMarker the newest map tap and tipMarker2 the tap before
	 * it. The two tap markers are used for the distance display, and selMarker is the red
	 * selection mark drawn by setUpMap.
	 */
	private Marker gpsMarker = null;
	/**
	 * Static so that the positive-button listener of the cached confirmation dialog always sees
	 * the marker of the latest onInfoWindowClick or onBackPressed.
	 */
	public static Marker newPosMarker = null;
	private Marker tipMarker = null;
	private Marker tipMarker2 = null;
	private Marker selMarker = null;
	/**
	 * Outputs of a selection. locDisplayHandler fills them from the geocoder answer, and the
	 * confirmation dialog rewrites selectionName from the chosen marker's title.
	 */
	public static String selectionName = "";
	public static String geocodeCountry = "";
	public static boolean resultIsGeoCoded = false;
	
	/**
	 * A single Criteria object is shared. onResume and onProviderEnabled set it to fine accuracy,
	 * and onProviderDisabled sets it to coarse before asking for the best enabled provider.
	 */
	protected Criteria criteria = new Criteria();
	/**
	 * Fine updates come every 1000 ms with no minimum distance. Coarse fallback updates come every
	 * 10000 ms and only after moving 50 m.
	 */
	protected final int MIN_GPS_LOCATION_UPDATE_TIME = 1 * 1000; // 1 sec.
	protected final int MIN_GPS_LOCATION_UPDATE_DISTANCE = 0; // 0m
	protected final int MIN_NET_LOCATION_UPDATE_TIME = 10 * 1000; // 10 sec.
	protected final int MIN_NET_LOCATION_UPDATE_DISTANCE = 50; // m
	/**
	 * moveMap stores the bounds and padding here for its layout listener, which reads them once
	 * the map view has a size.
	 */
	public static LatLngBounds newBounds;
	public static int newPadding;
	public static final boolean DEBUG_SETLINE = false;

	/**
	 * The message code rMap posts to mapHandler once calcCenterline has filled all the lists.
	 */
	static final int MSG_FINISH = 1;
	
public EclipseMap() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(EclipseApp.TAG, "#### onCreate");
		context = this;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		followGPS = settings.getBoolean("followGPS", followGPS);
		// The fragment is looked up by tag first, so a fragment restored after a configuration
		// change is reused instead of a second map being added on top of android.R.id.content.
		mMapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentByTag(MAP_FRAGMENT_TAG);
		if (mMapFragment == null) {
			mMapFragment = SupportMapFragment.newInstance();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.add(android.R.id.content, mMapFragment,
					MAP_FRAGMENT_TAG);
			fragmentTransaction.commit();
			// Retaining the fragment keeps its map across recreation. This is only set on a fresh
			// start, because the lookup above finds the retained fragment on later creations.
			if (savedInstanceState == null)
			 mMapFragment.setRetainInstance(true);
		}
		// Fetched before setUpMapIfNeeded because onResume, onPause and the provider callbacks all
		// use locationManager.
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		if (!titleName.equals(""))	setTitle(titleName);
		setUpMapIfNeeded();
		// Default result. onBackPressed and the confirmation dialog replace it with RESULT_OK when
		// a position or follow mode is accepted.
		setResult(RESULT_CANCELED);

		}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		followGPS = settings.getBoolean("followGPS", followGPS);
		Log.d(TAG, "#### Map onResume, follow GPS: " + followGPS);
		// Called again here because the map may not have been ready during onCreate. Once mMap is
		// set, the call only repeats the maps-app check.
		setUpMapIfNeeded();
		if (locationManager != null) {
			try {
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				
				// The last known fix is taken only when there is no position yet. dispPosition
				// also handles a null fix by just removing the old marker.
				if (deviceLocation == null) {
					deviceLocation = locationManager
						.getLastKnownLocation(locationManager
						.getBestProvider(criteria, true));
					dispPosition(deviceLocation);
				}
				// The provider is chosen again on every resume, because fine accuracy may have
				// been downgraded to coarse by onProviderDisabled while the activity was running.
				locationManager.requestLocationUpdates(locationManager
					.getBestProvider(criteria, true), MIN_GPS_LOCATION_UPDATE_TIME,
					MIN_GPS_LOCATION_UPDATE_DISTANCE, this);
			} catch (RuntimeException e) {
				// A RuntimeException from these calls, for instance when no enabled provider
				// exists, is only logged, and the map then shows no live position.
				Log.d(EclipseApp.TAG, "onResume, Error: No geoLocation service!");
			}
		}
		if (simulateGPS) {
			// Simulation replays deviceLocation. A TimerTask runs on the timer's own thread, so
			// the redraw is posted to the UI thread. It runs at once and then every 2000 ms, and
			// any earlier task is cancelled first.
			simulationTimer = new Timer("EclipseMapTimer");
			
			final Runnable updateTask = new Runnable() {
				@Override
				public void run() {
					if (simulateGPS && deviceLocation != null)
						dispPosition(deviceLocation);	
				}
			};
			if (tt != null)  tt.cancel();
			tt = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(updateTask);
				}
			};
			simulationTimer.schedule(tt, 0, 
					2000);
		}
	}

	@Override
	protected void onPause() {
		try {
			// Stops location updates so no callback touches the map while paused. Any exception,
			// including a missing manager, is only printed.
			locationManager.removeUpdates(this);
		} catch (Exception e) {e.printStackTrace();};
		// Saving the camera also writes recalcPosition = false, so the next setUpMap restores this
		// view instead of letting mapHandler recentre on the eclipse maximum.
		saveCameraPosition();
		// The timer and its task are cancelled here, and onResume creates a new Timer, because a
		// cancelled Timer cannot schedule again.
		if (simulationTimer != null)	{
			simulationTimer.cancel();
			simulationTimer.purge();
		}
		if (tt != null)	tt.cancel();
		Log.d(TAG, "#### Map onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		// The position marker is dropped when the activity is hidden. dispPosition creates a fresh
		// one on the next fix or resume.
		if (gpsMarker != null)
			gpsMarker.remove();
		Log.d(TAG, "#### Map onStop");
		super.onStop();
        System.gc();
	}

	@Override
    public void onBackPressed () {
		// With a pending tap marker, Back does not leave at once: it offers that tap as the result
		// through the confirmation dialog. Otherwise the result is RESULT_OK only in follow-GPS
		// mode.
		if (tipMarker != null)	{
			newPosMarker = tipMarker;
			showDialog(CONFIRM_POS);
		} else {
			if (followGPS) setResult(RESULT_OK);
			else setResult(RESULT_CANCELED);
			super.onBackPressed();	
		}
    }

	/**
	 * Asks the package manager about the maps app package. NameNotFoundException is the only
	 * outcome counted as not installed.
	 */
	public boolean isGoogleMapsInstalled() {
	   try {
	       getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
	       return true;
	   } catch(PackageManager.NameNotFoundException e) {
	       return false;
	   }
	}
    protected void saveCameraPosition() {
		  // Latitude and longitude are narrowed to float, which keeps about 7 significant digits.
		  // Near 48° one float step is about 3.8e-6 degrees, roughly 0.4 m on the ground.
		  if (mMap == null) return;		// no map was obtained
		  // Get the current position of GoogleMaps
		  CameraPosition camPos = mMap.getCameraPosition();
		 // Store current position in preferences
		  SharedPreferences.Editor editor =
			  getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
		  editor.putFloat("bearing", camPos.bearing);
		  editor.putFloat("tilt", camPos.tilt);
		  editor.putFloat("zoom", camPos.zoom);
		  editor.putFloat("latitude", (float) camPos.target.latitude);
		  editor.putFloat("longitude", (float) camPos.target.longitude);
		  editor.putInt("mapType", mapType);
		  // false tells setUpMap to restore this stored camera and tells mapHandler not to
		  // recentre. With no stored value, both default to true.
		  editor.putBoolean("recalcPosition", false);
		  editor.putBoolean("followGPS", followGPS);
		  // applyRefraction is written here with its current value. The MENU_REFR case saves first
		  // and then commits the toggled value, so the preference ends up holding the new state.
		  editor.putBoolean("applyRefraction", applyRefraction );
		  editor.commit();
	      Log.d(EclipseApp.TAG, "Zoom " + camPos.zoom
				  + "   minZoomLevel " + mMap.getMinZoomLevel() + 
				  ", fGPS: " + followGPS);					
    }

    @SuppressLint("NewApi")
	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
    	boolean showActionBar = false;
    	// Items are shown in the action bar only on large screens or in landscape. On other
    	// devices everything stays in the overflow menu.
    	if (getResources().getBoolean(R.bool.isLarge) 
    		|| getResources().getConfiguration().orientation ==
    			android.content.res.Configuration.ORIENTATION_LANDSCAPE)
    		showActionBar = true;
    	// The menu is rebuilt from scratch on every call, so labels and entries follow the current
    	// follow mode, refraction setting, known points and map type.
    	menu.clear();

		if (followGPS) {
			menu.add(0, MENU_GPS, 0, getString(R.string.unfollowGPS));
		} else
			menu.add(0, MENU_GPS, 0,
				getString(R.string.followGPS));
		// getItem(menu.size() - 1) always addresses the item just added, because each add appends
		// to the end of the menu.
		menu.getItem(menu.size() - 1).setIcon(android.R.drawable.ic_menu_mylocation );
		// setShowAsAction exists only from API level 11, hence the SDK check before every such
		// call.
		if (Build.VERSION.SDK_INT >= 11 && showActionBar)
			menu.getItem(menu.size() - 1).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, MENU_HELP, 0,
				getString(R.string.MENU_HELP));
		menu.getItem(menu.size() - 1).setIcon(android.R.drawable.ic_menu_info_details  );
		if (refractionSelectable) {
			if (applyRefraction)
				menu.add(0, MENU_REFR, 0,
					getString(R.string.noRefr));
			else
				menu.add(0, MENU_REFR, 0,
					getString(R.string.applyRefr));
		}

		// The start and end entries appear only once calcCenterline has finished and left its
		// endpoints non-null. Invalid ends are nulled at the end of that method.
		if (startCenLatLonT != null)
			menu.add(0, MENU_START, 0, getString(R.string.moveTo)
				+ getString(R.string.startCL));
		if (GlobalCalc.maxLatLonTDur != null) {
			menu.add(0, MENU_MAX, 0, getString(R.string.moveTo)
				+ getString(R.string.maxEclipse));
			if (Build.VERSION.SDK_INT >= 11 && showActionBar)
				menu.getItem(menu.size() - 1).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		if (endCenLatLonT != null)
			menu.add(0, MENU_END, 0, getString(R.string.moveTo)
					+ getString(R.string.endCL));

		if (selLocation != null) {
			menu.add(0, MENU_POS, 0,
					getString(R.string.moveTo) + locName);
			if (Build.VERSION.SDK_INT >= 11 && showActionBar)
				menu.getItem(menu.size() - 1).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		// Offered only when a device location exists, because the MENU_GPS_POS handler reads
		// deviceLocation without a null check.
		if (deviceLocation != null)
			menu.add(0, MENU_GPS_POS, 0,
				getString(R.string.moveTo) +
				getString(R.string.myLocation));

		if (tipMarker != null)
			menu.add(0, MENU_TIP_POS, 0,
				getString(R.string.moveTo) 
				+ getString(R.string.tipMarker));

		// The four map types are always listed, and a checkbox icon marks the one equal to
		// mapType.
		menu.add(0, MENU_MAP, 0, getString(R.string.MENU_MAP));
		if (mapType == GoogleMap.MAP_TYPE_NORMAL)
			menu.getItem(menu.size() - 1)
				.setIcon(android.R.drawable.checkbox_on_background );
		menu.add(0, MENU_SAT, 0, getString(R.string.MENU_SAT));
		if (mapType == GoogleMap.MAP_TYPE_SATELLITE)
			menu.getItem(menu.size() - 1)
				.setIcon(android.R.drawable.checkbox_on_background );
		menu.add(0, MENU_HYB , 0, getString(R.string.MENU_HYB));
		if( mapType == GoogleMap.MAP_TYPE_HYBRID) 
			menu.getItem(menu.size() - 1)
				.setIcon(android.R.drawable.checkbox_on_background );
		menu.add(0, MENU_TERR  , 0, getString(R.string.MENU_TERR));
		if (mapType == GoogleMap.MAP_TYPE_TERRAIN)
			menu.getItem(menu.size() - 1)
				.setIcon(android.R.drawable.checkbox_on_background );
		return super.onPrepareOptionsMenu(menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every id, including ones it does not handle, so selection never
		// propagates further.
		switch (item.getItemId()) {
		case MENU_GPS:
			// Turning follow on cancels GPS simulation. The new state is saved at once through
			// saveCameraPosition, and the camera jumps to the device if its location is known.
			followGPS = !followGPS;
			if (followGPS) simulateGPS = false;
			saveCameraPosition();
			if (followGPS && deviceLocation != null) {
				animateTo(new LatLng(deviceLocation.getLatitude(), 
					deviceLocation.getLongitude()));			
			}
			break;
		case MENU_START:
			animateTo(latLng(startCenLatLonT));
			break;
		case MENU_END:
			animateTo(latLng(endCenLatLonT));
			break;
		case MENU_MAX:
			animateTo(latLng(GlobalCalc.maxLatLonTDur));
			break;
		case MENU_POS:
			animateTo(selLocation);
			break;
		case MENU_GPS_POS:
			animateTo(new LatLng(deviceLocation.getLatitude(), 
					deviceLocation.getLongitude()));
			break;
		case MENU_TIP_POS:
			animateTo(tipMarker.getPosition());			
			break;
		case MENU_MAP:
			mapType = GoogleMap.MAP_TYPE_NORMAL;
			mMap.setMapType(mapType);
			break;
		case MENU_SAT:
			mapType = GoogleMap.MAP_TYPE_SATELLITE;
			mMap.setMapType(mapType);
			break;
		case MENU_TERR:
			mapType = GoogleMap.MAP_TYPE_TERRAIN;
			mMap.setMapType(mapType);
			break;
		case MENU_HYB:
			mapType = GoogleMap.MAP_TYPE_HYBRID;
			mMap.setMapType(mapType);
			break;
		// Order matters here. saveCameraPosition marks the view for restoring, and the toggled
		// value is committed before setUpMap. setUpMap reloads applyRefraction from preferences
		// when it is selectable and then reruns the whole calculation with it.
		case MENU_REFR:
			saveCameraPosition();
			applyRefraction  = !applyRefraction  ;
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			settings.edit().putBoolean("applyRefraction", applyRefraction).commit();
			setUpMap();
			break;
		// Opens the help text built in onCreateDialog, using the menu id as the dialog id.
		case MENU_HELP:  showDialog(MENU_HELP); 
			break;
		default:		
			break;
		}
		return true;
	}

    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
		if (!isGoogleMapsInstalled())
			showDialog(EclipseMap.NO_MAPS_INSTALLED);
        if (mMap == null) {
	        if (mMapFragment != null) {
        	    // getMap can return null while the map is not yet available. setUpMap then waits
        	    // for the next call from onResume.
        	    mMap = mMapFragment.getMap();
            	if (mMap != null) {
		            setUpMap();
		        }
		        else Log.d(EclipseApp.TAG, "#### mMap = null!");
	        }
	 	    else Log.d(EclipseApp.TAG, "#### fragment = null!");
       }
    }
    private void animateTo(final LatLng latLng) {
    	// A null target is ignored, which covers entries whose point was not computed. Only the
    	// zoom is carried over, so bearing and tilt are not kept.
    	if (latLng == null) return;
    	CameraPosition camPos = new CameraPosition
			.Builder().target(latLng)
			.zoom(mMap.getCameraPosition().zoom)
			.build();
		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPos));

    	Log.d(EclipseApp.TAG, "Zoom: " + mMap.getCameraPosition().zoom);
	}

    private void dispPosition(Location loc) {
    	// The old marker is removed before the null check, so passing null clears the position
    	// from the map.
    	if (gpsMarker != null) {gpsMarker.remove(); gpsMarker = null;}
    	if (loc == null) return;
		String title = loc.getProvider();
		// The raw provider names "gps" and "network" are replaced by localized labels. Any colon
		// is then stripped from the resulting title.
		if (title.equals("gps"))	title = getString(R.string.Loc_actual_GPS);	
		if (title.equals("network"))	title = getString(R.string.Loc_actual_NET);
		title = title.replace(":","");
    	Bitmap bmpGPS;
    	// With a bearing, the icon is drawn rotated by that bearing around its centre onto a new
    	// ARGB bitmap of the same size. For example, 90° turns the arrow to point east.
    	if (loc.hasBearing()) {
    		Bitmap bmpOriginal = BitmapFactory.decodeResource(getResources(),
    				R.drawable.gps);
    		bmpGPS = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(), Bitmap.Config.ARGB_8888);
    		Canvas tempCanvas = new Canvas(bmpGPS);
    		tempCanvas.rotate(loc.getBearing(), bmpOriginal.getWidth()/2, bmpOriginal.getHeight()/2);
    		tempCanvas.drawBitmap(bmpOriginal, 0, 0, null);
    	} else
    		bmpGPS = BitmapFactory.decodeResource(getResources(),
    				R.drawable.gps_no_bearing);
        // The anchor 0.5, 0.5 centres the icon on the fix, so the rotation above turns it in
        // place.
        gpsMarker = mMap.addMarker(new MarkerOptions()
        	.position(new LatLng(loc.getLatitude(), loc.getLongitude()))
        	.anchor(0.5f, 0.5f)
            .title(title + getString(R.string.hintClick))
            .icon(BitmapDescriptorFactory.fromBitmap(bmpGPS)));

        // Follow mode recentres on each drawn fix but keeps the user's bearing, tilt and zoom.
        if (followGPS) {
        	CameraPosition oldPos = mMap.getCameraPosition();
        	CameraPosition camPos = new CameraPosition
				.Builder().target(gpsMarker.getPosition())
				.bearing(oldPos.bearing) // keeps the current bearing
				.tilt(oldPos.tilt) // keeps the current tilt
				.zoom(oldPos.zoom) // keeps the current zoom
				.build(); // Creates a CameraPosition from the builder
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPos));
      } 
    }

    private void setUpMap() {
    	LatLng pos = null;
		Log.d(EclipseApp.TAG, "#### SetUpMap, follow GPS: " + followGPS);
    	// setUpMap runs again on each refraction toggle, so the listeners are simply set again.
    	mMap.setOnMapClickListener(this);
    	mMap.setOnInfoWindowClickListener(this);

		// The selection mark is hidden while simulating GPS and in e-flight mode when the service
		// uses the GPS position.
		if (selLocation != null && !simulateGPS // hide this mark when simulating GPS
				&& !(EFlight.eFlightMode  && EclipseService.useGPSPosition)	)
			pos = selLocation;
		if (selMarker != null) selMarker.remove();		// drawn again on each set-up
		if (pos != null)
			selMarker = mMap.addMarker(new MarkerOptions().position(pos)
				.anchor(0.5f, 0.5f).title(locName)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_red_sharp)));
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// mapType and, when selectable, applyRefraction are read back from preferences here.
		// Values saved in an earlier run therefore override the field defaults.
		mapType = settings.getInt("mapType", mapType);
		mMap.setMapType(mapType);
		if (refractionSelectable)
			applyRefraction = settings.getBoolean("applyRefraction", applyRefraction);
		// The stored camera is applied only when not following GPS and when the last save cleared
		// recalcPosition. If neither key was ever saved, the default zoom is 2 at 0°, 0°.
		if (!followGPS && !settings.getBoolean("recalcPosition", true)) {
			CameraPosition camPos = new CameraPosition.Builder()
				.target(new LatLng((settings.getFloat("latitude", 0)),
					settings.getFloat("longitude", 0)))
				.zoom(settings.getFloat("zoom", (float) 2))
				.bearing(settings.getFloat("bearing", 0))
				.tilt(settings.getFloat("tilt", 0)).build();
			mMap.moveCamera(CameraUpdateFactory.newCameraPosition(camPos));
		}

		// One progress dialog at a time. mapHandler dismisses it and sets it back to null when the
		// calculation finishes.
		if (progressDialog == null && context != null)
			try	{
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(getString(R.string.wait));
				progressDialog.show();
			} catch (Exception e)	{e.printStackTrace();}
		
		// Redraws the device marker before the long calculation starts. With a null location this
		// only clears the old marker.
		dispPosition(deviceLocation);
        // Each call starts a new worker thread. Because rMap.run is synchronized, a second run
        // waits until the first has finished rewriting the shared lists.
        mapThread = new Thread(rMap);
        mapThread.start();
    }

	/**
	 * Elements 0 and 1 are latitude and longitude in radians. For example, [0.5, 1.0] becomes
	 * about 28.65°, 57.30°.
	 */
	public static LatLng latLng(double[] latLonRad) {
		 return new LatLng(Math.toDegrees(latLonRad[0]),Math.toDegrees(latLonRad[1]));
	}
	public static LatLng latLng(Location location) {
		 return new LatLng(location.getLatitude(),location.getLongitude());
	}
/**
 * These markers are static, so they outlive the activity instance. Each is removed before it is
 * added again, which keeps one copy per point across recalculations.
 */
private static Marker eFlight1Mark;
private static Marker eFlight2Mark;
private static Marker eFlight3Mark;
private static Marker eFlight4Mark;
private static Marker eFlightC1Mark;
private static Marker eFlightC2Mark;
private static Marker eFlightC3Mark;
private static Marker eFlightC4Mark;
private static Marker eFlightMidMark;
private static Marker startMark;
private static Marker endMark;
private static Marker maxMark;
private static Marker p1Mark;
private static Marker p3Mark;
private static Marker p4Mark;
ProgressDialog progressDialog = null;
protected static final int NO_MAPS_INSTALLED =6;	
Thread mapThread;
/**
 * Static so that onResume can cancel a task left over from an earlier instance before scheduling a
 * new one.
 */
protected static TimerTask tt;
protected LocationManager locationManager;
protected Timer simulationTimer = new Timer();
final Runnable rMap = new Runnable() {
	    // One calculation at a time: a second one (refraction toggled) waits for the first.
	    public synchronized void run()	{ 
		    try	{
		    	// All list fields are replaced inside calcCenterline on this worker thread.
		    	// mapHandler reads them on the main thread only after this message arrives.
		    	calcCenterline(); 
		    	Message m = new Message();
	    		m.what = MSG_FINISH;
		    	mapHandler.sendMessage(m);
	    	}
	    	catch (Exception e)	{ 
				e.printStackTrace(); 
				Log.d(EclipseApp.TAG, "#### MAP, rMap error. Map finish, (should call main activity again)");
				// On any exception no MSG_FINISH is sent, so nothing is drawn, and the activity
				// closes itself.
				finish();
			}
	    }
	};
/**
 * The Handler is created while the activity is constructed on the main thread. Its messages
 * therefore run on the main looper, where map objects may be changed.
 */
Handler mapHandler = new Handler()	{
		@Override
	     public void handleMessage(Message msg) {
	       switch (msg.what) {

	       case MSG_FINISH:
	 	    		// A latitude below -900 is the invalid marker calcCenterline uses for missing
	 	    		// ends, so such points get no marker. Hue 240 gives blue pins.
	 	    		if (startCenLatLonT != null && startCenLatLonT[0] > -900) {
	 	    			if (startMark != null) startMark.remove();
	 	    			startMark = mMap.addMarker(new MarkerOptions()
	 	    				.position(latLng(startCenLatLonT))
		 					.title(getString(R.string.startCL)+
		 						getString(R.string.hintClick))
		 						.icon(BitmapDescriptorFactory.defaultMarker(240)));
	 	    		}
	 	    		if (endCenLatLonT != null && endCenLatLonT[0] > -900) {
	 	    			if (endMark != null) endMark.remove();
		 	    		endMark = mMap.addMarker(new MarkerOptions()
		 	    			.position(latLng(endCenLatLonT))
		 					.title(getString(R.string.endCL)+
		 						getString(R.string.hintClick))
		 						.icon(BitmapDescriptorFactory.defaultMarker(240)));
	 	    		}
	 	    		if (GlobalCalc.maxLatLonTDur != null && GlobalCalc.maxLatLonTDur[0] > -900) {
	 	    			if (maxMark != null) maxMark.remove();
		 	    		maxMark = mMap.addMarker(new MarkerOptions().position(latLng(GlobalCalc.maxLatLonTDur))
		 					.title(getString(R.string.maxEclipse)+
		 						getString(R.string.hintClick))
		 						.icon(BitmapDescriptorFactory.defaultMarker(240)));
	 	    		}
	 	    		
	 	    		// The P1 and P4 markers appear only in the detailed layout. Hue 120 gives
	 	    		// green pins.
	 	    		if (!easyLayout && GlobalCalc.cP1 != null) {
	 	    			if (p1Mark != null) p1Mark.remove();
	 	    			p1Mark = mMap.addMarker(new MarkerOptions().position(latLng(GlobalCalc.cP1))
		 					.title(getString(R.string.P1)+
		 						getString(R.string.hintClick))
		 						.icon(BitmapDescriptorFactory.defaultMarker(120)));
		 	    		}
	 	    		if (!easyLayout && GlobalCalc.cP4 != null) {
	 	    			if (p4Mark != null) p4Mark.remove();
	 	    			p4Mark = mMap.addMarker(new MarkerOptions().position(latLng(GlobalCalc.cP4))
		 					.title(getString(R.string.P4)+
		 						getString(R.string.hintClick))
		 						.icon(BitmapDescriptorFactory.defaultMarker(120)));
		 	    		}
	  	    		// Every line below follows one pattern. The polyline is created once, when its
	  	    		// list exists, and later runs only replace its points with setPoints, so a
	  	    		// refraction toggle redraws without adding duplicate lines.
	  	    		if (line50NL == null) {if (line50N != null)
	 		    		line50NL = mMap.addPolyline(new PolylineOptions()
	 		    			.addAll(line50N)
	 		    			.width(2).color(Color.YELLOW).geodesic(true));}
	 	    			else line50NL.setPoints(line50N);
	 	    		if (line50SL == null) {if (line50S != null)
	 		    		line50SL = mMap.addPolyline(new PolylineOptions()
	 		    			.addAll(line50S)
	 		    			.width(2).color(Color.YELLOW).geodesic(true));}
	 	    			else line50SL.setPoints(line50S);
	 	    			
	 	    		if (!easyLayout) {
		 	    		if (riseML == null) {if (riseM != null)
			 		    	riseML = mMap.addPolyline(new PolylineOptions()
			 		    		.addAll(riseM)
			 		    		.width(3).color(Color.CYAN).geodesic(false));}
		 	    			else riseML.setPoints(riseM);
		 	    		if (setML == null) {if (setM != null)
			 		    	setML = mMap.addPolyline(new PolylineOptions()
			 		    		.addAll(setM)
			 		    		.width(3).color(Color.CYAN).geodesic(false));}
		 	    			else setML.setPoints(setM);
		 	    		}
	 	    		// Rise and set boundaries alternate between green and this orange, so that the
	 	    		// two branches built separately by calcCenterline can be told apart on the
	 	    		// map.
	 	    		int ORANGE = Color.rgb(255, 160, 0);
	 	    		if (rise1L == null) {if (rise1 != null)
	 		    		rise1L = mMap.addPolyline(new PolylineOptions()
	 		    			.addAll(rise1)
	 		    			.width(3).color(Color.GREEN).geodesic(true));}
	 	    			else rise1L.setPoints(rise1);
	 	    		if (rise2L == null) {if (rise2 != null)
	 		    		rise2L = mMap.addPolyline(new PolylineOptions()
	 		    			.addAll(rise2)
	 		    			.width(3).color(ORANGE).geodesic(true));}
	 	    			else rise2L.setPoints(rise2);

	 	    		if (set1L == null) {if (set1 != null)
	 		    		set1L = mMap.addPolyline(new PolylineOptions()
	 		    			.addAll(set1)
	 	    				.width(3).color(ORANGE).geodesic(true));}
	 	    			else set1L.setPoints(set1);
	 	    		if (set2L == null) {if (set2 != null)
	 		    		set2L = mMap.addPolyline(new PolylineOptions()
	 		    			.addAll(set2)
	 		    			.width(3).color(Color.GREEN).geodesic(true));}
	 	    			else set2L.setPoints(set2);

	 	    		if (nodeR1L == null) {if (nodeR1 != null)
	 		    		nodeR1L = mMap.addPolyline(new PolylineOptions()
	 		    			.addAll(nodeR1)
	 		    			.width(3).color(ORANGE).geodesic(true));}
	 	    			else nodeR1L.setPoints(nodeR1);
	 	    		if (nodeR2L == null) {if (nodeR2 != null)
	 		    		nodeR2L = mMap.addPolyline(new PolylineOptions()
	 		    			.addAll(nodeR2)
		 		    		.width(3).color(Color.GREEN).geodesic(true));}
	 	    			else nodeR2L.setPoints(nodeR2);

	 	    		if (nodeS1L == null) {if (nodeS1 != null)
	 		    		nodeS1L = mMap.addPolyline(new PolylineOptions()
	 		    			.addAll(nodeS1)
	 		    			.width(3).color(Color.GREEN).geodesic(true));}
	 	    			else nodeS1L.setPoints(nodeS1);
	 	    		if (nodeS2L == null) {if (nodeS2 != null)
	 		    		nodeS2L = mMap.addPolyline(new PolylineOptions()
	 		    			.addAll(nodeS2)
		 		    		.width(3).color(ORANGE).geodesic(true));}
	 	    			else nodeS2L.setPoints(nodeS2);
	 	    		
	 	    		if (pathNL == null) {if (pathN != null)
	 		    		pathNL = mMap.addPolyline(new PolylineOptions()
	 		    			.addAll(pathN)
	 		    			.width(2).color(0xffbf00ff).geodesic(true));}
	 	    			else pathNL.setPoints(pathN);
	 	    		if (pathSL == null) {if (pathS != null)
	 		    		pathSL = mMap.addPolyline(new PolylineOptions()
	 		    			.addAll(pathS)
	 		    			.width(2).color(0xffbf00ff).geodesic(true));}
	 	    			else pathSL.setPoints(pathS);

	 	    		if (partNL == null) {if (partN != null)
	 		    		partNL = mMap.addPolyline(new PolylineOptions()
	 		    			.addAll(partN)
	 		    			.width(2).color(Color.GRAY).geodesic(true));}
	 	    			else partNL.setPoints(partN);
	 	    		if (partSL == null) {if (partS != null)
	 		    		partSL = mMap.addPolyline(new PolylineOptions()
	 		    			.addAll(partS)
	 		    			.width(2).color(Color.GRAY).geodesic(true));}
	 	    			else partSL.setPoints(partS);

	 	    		// Centerline segments alternate colour. centerline1 and centerline3 are blue
	 	    		// when the first centerline point had a negative sign in element 3
	 	    		// (startAsTotal), and red otherwise; centerline2 takes the other colour.
	 	    		if (centerline1L == null) {if (centerline1 != null)
	 		    		centerline1L = mMap.addPolyline(new PolylineOptions()
	 		    			.addAll(centerline1)
	 		    			.width(5).color(startAsTotal ? Color.BLUE : Color.RED).geodesic(false));}
	 	    			else centerline1L.setPoints(centerline1);
	 	    		if (centerline2L == null) {if (centerline2 != null)
	 		    		centerline2L = mMap.addPolyline(new PolylineOptions()
	 		    			.addAll(centerline2)
	 		    			.width(5).color(startAsTotal ? Color.RED : Color.BLUE).geodesic(false));}
	 	    			else centerline2L.setPoints(centerline2);
	 	    			
	 	    		if (centerline3L == null) {if (centerline3 != null)
	 		    		centerline3L = mMap.addPolyline(new PolylineOptions()
	 		    			.addAll(centerline3)
		 		    		.width(5).color(startAsTotal ? Color.BLUE : Color.RED).geodesic(false));}
	 	    			else centerline3L.setPoints(centerline3);
	 	    		
	 	    		if (!easyLayout ) {
		 	    		if (riseCL == null) {if (riseC != null)
			 		    	riseCL = mMap.addPolyline(new PolylineOptions()
			 		    		.addAll(riseC)
			 		    		.width(2).color(startAsTotal ? Color.BLUE : Color.RED).geodesic(false));}
		 	    			else riseCL.setPoints(riseC);
		 	    		// The set curve is coloured by lastWasTotal, the sign of the last
		 	    		// centerline point, while the rise curve follows startAsTotal.
		 	    		if (setCL == null) {if (setC != null)
			 		    	setCL = mMap.addPolyline(new PolylineOptions()
			 		    		.addAll(setC)
			 		    		.width(2).color(lastWasTotal ? Color.BLUE : Color.RED).geodesic(false));}
		 	    			else setCL.setPoints(setC);
					}
					SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	 	    		// With recalcPosition still true, meaning no saved view or a fresh
	 	    		// calculation, the camera jumps to the maximum marker, or to the selected
	 	    		// place if no maximum marker exists, at zoom 2.
	 	    		if (!followGPS && settings.getBoolean("recalcPosition", true)) {
	 	    			LatLng pos = null;
	 	    			if (maxMark != null) pos = maxMark.getPosition();
	 	    			else pos =  selLocation;
			 	    	CameraPosition camPos = new CameraPosition.Builder()
			 	    		.target(pos).zoom(2).build();
		 	    		mMap.moveCamera(CameraUpdateFactory.newCameraPosition(camPos));
	 	    		}
					try	{
	 	    			// The dialog is dismissed inside try, since dismissing can fail when the
	 	    			// activity window is already gone.
	 	    			if (progressDialog != null)
	 	    				progressDialog.dismiss();
	 	    			progressDialog = null;
	 	    		} catch (Exception e)	{e.printStackTrace();}
	 		    	// The flight overlay is drawn only in e-flight mode with computed, not manual,
	 		    	// times.
	 		    	if (EFlight.eFlightMode && !EFlight.manualTimes) drawEFlight();
	 		    break;
	       default: break;
	      }
	   }
};
private Polyline eFlightLine;
private Polyline eFlightLineBold;
/**
 * Draws the flight overlay. It samples the centerline at the altitude of the mid flight point over
 * a window around that point's time, then adds a marker and line point for each valid flight
 * location.
 */
public void drawEFlight() {
	Resources res = getResources();
    CharSequence[] header =  res.getTextArray(R.array.eventTextLocal);
    if (EFlight.locMid != null) {
		// Altitude is turned into earth radii. For example, 11000 m gives about 0.00172.
		double alt_REarth = EFlight.locMid.getAltitude() / ObsvConst.R_EARTH_M;
		// The window is centred on the mid point's time, shifted by deltaUTC and converted with
		// jdToT. It spans midToEndMillis on each side: for example 1,800,000 ms gives 0.5 h before
		// and 0.5 h after.
		double t_Hrs = SelraNor.jdToT(DateTimeUtils.millis2JulDat(EFlight.locMid.getTime()) 
		+ EclipseService.deltaUTC) - EFlight.midToEndMillis / (3600 * 1000.0);
		double t_Hrs_End = t_Hrs + 2L * EFlight.midToEndMillis / (3600 * 1000.0) ;
		// Samples every 1/30 h, which is two minutes. A one-hour window gives about 31 points,
		// appended to centerlineAir as created by the last calcCenterline run.
		do {
			double[] latLonRad = new double[2];
			TimeLocDep cs = SelraNor.timeDependentOnly(t_Hrs) ;
			GlobalCalc.centerLatLon(cs, latLonRad,  alt_REarth);	
			addPoint (latLonRad, centerlineAir);
	    	t_Hrs += 1 / 30.0	;
		}	while (t_Hrs <= t_Hrs_End);
		
		// The airborne centerline uses the same create-once-then-setPoints pattern as mapHandler.
		if (centerlineAirL == null) { if (centerlineAir != null)
			centerlineAirL = mMap.addPolyline(new PolylineOptions()
				.addAll(centerlineAir).width(5).color(0xff9090c0).geodesic(true));
		} else centerlineAirL.setPoints(centerlineAir);

    } 

    // eFlightList collects every shown flight point in route order: loc1, C1, loc2, C2, mid, C3,
    // loc3, C4, loc4. eFlightListBold holds only C2, mid and C3.
    List<LatLng> eFlightList = new  ArrayList<LatLng>();

    List<LatLng> eFlightListBold = new  ArrayList<LatLng>();
    // A location whose provider is "void" counts as absent and gets neither a marker nor a line
    // point. Hue 60 gives yellow pins.
    if (EFlight.loc1 != null && !EFlight.loc1.getProvider().equals("void")) {
      	eFlightList.add(latLng(EFlight.loc1));
	    if (eFlight1Mark != null) eFlight1Mark.remove();
	    eFlight1Mark = mMap.addMarker(new MarkerOptions().position(latLng(EFlight.loc1))
			.title("Departure " + DateTimeUtils.HMSZeitStrg
				(DateTimeUtils.millis2JulDat(EFlight.loc1.getTime()), EclipseService.timeZoneHrs))
				.icon(BitmapDescriptorFactory.defaultMarker(60)));
    }
    if (EFlight.locC1 != null && !EFlight.locC1.getProvider().equals("void")) {
      	eFlightList.add(latLng(EFlight.locC1));
	    if (eFlightC1Mark != null) eFlightC1Mark.remove();
	    eFlightC1Mark = mMap.addMarker(new MarkerOptions().position(latLng(EFlight.locC1))
			.title(header[1].toString() + " " + DateTimeUtils.HMSZeitStrg
				(DateTimeUtils.millis2JulDat(EFlight.locC1.getTime()), EclipseService.timeZoneHrs))
				.icon(BitmapDescriptorFactory.defaultMarker(60)));
    }
    if (EFlight.loc2 != null && !EFlight.loc2.getProvider().equals("void")) {
      	eFlightList.add(latLng(EFlight.loc2));
	    if (eFlight2Mark != null) eFlight2Mark.remove();
	    eFlight2Mark = mMap.addMarker(new MarkerOptions().position(latLng(EFlight.loc2))
			.title("Start Tot-Run " + DateTimeUtils.HMSZeitStrg
				(DateTimeUtils.millis2JulDat(EFlight.loc2.getTime()), EclipseService.timeZoneHrs))
				.icon(BitmapDescriptorFactory.defaultMarker(60)));
    }
    if (EFlight.locC2 != null && !EFlight.locC2.getProvider().equals("void")) {
    	eFlightList.add(latLng(EFlight.locC2));
    	eFlightListBold.add(latLng(EFlight.locC2)); // one point counts for two lines 
	    if (eFlightC2Mark != null) eFlightC2Mark.remove();
	    eFlightC2Mark = mMap.addMarker(new MarkerOptions().position(latLng(EFlight.locC2))
			.title(header[2].toString() + " " + DateTimeUtils.HMSZeitStrg
				(DateTimeUtils.millis2JulDat(EFlight.locC2.getTime()), EclipseService.timeZoneHrs))
				.icon(BitmapDescriptorFactory.defaultMarker(60)));
    }
    if (EFlight.locMid != null && !EFlight.locMid.getProvider().equals("void")) {
      	eFlightList.add(latLng(EFlight.locMid));
      	eFlightListBold.add(latLng(EFlight.locMid)); // one point counts for two lines 
	    if (eFlightMidMark != null) eFlightMidMark.remove();
	    eFlightMidMark = mMap.addMarker(new MarkerOptions().position(latLng(EFlight.locMid))
			.title(header[0].toString() + " " + DateTimeUtils.HMSZeitStrg
				(DateTimeUtils.millis2JulDat(EFlight.locMid.getTime()), EclipseService.timeZoneHrs))
				.icon(BitmapDescriptorFactory.defaultMarker(60)));
    }
    if (EFlight.locC3 != null && !EFlight.locC3.getProvider().equals("void")) {
      	eFlightList.add(latLng(EFlight.locC3));
      	eFlightListBold.add(latLng(EFlight.locC3)); // one point counts for two lines 
	    if (eFlightC3Mark != null) eFlightC3Mark.remove();
	    eFlightC3Mark = mMap.addMarker(new MarkerOptions().position(latLng(EFlight.locC3))
			.title(header[3].toString() + " " + DateTimeUtils.HMSZeitStrg
				(DateTimeUtils.millis2JulDat(EFlight.locC3.getTime()), EclipseService.timeZoneHrs))
				.icon(BitmapDescriptorFactory.defaultMarker(60)));
    }
    if (EFlight.loc3 != null && !EFlight.loc3.getProvider().equals("void")) {
      	eFlightList.add(latLng(EFlight.loc3));
	    if (eFlight3Mark != null) eFlight3Mark.remove();
	    eFlight3Mark = mMap.addMarker(new MarkerOptions().position(latLng(EFlight.loc3))
			.title("End Tot-Run " + DateTimeUtils.HMSZeitStrg
				(DateTimeUtils.millis2JulDat(EFlight.loc3.getTime()), EclipseService.timeZoneHrs))
				.icon(BitmapDescriptorFactory.defaultMarker(60)));
    }
    if (EFlight.locC4 != null && !EFlight.locC4.getProvider().equals("void")) {
      	eFlightList.add(latLng(EFlight.locC4));
	    if (eFlightC4Mark != null) eFlightC4Mark.remove();
	    eFlightC4Mark = mMap.addMarker(new MarkerOptions().position(latLng(EFlight.locC4))
			.title(header[4].toString() + " " + DateTimeUtils.HMSZeitStrg
				(DateTimeUtils.millis2JulDat(EFlight.locC4.getTime()), EclipseService.timeZoneHrs))
				.icon(BitmapDescriptorFactory.defaultMarker(60)));
    }
    if (EFlight.loc4 != null && !EFlight.loc4.getProvider().equals("void")) {
      	eFlightList.add(latLng(EFlight.loc4));
	    if (eFlight4Mark != null) eFlight4Mark.remove();
	    // The destination point always joins the line, but it gets its own marker only when it
	    // differs from the departure. A round trip therefore shows one marker.
	    if (EFlight.loc1.getLatitude() != EFlight.loc4.getLatitude()
	    	|| EFlight.loc1.getLongitude() != EFlight.loc4.getLongitude())
	    eFlight4Mark = mMap.addMarker(new MarkerOptions().position(latLng(EFlight.loc4))
			.title("Destination " + DateTimeUtils.HMSZeitStrg
				(DateTimeUtils.millis2JulDat(EFlight.loc4.getTime()), EclipseService.timeZoneHrs))
				.icon(BitmapDescriptorFactory.defaultMarker(60)));
    }
    // A thin yellow line through all flight points. The check on eFlightList is always true,
    // because the list is created just above.
    if (eFlightLine == null) {if (eFlightList != null)
		eFlightLine = mMap.addPolyline(new PolylineOptions()
			.addAll(eFlightList)
			.width(2).color(Color.YELLOW).geodesic(true));}
		else eFlightLine.setPoints(eFlightList);
    // A thicker line through the C2, mid and C3 points only, drawn over the thin route.
    if (eFlightLineBold == null) 
		eFlightLineBold = mMap.addPolyline(new PolylineOptions()
			.addAll(eFlightListBold)
			.width(5).color(0xffc0c000).geodesic(true));
		else eFlightLineBold.setPoints(eFlightListBold);
}
	
	@Override
public void onMapClick(LatLng point) {
	   // the previous tip marker becomes the second one for the distance display
	   if (tipMarker2 != null) tipMarker2.remove();
	   // The copy uses hue 40, so the older tap shows in a different colour from the new red one.
	   if (tipMarker != null) {
		   tipMarker2 = mMap.addMarker(new MarkerOptions()
		    .position(tipMarker.getPosition())
		    .title(tipMarker.getTitle())
		    .icon(BitmapDescriptorFactory.defaultMarker(40)));
		   tipMarker.remove();
	   }
	   // The geocoded name of the previous tap no longer applies. It stays empty until
	   // locDisplayHandler answers for this point.
	   selectionName = "";
	   resultIsGeoCoded = false;
	   tipMarker = mMap
	    .addMarker(new MarkerOptions()
	    .position(point)
	    .title(getString(R.string.tipMarker) + 
	    		getString(R.string.hintClick))
	    .icon(BitmapDescriptorFactory.defaultMarker
	    	(BitmapDescriptorFactory.HUE_RED)));
	   // The cached confirmation dialog is dropped so that its next showing is built for this new
	   // tap.
	   removeDialog(CONFIRM_POS);
	   // With two taps, a green geodesic line joins them and a toast shows the distance between
	   // them. The same polyline is reused for every later pair.
	   if (tipMarker2 != null && tipMarker != null) {
		   distArr = new ArrayList<LatLng> ();
		   distArr.add(tipMarker.getPosition());
		   distArr.add(tipMarker2.getPosition());
		   if (distLine == null)
		   distLine = mMap.addPolyline(new PolylineOptions()
				.addAll(distArr)
				.width(3).color(Color.GREEN).geodesic(true));
		   else distLine.setPoints(distArr);
		   Location loc2 = new Location("manual");
		   loc2.setLatitude(tipMarker2.getPosition().latitude);
		   loc2.setLongitude(tipMarker2.getPosition().longitude);
		   Location loc1 = new Location("manual");
		   loc1.setLatitude(tipMarker.getPosition().latitude);
		   loc1.setLongitude(tipMarker.getPosition().longitude);
		   // distanceTo gives metres, which are turned into kilometres and scaled by
		   // EclipseApp.distFactor. For example, 12,345 m with factor 1 prints "12.3" followed by
		   // distUnit.
		   Toast.makeText(this, String.format(Locale.US, getString(R.string.distance)+ " %.1f %s",
			   loc2.distanceTo(loc1) / 1000.0 * EclipseApp.distFactor, 
			   EclipseApp.distUnit), Toast.LENGTH_LONG).show();	           		 
		   }

	   // Reverse geocoding answers through locDisplayHandler with MSG_ADDRESS.
	   new RequestGeoCoder(EclipseMap.this, 
		   point.latitude, point.longitude, locDisplayHandler);

	}

	@Override
  public void onInfoWindowClick(Marker marker) {
	   // Any marker's info window can become the candidate, including the centerline, maximum and
	   // flight markers.
	   newPosMarker = marker;
	   // The dialog is built anew for this marker.
	   removeDialog(CONFIRM_POS);
	   showDialog(CONFIRM_POS);
  }
  /**
   * Builds selectionName as locality, then " - " and sublocality when they differ. For example,
   * locality A, sublocality B and country C give selectionName "A - B" and the tip title "A - B,
   * C".
   */
  Handler locDisplayHandler = new Handler()	{
	@Override
	     public void handleMessage(Message msg) {
	       switch (msg.what) {
	       case RequestGeoCoder.MSG_ADDRESS:
	    	   Address address = (Address) msg.obj; 
	    	   if (address != null) {
	    		   if (address.getLocality() != null && !address.getLocality().equals("")) 
	    			   selectionName = 
	    				   address.getLocality().trim();
	    		   	  Log.d(EclipseApp.TAG, "locDisplayHandler: No valid Location name!");
	    		   geocodeCountry = address.getCountryName() == null ? "" : address.getCountryName().trim();
	    		   if (address.getSubLocality() != null && !address.getSubLocality().equals(address.getLocality())) {
	    			   if  (!selectionName.equals("")) selectionName += " - ";
	    			   selectionName += address.getSubLocality();

	    		   }
		    	}
	    	   try {
	    		   String displayText = selectionName;
	    		   if(!displayText.equals("")) displayText += ", ";
	    		   displayText += geocodeCountry;
	    		   // When only the country is known, the country itself becomes the selection
	    		   // name. resultIsGeoCoded is true whenever some name was found.
	    		   if(selectionName.equals("")) selectionName = geocodeCountry;
	    		   resultIsGeoCoded = !selectionName.equals("");
   	    		   // Inside try, because a failure while updating the tip marker's title is only
   	    		   // printed.
   	    		   tipMarker.setTitle(getString(R.string.tipMarker) 
   	   	    	    	+ ": " +  displayText);
    		   } catch (Exception e)
 	    	    {e.printStackTrace();}
	    
	    	   Log.d(EclipseApp.TAG, 
	    	    	   "selectionName: " + selectionName);
			   break;
	    	default:  
	    	   Log.d(EclipseApp.TAG, 
	    	    	   "locDisplayHandler  msg.what: " + msg.what);
	    	   break;
	      }
	   }
	};

@Override
 protected Dialog onCreateDialog(int id) {
	    AlertDialog confirmationDialog = null;
	    switch (id) {
	    case CONFIRM_POS:
	    	Log.d(EclipseApp.TAG, "onCreateDialog");
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	// For markers other than the tap marker, the text is the marker title without the
	    	// click hint, prefixed by ": ".
	    	String addData = ": " + newPosMarker.getTitle().replace(getString(R.string.hintClick), "");
	    	// For the tap marker, the geocoded name is used instead, with the country appended
	    	// unless the name already contains it. An empty name leaves only the coordinates.
	    	if (newPosMarker.equals(tipMarker)) {
	    		String displayText = selectionName;
	    		if (!displayText.equals("") && !displayText.contains(geocodeCountry))
	    			displayText += ", " + geocodeCountry;
				if (!displayText.equals("")) displayText = ": " +displayText + ",";
				addData = displayText;
	    	}
	    	// The second line always gives the marker coordinates in the coord_form format.
	    	addData += "\n" + 
	    	  GeoUtils.makeLocString(new GeoCoordinate(
		    	newPosMarker.getPosition().latitude, 
		    	newPosMarker.getPosition().longitude), coord_form, false);
    	   			
	        builder.setMessage(String.format(getString(R.string.tipDialog), addData))
	               .setCancelable(true)
	               .setPositiveButton(R.string.yes, 
	            			   new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	   	    		      // Accepting turns off follow mode and derives selectionName from the
	   	    		      // marker title. The hint is stripped, then the tap-marker label unless
	   	    		      // the title is only that label, then a leading ": ".
	   	    		      if (newPosMarker != null) {
	   		    			  setResult(RESULT_OK);
	   		    			  followGPS = false;
	   		    			  selectionName = newPosMarker.getTitle().
	   		    				  replace(getString(R.string.hintClick), "");
	   		    			  if (!selectionName.trim().equals(getString(R.string.tipMarker)))
		   		    			  selectionName = selectionName.replace
		   		    			 	(getString(R.string.tipMarker), "").trim();
	   		    			  // substring(2) drops the colon and the following space. For example,
	   		    			  // a title "Tip: A, C" becomes ": A, C" after the label is removed,
	   		    			  // and then "A, C".
	   		    			  if (selectionName.startsWith(":")) 
		   		    			  selectionName = selectionName.substring(2).trim();
	   		    			  // Only a tap marker carries a geocoded name, so picking any other
	   		    			  // marker marks the result as not geocoded.
	   		    			  if (!newPosMarker.equals(tipMarker))	
	   		    				  resultIsGeoCoded = false;
	   		    			  Log.d(TAG, "MAP finish selectionName: " + selectionName);
	   		    			  finish();
	   	    		      }
	                   }
	               })
	               .setNegativeButton(R.string.no, 
            			   new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	    	    		      // "No" leaves the map with RESULT_CANCELED. The neutral button only
	    	    		      // closes the dialog and keeps the map open.
	    	    		      setResult(RESULT_CANCELED);
	    	    			  finish();
	                   }
	               })

	               .setNeutralButton(R.string.cancel, null);
	        confirmationDialog = builder.create();

	    	break;		    	
		// Offers the store page of the maps app through SystemUtils.launchBrowser. "No" just
		// closes the dialog.
		case NO_MAPS_INSTALLED:
	    	builder = new AlertDialog.Builder(this);
	        	builder.setMessage(getString(R.string.installMaps))
	               .setCancelable(true)
	               .setPositiveButton(R.string.yes, 
          			   new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
			    		   SystemUtils.launchBrowser(context,
					    		   "market://details?id=com.google.android.apps.maps");
	                   }
	               })
	               .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                   }
	               });
	        confirmationDialog = builder.create();
			break;
	    case MENU_HELP:
	    	builder = new AlertDialog.Builder(this);
	    	String helpMap = "";
	    	String centerOvals = "";
	    	String helpMaxRiseSet = "";
	    	String helpMaxP1P4 = "";
	    	String helpRefraction = getString(R.string.helpNoRefraction);
	    	// Exactly one refraction paragraph is chosen. "Selectable" takes precedence over
	    	// "applied", and the "no refraction" text is the fallback.
	    	if (refractionSelectable)
	    		helpRefraction =  getString(R.string.helpRefractionSelectable);
	    	else
	    		if (applyRefraction) helpRefraction = getString(R.string.helpRefractionIsApplied);
	    	if (!easyLayout) {
	   	    	centerOvals = getString(R.string.helpCenOvals);
	   	    	helpMaxRiseSet = getString(R.string.helpMaximumRiseSet);
	   	    	helpMaxP1P4 = getString(R.string.helpMaximumP1P4);
	    	}
	    	// MAP_HELP receives four format arguments. The three detail paragraphs stay empty in
	    	// the easy layout.
	    	helpMap = String.format(getString(R.string.MAP_HELP), centerOvals, helpMaxRiseSet, helpMaxP1P4, helpRefraction);
	    	builder.setMessage(helpMap + "\n" +getString(R.string.Homepage))
	               .setCancelable(true)
	               .setPositiveButton(R.string.OK, 
         			   new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                   }
	               });
	        confirmationDialog = builder.create();
			break;
	    default:
	        break;
		}
return confirmationDialog;
	}

	   /**
	    * newLatLngBounds needs the map view to have a size. The camera move therefore waits for
	    * the next global layout, and the listener removes itself so that it runs only once.
	    */
	   public void moveMap(LatLngBounds bounds, int padding) {
	    	newBounds = bounds;
	    	newPadding = padding;
			final View mapView = mMapFragment.getView();
		    if (mapView.getViewTreeObserver().isAlive())
		    	mapView.getViewTreeObserver()
		    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()

		    {
		      @SuppressWarnings("deprecation")
		      @SuppressLint("NewApi")
		      @Override
		      public void onGlobalLayout() {
		        mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				mMap.moveCamera(
					    CameraUpdateFactory.newLatLngBounds(newBounds, newPadding));
		      }
		    });

	    }
/* calc routines */
	protected Polyline centerlineAirL;
	/**
	 * Each List holds the latitude/longitude points of one curve, and the Polyline beside it is
	 * its drawn form. calcCenterline and calcUmbralRiseSet replace the lists, and mapHandler
	 * creates or updates the lines.
	 */
	protected List<LatLng> centerlineAir;
	/**
	 * Three centerline segments. A new segment starts each time the sign of element 3 of the
	 * computed centerline point flips, up to three segments.
	 */
	protected Polyline centerline1L;
	protected List<LatLng> centerline1;
	protected Polyline centerline2L;
	protected List<LatLng> centerline2;
	protected Polyline centerline3L;
	protected List<LatLng> centerline3;
	protected Polyline centerlineAirBoldL;
	protected Polyline riseCL;
	protected List<LatLng> riseC;
	protected Polyline setCL;
	protected List<LatLng> setC;
	
	/**
	 * pathN/pathS come from iterateMagnitude at level 1, partN/partS at level 0 and
	 * line50N/line50S at level 0.5. The trailing argument, 1 or -1, picks the N or S list.
	 */
	protected Polyline pathNL;
	protected List<LatLng> pathN;
	protected Polyline pathSL;
	protected List<LatLng> pathS;
	protected Polyline partNL;
	protected List<LatLng> partN;
	protected Polyline partSL;
	protected List<LatLng> partS;
	protected Polyline line50NL;
	protected List<LatLng> line50N;
	protected Polyline line50SL;
	protected List<LatLng> line50S;
	/**
	 * Rise and set boundaries are each split into two lists plus node lists. calcCenterline grows
	 * them from a moving seam so that each list stays one continuous polyline.
	 */
	protected Polyline rise1L;
	protected List<LatLng> rise1;
	protected Polyline rise2L;
	protected List<LatLng> rise2;
	protected Polyline set1L;
	protected List<LatLng> set1;
	protected Polyline set2L;
	protected List<LatLng> set2;
	protected Polyline riseML;
	protected List<LatLng> riseM;
	protected Polyline setML;
	protected List<LatLng> setM;
	protected Polyline nodeR1L;
	protected List<LatLng> nodeR1;
	protected Polyline nodeR2L;
	protected List<LatLng> nodeR2;
	protected Polyline nodeS1L;
	protected List<LatLng> nodeS1;
	protected Polyline nodeS2L;
	protected List<LatLng> nodeS2;
	protected List<LatLng> distArr;
	private Polyline distLine;
	/**
	 * Element 0 is latitude and element 1 longitude in radians, and element 2 is the time in
	 * hours.
	 */
	protected double startCenLatLonT[];
	protected double endCenLatLonT[];
	/**
	 * The xtC arrays are limits computed with level 1 and the xtP arrays with level 0, at the
	 * centerline start (S) and end (E), north (N) and south (S). They close the ends of the path
	 * lines.
	 */
	protected double xtCNS[]; 
	protected double xtCSS[];
	protected double xtCNE[];
	protected double xtCSE[];
	protected double xtPNS[];
	protected double xtPSS[];
	protected double xtPNE[];
	protected double xtPSE[];
	/**
	 * A field unlike p1, p2 and p4, which are locals. It is filled by getGlobalContact and becomes
	 * the first point of set1 when the set phase begins.
	 */
	protected double p3[];
	/**
	 * Both are taken from the sign of element 3 of centerline points and decide the centerline and
	 * setC colours in mapHandler.
	 */
	protected boolean startAsTotal = false;
	protected boolean lastWasTotal = false;
	/**
	 * Rebuilds every curve in one scan over time, from 0.05 h before GlobalCalc.cP1 until past the
	 * centerline end. The end and limit points computed first are then attached to the ends of the
	 * matching lists. It runs on the rMap worker thread and must finish before mapHandler reads
	 * the lists.
	 */
	public void calcCenterline() {
		centerline1 = new ArrayList<LatLng>();
		centerline2 = new ArrayList<LatLng>();
		centerline3 = new ArrayList<LatLng>();
		centerlineAir = new ArrayList<LatLng>();
		pathN = new ArrayList<LatLng>();
		pathS = new ArrayList<LatLng>();
		partN = new ArrayList<LatLng>();
		partS = new ArrayList<LatLng>();
		line50N = new ArrayList<LatLng>();
		line50S = new ArrayList<LatLng>();
		rise1 = new ArrayList<LatLng>();
		rise2 = new ArrayList<LatLng>();
		set1 = new ArrayList<LatLng>();
		set2 = new ArrayList<LatLng>();
		nodeR1  = new ArrayList<LatLng>();
		nodeR2 = new ArrayList<LatLng>();
		nodeS1  = new ArrayList<LatLng>();
		nodeS2 = new ArrayList<LatLng>();
		riseC = new ArrayList<LatLng>();
		setC = new ArrayList<LatLng>();
		riseM = new ArrayList<LatLng>();
		setM = new ArrayList<LatLng>();

		double[] latLonRad;
		double step;
		TimeLocDep cs;
		double t_Hrs;
		int m1Ptr = 0; //pointer for max eclipse (pseudo) set_line
		int l2Ptr = 0; //pointer for set_line
		int nPtr = 0; // pointer for middle nodes, separate for set_line
/* get Maximum eclipse */
		GlobalCalc.calcGlobalEvents();
		
		double tMax = SelraNor.elements.tMinGamma();
		double minGamma = SelraNor.elements.getMinGamma();
		// A fresh array on each run. GlobalCalc keeps it statically, and the menu and mapHandler
		// read it later.
		GlobalCalc.maxLatLonTDur = new double[4];
		  
/* Get start and end of the center line */		    
		startCenLatLonT = new double[3]; 
		GlobalCalc.getExtremeCenterlineLatLon (true, startCenLatLonT, applyRefraction);
		endCenLatLonT = new double[3];
		GlobalCalc.getExtremeCenterlineLatLon (false, endCenLatLonT, applyRefraction);
		// Either end of the centerline is missing, which is marked by the INVALID_JD time.
		// The scan window then becomes tMax ± 1.5 h, and latitude -999 marks both ends so addPoint
		// skips them and the end of the method nulls them.
		if (startCenLatLonT[2] == GlobalCalc.INVALID_JD || endCenLatLonT[2] == GlobalCalc.INVALID_JD) {
			startCenLatLonT[2] = tMax - 1.5;
			startCenLatLonT[0] = GlobalCalc.INVALID_ANG;
			endCenLatLonT[2] = tMax + 1.5;
			endCenLatLonT[0] = GlobalCalc.INVALID_ANG;
			GlobalCalc.maxLatLonTDur[2] = tMax;
			// In this fallback branch, cs is built at tMax before iterateGreatestEclipse refines
			// maxLatLonTDur. In the normal branch, cs is built afterwards at the refined time.
			cs = SelraNor.timeDependentOnly(GlobalCalc.maxLatLonTDur[2]);
			GlobalCalc.iterateGreatestEclipse(GlobalCalc.maxLatLonTDur);
		} else {
			GlobalCalc.iterateGreatestEclipse(GlobalCalc.maxLatLonTDur);
			cs = SelraNor.timeDependentOnly(GlobalCalc.maxLatLonTDur[2]);
		}
		
		xtPNS = new double[3] ;
		xtPSS = new double[3] ;
		xtPNE = new double[3] ;
		xtPSE = new double[3] ;
		GlobalCalc.getExtremeLimit(startCenLatLonT[2], true, true, 0, xtPNS, applyRefraction); //index 2 is Time Hr.
		GlobalCalc.getExtremeLimit(startCenLatLonT[2], true, false, 0, xtPSS, applyRefraction);
		GlobalCalc.getExtremeLimit(endCenLatLonT[2], false, true, 0, xtPNE, applyRefraction);
		GlobalCalc.getExtremeLimit(endCenLatLonT[2], false, false, 0, xtPSE, applyRefraction);
	    // A limit point whose latitude is at or below the invalid angle is replaced by its north
	    // or south counterpart, so later steps always have some point to attach.
	    if (xtPNS[0] <= GlobalCalc.INVALID_ANG) System.arraycopy(xtPSS, 0, xtPNS, 0, 3);
	    if (xtPSS[0] <= GlobalCalc.INVALID_ANG) System.arraycopy(xtPNS, 0, xtPSS, 0, 3);
	    if (xtPNE[0] <= GlobalCalc.INVALID_ANG) System.arraycopy(xtPSE, 0, xtPNE, 0, 3);
	    if (xtPSE[0] <= GlobalCalc.INVALID_ANG) System.arraycopy(xtPNE, 0, xtPSE, 0, 3);
	    
		// xtArr holds the crossing points in the order the scan meets them. Entries 0 and 1 are
		// the two start points sorted by time, and entries 2 and 3 the two end points sorted by
		// time. An invalid time is replaced by its partner's point before sorting.
		double [][] xtArr = new double[4][3];
		int xtPtr = 0;
/* sort xtArr by time */
	    boolean p1ToL1 = true;
	    boolean p2ToL1 = true;
		boolean node1Connected = false;
		boolean node2Connected = false;
		System.arraycopy(xtPNS, 0, xtArr[0], 0, 3);
		System.arraycopy(xtPSS, 0, xtArr[1], 0, 3);
	    if (xtArr[0][2] <= GlobalCalc.INVALID_JD) System.arraycopy(xtPSS, 0, xtArr[0], 0, 3);
		if (xtArr[1][2] <= GlobalCalc.INVALID_JD) System.arraycopy(xtPNS, 0, xtArr[1], 0, 3);
		if (xtArr[0][2] > xtArr[1][2]) {
			System.arraycopy(xtPNS, 0, xtArr[1], 0, 3);// exchange array elements t=N-S
			System.arraycopy(xtPSS, 0, xtArr[0], 0, 3);
		}
		System.arraycopy(xtPNE, 0, xtArr[2], 0, 3);// copy 1st intersection
		System.arraycopy(xtPSE, 0, xtArr[3], 0, 3);
		if (xtArr[2][2] <= GlobalCalc.INVALID_JD) System.arraycopy(xtPSE, 0, xtArr[2], 0, 3);
		if (xtArr[3][2] <= GlobalCalc.INVALID_JD) System.arraycopy(xtPNE, 0, xtArr[3], 0, 3);
		if (xtArr[2][2] > xtArr[3][2]) {
			System.arraycopy(xtPNE, 0, xtArr[3], 0, 3);// exchange array elements t=N-S
			System.arraycopy(xtPSE, 0, xtArr[2], 0, 3);
		}
		
		xtCNS = new double[3];
		GlobalCalc.getExtremeLimit(startCenLatLonT[2], true, true, 1, xtCNS, applyRefraction);
		xtCSS = new double[3];
		GlobalCalc.getExtremeLimit(startCenLatLonT[2], true, false, 1, xtCSS, applyRefraction);
		xtCNE = new double[3];
		GlobalCalc.getExtremeLimit(endCenLatLonT[2], false, true, 1, xtCNE, applyRefraction);
		xtCSE = new double[3];
		GlobalCalc.getExtremeLimit(endCenLatLonT[2], false, false, 1, xtCSE, applyRefraction);

		double[] p1;
		double[] p2;
		double[] p4;
		p1 = new double[4];
		p2 = new double[4];
		p3 = new double[4];
		p4 = new double[4];
		// The arguments pick the start or end contact and the north or south side. p1 starts the
		// rise line, p2 closes it, p3 starts the set line and p4 closes set2.
		GlobalCalc.getGlobalContact(true, false, true, p1, applyRefraction);
		GlobalCalc.getGlobalContact(true, false, false, p2, applyRefraction);
		GlobalCalc.getGlobalContact(false, false, false, p3, applyRefraction);
		GlobalCalc.getGlobalContact(false, false, true, p4, applyRefraction);
				
		double[] p50_NS = new double[3];
		double[] p50_SS = new double[3];
		double[] p50_NE = new double[3];
		double[] p50_SE = new double[3];
		GlobalCalc.getExtremeLimit(startCenLatLonT[2], true, true, 0.5, p50_NS, applyRefraction);
		GlobalCalc.getExtremeLimit(startCenLatLonT[2], true, false, 0.5, p50_SS, applyRefraction);
		GlobalCalc.getExtremeLimit(endCenLatLonT[2], false, true, 0.5, p50_NE, applyRefraction);
		GlobalCalc.getExtremeLimit(endCenLatLonT[2], false, false, 0.5, p50_SE, applyRefraction);

		// The scan starts 0.05 h, which is 3 minutes, before the time stored in element 2 of
		// GlobalCalc.cP1.
		t_Hrs = GlobalCalc.cP1[2] - .05; // start
		
		latLonRad = new double[4];	
		step = 0.01;	
		// gamma = 1.1 only affects the step choice in the first pass. cs still holds the time of
		// the maximum, so the first iteration recomputes cs and gamma at the start time.
		double gamma = 1.1;
		boolean riseLine = true;
		// pseudoSetLine becomes true once maxRiseSetPoints returns a single point. Later pairs are
		// then inserted at the m1Ptr seam of riseM instead of at its ends.
		boolean pseudoSetLine = false;
		int useCenterlineNo = 1;
		double startMRise = GlobalCalc.INVALID_JD;
		double endMRise = GlobalCalc.INVALID_JD;
        double lastCenterlineT = -10;
        boolean oneWasTrue; // changes to true when any line got a point in this step
        
// main loop of the Calculation.
		Log.d(EclipseApp.TAG, "**************** calcCenterline, Refr: " +
    		applyRefraction);
		Log.d(EclipseApp.TAG, String.format(Locale.US, "Max: %.3f h, gamma: %.3f, Typ: %1d",
    		tMax, minGamma, GlobalCalc.globalType));
		Log.d(EclipseApp.TAG, String.format(Locale.US, "tStart: %.3f h, tEnd: %.3f h , Cen: %.3f° %.3f°"+
    		" \nStart: %.3f° %.3f°,    End %.3f° %.3f°",
    		startCenLatLonT[2], endCenLatLonT[2], 
			Math.toDegrees(GlobalCalc.maxLatLonTDur[0]), Math.toDegrees(GlobalCalc.maxLatLonTDur[1]),
			Math.toDegrees(startCenLatLonT[0]), Math.toDegrees(startCenLatLonT[1]),
    		Math.toDegrees(endCenLatLonT[0]), Math.toDegrees(endCenLatLonT[1])));

		do { 
			oneWasTrue = false;
			// By operator precedence, the fine 0.003 h step, about 11 s, is used only when
			// globalType > 1, t lies within 0.016 h (about 58 s) of a centerline end, and neither
			// gamma test is within 0.05. Otherwise the step is 0.01 h.
			if (GlobalCalc.globalType > 1 && Math.abs(t_Hrs - startCenLatLonT[2]) > 0.016
					&& Math.abs(t_Hrs - endCenLatLonT[2]) > 0.016
					|| GlobalCalc.globalType <= 1
					|| Math.abs(gamma - cs.l1 - 1) < 0.05
					|| Math.abs(cs.l1 + gamma - 1) < 0.05 )
				step = 0.01; // 36 sec
			else step = 0.003;  // 10 sec
			// A sample close to an end is snapped onto it: with step 0.01, a t within 0.005 h of
			// the start becomes exactly the start time, so the centerline ends are sampled
			// exactly.
			if (Math.abs(t_Hrs - startCenLatLonT[2]) < step /2) 
				t_Hrs = startCenLatLonT[2];
			if (Math.abs(t_Hrs - endCenLatLonT[2]) < step /2) 
				t_Hrs = endCenLatLonT[2];
			// cs and gamma are recomputed only when the time moved. The first iteration therefore
			// replaces the cs computed at the maximum.
			if (t_Hrs != cs.t_Hrs) {
				cs = SelraNor.timeDependentOnly(t_Hrs); 
				gamma = cs.getRawGamma(); 
			} 
			if (gamma > 1.04)	{ 	/* initial guess for the center line position */
				// A starting longitude is chosen from the nearer end, moved by 20° per hour. For
				// example, 0.5 h before the start gives the start longitude minus 10°, at latitude
				// 0.
				if (t_Hrs <= (startCenLatLonT[2] + endCenLatLonT[2])/2) 
					latLonRad[1] = startCenLatLonT[1]	
						- (startCenLatLonT[2] - t_Hrs) * Math.toRadians(20);
				else latLonRad[1] = endCenLatLonT[1]	
						+ (t_Hrs - endCenLatLonT[2]) * Math.toRadians(20);
				latLonRad[0] = 0; 
			}
// first, write center line !!
			if (gamma <= 1.09 + cs.l1) {
				// The outer test admits samples with gamma up to 1.09 + cs.l1. A centerline point
				// is added only between the two end times and when centerLatLon succeeds.
				if (t_Hrs >= startCenLatLonT[2]	&& t_Hrs <= endCenLatLonT[2]
						&& (GlobalCalc.centerLatLon(cs, latLonRad))) {
					lastCenterlineT = t_Hrs;
					try {
						// On the first centerline point, the sign of element 3 fixes startAsTotal.
						// The start endpoint is prepended when refraction is applied or when
						// element 2 of the computed point lies after the start time; t_Hrs is
						// always at or past the start here.
						if (centerline1.size() == 0) {
							startAsTotal = latLonRad[3] < 0;
							lastWasTotal = startAsTotal;
				// the start point of the center line is added manually
							if (t_Hrs >= startCenLatLonT[2] && applyRefraction
							|| latLonRad[2] > startCenLatLonT[2])
							addPoint(startCenLatLonT, centerline1);
						}
						// A sign flip of element 3 opens the next segment and copies the last
						// point of the previous segment into it, so the drawn segments touch. For
						// centerline2 that copy happens only when startAsTotal; otherwise the
						// current point is appended to centerline1 and also starts centerline2.
						if ((lastWasTotal != latLonRad[3] < 0))	{
							// useCenterlineNo starts at 1, so the first change moves to segment 2
							// and the second change moves to segment 3. Any further changes keep
							// writing segment 3.
							switch(++useCenterlineNo) {
								case 1: break;
								case 2: if (startAsTotal) {
									centerline2.add(centerline1.	
										get(centerline1.size() - 1));
									break;}
									addPoint(latLonRad, centerline1);
									break;
								case 3:
									centerline3.add(centerline2.get(centerline2.size() - 1));
									break;
								default: break;
							}
						}
						switch(useCenterlineNo) {
							case 1: addPoint(latLonRad, centerline1); break;
							case 2: addPoint(latLonRad, centerline2); break;
							case 3: addPoint(latLonRad, centerline3); break;
							default: break;
						}
						// lastWasTotal records the sign of this sample for the next flip test and
						// for the setC colour.
						lastWasTotal = (latLonRad[3] < 0);
						oneWasTrue = true;
					} catch(Exception e) {e.printStackTrace();}
	    			
	    		}
	    		double[] latLon1 = new double[4];
	    		double[] latLon2 = new double[4];
				// Rise and set points are looked for while gamma exceeds 0.95 - cs.l1. A failed
				// search after more than 5 rise1 points closes the rise phase below.
				if (gamma > 0.95	- cs.l1) {
					if (GlobalCalc.riseSetPoints(cs, latLon1, latLon2, false, applyRefraction)) { 
						if (riseLine) { 
							// rise1 always starts with p1 when neither it nor nodeR1 holds
							// anything yet.
							if (rise1.size() + nodeR1.size() == 0) 
								addPoint(p1, rise1);
							// Once the scan passes the time of the next crossing in xtArr, the
							// branch whose point lies nearer in latitude to that crossing switches
							// from the first lists to the second ones. The crossing point is put
							// into both lists, so the two curves join there.
							if (xtPtr < 4 && (t_Hrs > xtArr[xtPtr][2])) { 
/* the time parameter points to intersection point with show limit, so you better
 * not jump any intersection point or you get into serious trouble !! */

								if (Math.abs(xtArr[xtPtr][0] - latLon1[0]) < 
									Math.abs(xtArr[xtPtr][0] - latLon2[0])) { 
									p1ToL1 = false; 
									if ((nodeR1.size() > 0 || nodeR2.size() > 0) && xtPtr > 0) {
										insertPoint(xtArr[xtPtr], 0, nodeR1);
										nPtr = insertPoint(xtArr[xtPtr], nPtr, nodeR2);											
									} else {
										insertPoint(xtArr[xtPtr], 0, rise1);
										l2Ptr = insertPoint(xtArr[xtPtr], l2Ptr, rise2);
									}
								} else {
									p2ToL1 = false;  
									if ((nodeR1.size() > 0 || nodeR2.size() > 0) && xtPtr > 0) {
										addPoint(xtArr[xtPtr], nodeR1);
										insertPoint(xtArr[xtPtr], nPtr, nodeR2);										
									} else {
										addPoint(xtArr[xtPtr], rise1);
										insertPoint(xtArr[xtPtr], l2Ptr, rise2);
									}
								}
								xtPtr++; 
								// If the following crossing has also been passed within the same
								// step, it is skipped without inserting its point.
								if (xtPtr < 4 && (t_Hrs > xtArr[xtPtr][2])) xtPtr++; // skip next
							}
							// A point with element 3 at or below 0 goes to the rise lists, and a
							// positive one to the node lists. A node point below 0.01 is also put
							// once into the rise list, which connects the node curve to it.
							if (latLon1[3] <= 0 ) { 
								// latLon1 points go to the front of rise1 and latLon2 points to
								// the back, so rise1 grows outward from both ends into one
								// continuous curve.
								if (p1ToL1) insertPoint(latLon1, 0, rise1);
								else l2Ptr = insertPoint(latLon1, l2Ptr, rise2);
							} else { 
								if (p1ToL1) { 
/* make sure to insert the line end nodes at beginning of rise1 !! */
      								if (!node1Connected && latLon1[3] < .01) { 
      									insertPoint(latLon1, 0, rise1);
    									node1Connected = true;
    								}
      								insertPoint(latLon1, 0, nodeR1);
								} else { 
     								if (!node2Connected && latLon1[3] < .01) {
     									l2Ptr = insertPoint(latLon1, l2Ptr, rise2);
        								node2Connected = true;
     								}
     								nPtr = insertPoint(latLon1, nPtr, nodeR2);
								} 
							} 
							if (latLon2[3] <= 0 ) { 
								if (p2ToL1) addPoint(latLon2, rise1);
								else insertPoint(latLon2, l2Ptr, rise2);
							} else {
								if (p2ToL1) {
   									if (!node1Connected && latLon2[3] < .01) { 
   										addPoint(latLon2, rise1);
   										node1Connected = true;
   									}
   									addPoint(latLon2, nodeR1);
								} else { 
   									if (!node2Connected && latLon2[3] < .01) {
   										insertPoint(latLon2, l2Ptr, rise2); 
   										node2Connected = true;
   									}
    								insertPoint(latLon2, nPtr, nodeR2);
								} 
							} 	
						} else { // setline goes here 
							// The set phase mirrors the rise phase. set1 starts with p3, which
							// also starts nodeS1 when its element 3 is at or below 0. Both seams
							// are reset because set2 and nodeS2 start empty.
							if (set1.size() + nodeS1.size() == 0) {
								addPoint(p3, set1); // manual end point =  p3
								if (p3[3] <= 0) {
									addPoint(p3, nodeS1);
    								node1Connected = true;
								}
								l2Ptr = 0; 
								nPtr = 0; 
							}
							if (xtPtr < 4	&& (t_Hrs > xtArr[xtPtr][2])) { 
							    if (Math.abs(xtArr[xtPtr][0] - latLon1[0]) < 
								    	Math.abs(xtArr[xtPtr][0] - latLon2[0])) {
			    					p1ToL1 = false; 
									// Set-phase crossings go into the node lists only for the
									// first three xtArr entries; the last crossing always joins
									// set1 and set2.
									if ((nodeS1.size() > 0 || nodeS2.size() > 0) && xtPtr < 3) {
										insertPoint(xtArr[xtPtr], 0, nodeS1);
										nPtr = insertPoint(xtArr[xtPtr], nPtr, nodeS2);											
									} else {
										insertPoint(xtArr[xtPtr], 0, set1);
										l2Ptr = insertPoint(xtArr[xtPtr], l2Ptr, set2);
									}
			    				} else {
			    					p2ToL1 = false;  
									if ((nodeS1.size() > 0 || nodeS2.size() > 0) && xtPtr < 3) {
										addPoint(xtArr[xtPtr], nodeS1);
										insertPoint(xtArr[xtPtr], nPtr, nodeS2);										
									} else {
										addPoint(xtArr[xtPtr], set1);
										insertPoint(xtArr[xtPtr], l2Ptr, set2);
									}
			    				}
			    				xtPtr++;
			    				if (xtPtr < 4 && (t_Hrs > xtArr[xtPtr][2])) xtPtr++;
							}
			
							// Here the sign test is reversed: points with element 3 at or above 0
							// go to the set lists and negative ones to the node lists. A
							// connection point is added at most once per branch, as tracked by
							// node1Connected and node2Connected.
							if (latLon1[3] >= 0 ) { 
								if (p1ToL1) insertPoint(latLon1, 0, set1);
								else {
   									if (!node2Connected &&  nodeS2.size() > 0) {
       									nPtr = insertPoint(latLon1, nPtr, nodeS2);
       									node2Connected = true;
				    				}
   									l2Ptr = insertPoint(latLon1, l2Ptr, set2);
								}
			    			} else { 
			    				if (p1ToL1) {
    								if (!node1Connected && latLon1[3] > -.01) { 
    									insertPoint(latLon1, 0, set1);
        								node1Connected = true;
    								}
    								insertPoint(latLon1, 0, nodeS1);
								} else nPtr = insertPoint(latLon1, nPtr, nodeS2);
			    			}
			    			if (latLon2[3] >= 0 ) { 
			    				if (p2ToL1) {
       									if (!node1Connected && nodeS1.size() > 0) { 
       										addPoint(latLon2, nodeS1);
       										node1Connected = true;
       									}
       									addPoint(latLon2, set1);
			    				} else { 
									if (!node2Connected &&  nodeS2.size() > 0) {    																				
										insertPoint(latLon2, l2Ptr, nodeS2);
										node2Connected = true;
	    							}
	    							insertPoint(latLon2, l2Ptr, set2); 
			    				}
 			    			} else { 
  			    				if (p2ToL1) {
 									if (!node1Connected && nodeS1.size() == 0) {
 										addPoint(latLon2, set1);
 										node1Connected = true;
 									}
 									addPoint(latLon2, nodeS1);
 			    				} else insertPoint(latLon2, nPtr, nodeS2);
 			    			}
						}
						oneWasTrue = true; 
					} else { 
						// A failed search after more than 5 rise1 points ends the rise phase.
						// While the rise phase is still active, p2 goes in at the seams of rise2
						// and, if any node points exist, of nodeR2.
						if (rise1.size() > 5)	{
							if (riseLine) { 
								if (nodeR1.size() > 0  || nodeR2.size() > 0)
									insertPoint(p2, nPtr, nodeR2);
								insertPoint(p2, l2Ptr, rise2);
								Log.d(TAG, "Rise hits P2 " + 
										coordString(p2) + ", finished rise, insert into rise2 @" + l2Ptr);
							}
							// The switch to the set phase happens only while no set points exist
							// yet. It restores both branch flags, the node seam and the connection
							// flags for the set lists.
							if (set1.size() + nodeS1.size() == 0) {
								riseLine = false;
								p1ToL1 = true; 
								p2ToL1 = true; 
								nPtr = 0; 
								node1Connected = false; 
								node2Connected = false; 
							}
						}
					}
				} 
	
				// maxRiseSetPoints returns how many of its two points it found. In the rise phase,
				// the first valid and last valid sample times are kept in startMRise and endMRise
				// for attaching the ends later.
				if (gamma > 0.9	- cs.l1)	{
    				double[] latLonM1 = new double[3];
    				double[] latLonM2 = new double[3];
					int points = GlobalCalc.maxRiseSetPoints(cs, latLonM1, latLonM2, applyRefraction); 
					if (points > 0) { 
						if (riseLine) { // rise maximum
							// A single point sets the seam m1Ptr: the current end of riseM if
							// latLonM1 is valid, otherwise 0. From then on, pairs go in at that
							// seam instead of at the two ends of the list.
							if (points == 1)		{
								if (latLonM1[0] > GlobalCalc.INVALID_ANG) m1Ptr = riseM.size();
								else m1Ptr = 0;
								pseudoSetLine = true;
							}
      						if (pseudoSetLine && points == 2) { 
       							insertPoint(latLonM2, m1Ptr, riseM);
       							m1Ptr = insertPoint(latLonM1, m1Ptr, riseM);
      						} else {
       							addPoint(latLonM1, riseM);
       							insertPoint(latLonM2, 0, riseM);
      						}
      						if (latLonM2[0] > GlobalCalc.INVALID_ANG){ startMRise = cs.t_Hrs;
      							if (endMRise <= GlobalCalc.INVALID_JD) endMRise = cs.t_Hrs;
      						}
      						if (latLonM1[0] > GlobalCalc.INVALID_ANG) { endMRise = cs.t_Hrs;
      							if (startMRise <= GlobalCalc.INVALID_JD) startMRise = cs.t_Hrs;
      						}
						} else {
							// setM always grows around the m1Ptr seam, which starts at 0 when setM
							// is empty. latLonM1 is inserted without moving the seam and latLonM2
							// moves it.
							if (setM.isEmpty()) m1Ptr = 0;
      						insertPoint(latLonM1, m1Ptr, setM);
      						m1Ptr = insertPoint(latLonM2, m1Ptr, setM);
						}
					}
				}
				try {
					// The same latLon2 array is reused as the output buffer for the six limit
					// searches, so each result must be added before the next call overwrites it.
					if (gamma <= 1.1 && GlobalCalc.iterateMagnitude(cs, latLon2, 1, 1) 
							&& latLon2 != null) {
						addPoint(latLon2, pathN);
						oneWasTrue = true;
					}
	           		// Before the southern search, the latitude element of latLon2 is reset to the
	           		// latitude of the current centerline sample.
	           		latLon2[0] = latLonRad[0];
	           		if (gamma <= 1.1 && GlobalCalc.iterateMagnitude(cs, latLon2, 1, -1)
	           				&& latLon2 != null) {
	           			addPoint(latLon2, pathS);
	           			oneWasTrue = true;
	           		}
	           	} catch(Exception e) {e.printStackTrace();}
				// Looser gates are used here: the level 0 limits are searched while gamma <= 1.05
				// + cs.l1, and the 50% lines while gamma <= 1.05 + cs.l1/2.
				if (gamma <= 1.05	+ cs.l1 && GlobalCalc.iterateMagnitude (cs, latLon2, 0, 1)
						&& latLon2 != null) {
					try {
						addPoint(latLon2, partN);
						oneWasTrue = true;
					} catch (Exception e) {e.printStackTrace();}
				}
				if (gamma <= 1.05	+ cs.l1 && GlobalCalc.iterateMagnitude (cs, latLon2, 0, -1)
						&& latLon2 != null) {
					try {
						addPoint(latLon2, partS);
						oneWasTrue = true;
					} catch (Exception e) {e.printStackTrace();}
				}
				if (gamma <= 1.05	+ cs.l1/2 && GlobalCalc.iterateMagnitude(cs, latLon2, .5, 1)
						&& latLon2 != null) {
					try {
						addPoint(latLon2, line50N);
						oneWasTrue = true;
					} catch (Exception e) {e.printStackTrace();}
				}
				if (gamma <= 1.05	+ cs.l1/2 && GlobalCalc.iterateMagnitude(cs, latLon2, .5, -1)
						&& latLon2 != null) {
					try {
						addPoint(latLon2, line50S);
						oneWasTrue = true;
					} catch (Exception e) {e.printStackTrace();}
				}
			}
			// The scan goes on past the centerline end plus 0.1 h (6 minutes) for as long as some
			// line still gained a point in the last step.
			t_Hrs += step;
		} while ((t_Hrs <= endCenLatLonT[2] + 0.1) || oneWasTrue);
		// The end point closes the segment in use when the last centerline sample came before the
		// end time, or always when refraction is applied.
		if (lastCenterlineT < endCenLatLonT[2] || applyRefraction) 
			switch(useCenterlineNo) {
				case 1: addPoint(endCenLatLonT, centerline1); break;
				case 2: addPoint(endCenLatLonT, centerline2); break;
				case 3: addPoint(endCenLatLonT, centerline3); break;				
				default: break;
			}
		
		// complete and align sizes of the path limits
		if (nodeS1.size() + nodeS2.size() > 0) 
			Log.d(TAG, "node1Connected " + node1Connected + "   node2Connected " + node2Connected);
		// Each limit line that got points is closed with its computed start point in front and its
		// end point at the back.
		if (pathN.size() != 0 ) {
			insertPoint(xtCNS, 0, pathN);
			addPoint(xtCNE, pathN);
		}
		if (pathS.size() != 0 ) {
				insertPoint(xtCSS, 0, pathS);
			addPoint(xtCSE, pathS);
		}
		if (partN.size() != 0 ) {
				insertPoint(xtPNS, 0, partN);
			addPoint(xtPNE, partN);
		}
		if (partS.size() != 0 )  {
				insertPoint(xtPSS, 0, partS);
			addPoint(xtPSE, partS);
		}
		if (line50N.size() != 0 ) { 
			insertPoint(p50_NS, 0, line50N);
			addPoint(p50_NE, line50N);
		}
		if (line50S.size() != 0 ) { 
			insertPoint(p50_SS, 0, line50S);
			addPoint(p50_SE, line50S);
		}
		// setM is closed with the two level 0 end points. riseM then takes, at each end, whichever
		// start point lies nearer in time to startMRise or endMRise.
		if (setM.size() != 0 ) { 
			addPoint(xtPNE, setM);
			insertPoint(xtPSE, 0, setM);
			if (riseM.size() != 0 )	{  // max. eclipse rise/setline
				if (Math.abs(startMRise - xtPNS[2]) <  Math.abs(startMRise - xtPSS[2]))
					insertPoint(xtPNS, 0, riseM);
				else insertPoint(xtPSS, 0, riseM);
				if (Math.abs(endMRise - xtPNS[2]) <  Math.abs(endMRise - xtPSS[2]))
					addPoint(xtPNS, riseM);
				else addPoint(xtPSS, riseM);				
			}
		} else if (riseM.size() != 0 )	{ // ends of max. eclipse rise/setline
				if (Math.abs(startMRise - xtPNS[2]) <  Math.abs(startMRise - xtPNE[2])) {
					Log.d(TAG, String.format(Locale.US, 
						"OneLine, startMRise %.2f , xtPNS %.2f, xtPNE: %.2f", 
							startMRise, xtPNS[2], xtPNE[2]));
					insertPoint(xtPNS, 0, riseM);
					addPoint(xtPNE, riseM);
				}
				else { 
					Log.d(TAG, String.format(Locale.US, 
						"OneLine, startMRise %.2f , xtPNS %.2f, xtPNE: %.2f", 
							startMRise, xtPNS[2], xtPNE[2]));
					insertPoint(xtPNE, 0, riseM);
					addPoint(xtPNS, riseM);				
				}
		}
		if (!easyLayout)
			calcUmbralRiseSet();
		// p4 closes set2 at its seam, so the two set branches meet there.
		if (set1.size() > 0) {
			insertPoint(p4, l2Ptr, set2);
			Log.d(TAG, "Inserting P4 " + coordString(p4) + " into set2 @" + l2Ptr);
		}
		// Invalid ends are turned into null so that the menu and mapHandler skip them.
		if (startCenLatLonT[0] < -900)	startCenLatLonT = null;
		if (endCenLatLonT[0] < -900) endCenLatLonT = null;
	}

	/**
	 * Samples the umbral rise/set curves between the umbral contacts u1 to u4, returned by
	 * getGlobalContact with the umbral flag set. Each stretch uses 100 equal steps, and a curve
	 * with fewer than 10 points is discarded.
	 */
	public void calcUmbralRiseSet() {
		riseC = new ArrayList<LatLng>();
		setC = new ArrayList<LatLng>();
		double step;
		double[] latLon1 = new double[3];
		double[] latLon2 = new double[3];
		double tEnd;
		double t_Hrs;
		double[] u1;
		double[] u2;
		double[] u3;
		double[] u4;
		boolean riseCLine;
		u1 = new double[3];
		u2 = new double[3];
		u3 = new double[3];
		u4 = new double[3];
		GlobalCalc.getGlobalContact(true, true, true, u1, applyRefraction);
		GlobalCalc.getGlobalContact(true, true, false, u2, applyRefraction);
		GlobalCalc.getGlobalContact(false, true, false, u3, applyRefraction);
		GlobalCalc.getGlobalContact(false, true, true, u4, applyRefraction);
		// Without a valid u1 or u4 time, both lists stay empty.
		if (u1[2] <= GlobalCalc.INVALID_JD || u4[2] <= GlobalCalc.INVALID_JD) return;
		t_Hrs = u1[2] ;
		// A valid u2 splits the work into a rise pass from u1 to u2 and a set pass from u3 to u4.
		// Otherwise one rise pass runs from u1 to u4. setC already begins with u3.
		if (u2[2] > GlobalCalc.INVALID_JD)	{
			tEnd = u2[2]; // in hrs
			addPoint(u3, setC);
			Log.d(TAG, String.format("start %.5f, End: %.5f", t_Hrs, tEnd));
		} else
			tEnd = u4[2]; // in hrs
		// A span of 1.2 h, for example, gives a step of 0.012 h.
		step = (tEnd - t_Hrs) / 100;
		addPoint(u1, riseC);
		t_Hrs += step;
		riseCLine = true;	
		do {
			// The second pass restarts one step after u3 and computes a new step for the stretch
			// up to u4.
			if (!riseCLine)  {
				t_Hrs = u3[2] + step;
				tEnd = u4[2];
				step = (tEnd - t_Hrs) / 100;
			}
			do {
           		TimeDep td = SelraNor.timeDependent(t_Hrs) ;
		           if (GlobalCalc.riseSetPoints(td, latLon1, latLon2, true, applyRefraction)) {
		        	   if (riseCLine ) { 
		        		   // latLon1 goes to the front and latLon2 to the back, so each curve
		        		   // grows from both ends into one continuous line. setC uses the opposite
		        		   // ends.
		        		   insertPoint(latLon1, 0, riseC);
		        		   addPoint(latLon2, riseC);}
		        	   else {addPoint(latLon1, setC); insertPoint(latLon2, 0, setC);}
		           }
				t_Hrs += step;
			} while ( t_Hrs <= tEnd);
			if (riseCLine){ 
				if (riseC.size() < 10) riseC = new ArrayList<LatLng>();
				else { 
					// u2 or u4 is put at both ends, so the curve closes on its end contact.
					addPoint(u2, riseC);  // make sure to end exactly at end point
					insertPoint(u2, 0, riseC);
				}
			} else {
				if (setC.size() < 10) setC = new ArrayList<LatLng>();
				else { 	
					addPoint(u4, setC);  // make sure to end exactly at end point
					insertPoint(u4, 0, setC);
				}
			}
			// The flag flips after each pass. The outer loop therefore runs once without a valid
			// u2 and twice with one.
			if (riseCLine) riseCLine = false; 
			else riseCLine = true;
		} while (!riseCLine && u2[2] > GlobalCalc.INVALID_JD);
	}
	/**
	 * Appends only points with a latitude within ±π/2 radians. This also drops NaN values, because
	 * both comparisons fail for NaN.
	 */
	private void addPoint(double[] latLonRad, List<LatLng> list) {
		if (latLonRad == null) return;   
		if (!(latLonRad[0] >= -Math.PI / 2 && latLonRad[0] <= Math.PI / 2))
			return;  //safeguard for wrong coordinates.
		list.add(latLng(latLonRad));
	}
	/**
	 * Inserts at ptr and returns ptr + 1, so that repeated calls keep a seam moving through the
	 * list. For example, with ptr 2 and 5 points, the point lands at index 2 and 3 is returned. A
	 * ptr past the end, such as 7, restarts at 0.
	 */
	private int insertPoint(double[] latLonRad, int ptr, List<LatLng> list) {    
		if (latLonRad == null) return ptr;
		if (!(latLonRad[0] >= -Math.PI / 2 && latLonRad[0] <= Math.PI / 2))
			return ptr;  //safeguard for wrong coordinates.
		if (ptr > list.size()) ptr = 0;
		list.add(ptr, latLng(latLonRad));
		ptr++;
		return ptr;
	}

	/**
	 * While GPS is simulated, real fixes are only ignored. The simulation timer redraws
	 * deviceLocation instead.
	 */
	public void onLocationChanged(Location loc) {
		if (!simulateGPS) {
	    	Log.d(EclipseApp.TAG,String.format
					("onLocationChanged  %s  Lat %.3f°  Lon %.3f°", 
					loc.getProvider(), loc.getLatitude(),loc.getLongitude()));

			dispPosition(loc);
		}
	}
	/**
	 * When a provider is disabled, the listener is registered again with coarse accuracy, at 10 s
	 * and 50 m. Failures are silently ignored.
	 */
	public void onProviderDisabled(String provider) {
		try {
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			locationManager
					.requestLocationUpdates(locationManager
							.getBestProvider(criteria, true),
							MIN_NET_LOCATION_UPDATE_TIME,
							MIN_NET_LOCATION_UPDATE_DISTANCE, this);
		} catch (RuntimeException e) { }
		Log.d(EclipseApp.TAG, "GPS provider disabled " +
				provider);
	}
	/**
	 * Switches back to fine accuracy at 1 s and 0 m when a provider comes back. Unlike the
	 * disabled case, this call is not guarded.
	 */
	public void onProviderEnabled(String provider) {
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		locationManager.requestLocationUpdates(locationManager
				.getBestProvider(criteria, true),
				MIN_GPS_LOCATION_UPDATE_TIME,
				MIN_GPS_LOCATION_UPDATE_DISTANCE, this);
		Log.d(EclipseApp.TAG, "GPS onProviderEnabled " + provider);
	}

	public void onStatusChanged(String provider, int arg1, Bundle arg2) {
		Log.d(EclipseApp.TAG, "GPS onStatusChanged to " +
				provider + " [" + arg1 + "]");
	}
	/**
	 * Formats elements 0 and 1 as degrees. For example, [0.5, 1.0] gives " 28.6°   57.3°". NaN or
	 * an invalid latitude prints dashes.
	 */
	public static String coordString(double[] latLon) {
		if (Double.isNaN(latLon[0]) || latLon[0] <= GlobalCalc.INVALID_ANG ) 		
			return	" --.-°  ---.-°";
		else return String.format(Locale.US, "%5.1f° %6.1f°", 
				Math.toDegrees(latLon[0]),	Math.toDegrees(latLon[1]));
	}
};
