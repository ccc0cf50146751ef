/*
 * Lets the user choose a geographic position and leaves it in the static coordBuff when the
 * activity finishes with RESULT_OK. The position can come from the device's current fix, a saved
 * favorite, a city picked through cascading spinners (country, initial letter, city) from a
 * downloadable cities file, an online geocoder or offline text search, or typed coordinates.
 * spinner1 switches the mode through setMode. File reads run on a background thread that fills
 * searchResult and posts a message to classHandler, which rebuilds the dependent spinners or opens
 * a pick list. Geocoder answers arrive on locDisplayHandler, and the form state is kept in the
 * instance bundle on rotation and in shared preferences between launches.
 */
package sylelor.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sylelor.forms.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import sylelor.utils.AstroUtils;
import sylelor.utils.GeoCoordinate;
import sylelor.utils.RequestGeoCoder;
import sylelor.utils.SystemUtils;

/**
 * Implements TextWatcher so this one instance receives edits of the search box and the three
 * coordinate fields, and LocationListener so it receives the fixes it registers for in onResume
 * and the provider callbacks.
 */
public class Location_Input_Class extends Activity implements TextWatcher, LocationListener {
	/**
	 * Static, so it outlives a single activity instance in the process. When true, onCreate starts
	 * in GPS mode; otherwise it restores the last mode and fields from preferences. setMode,
	 * geocoder results, list picks and the OK button update it.
	 */
	public static boolean useLastPosition = true; // TODO: check value after killing prog. 
	/**
	 * Coordinate format codes handed to AstroUtils when angles are turned into text; coord_form
	 * selects one of them.
	 */
	public static final String[] COORD_LP_FORM = {"dms0","dm2","d5"};
	public static String coord_form = COORD_LP_FORM[0]; 
	/**
	 * When false, the altitude field and label stay hidden and altitude is stored as "0".
	 */
	public static boolean showAlt = false;
	/**
	 * Position shared by every mode and read after the activity closes. If it is non-null when
	 * onCreate runs, it is taken as given and shown. A latitude of -999.9 marks "no coordinates
	 * yet", which both processLocation and makeLocString test.
	 */
	public static GeoCoordinate coordBuff;
	protected Button locSearchBtn;
	protected Button offlineBtn;
	protected Button editFavorites_Btn;
	protected Button manageFavorites_Btn;
	protected Button okBtn;
	protected Button cancelBtn;
	protected EditText searchBox;
	protected ImageView trashCan;
	protected CheckBox saveChkBox;
	protected EditText editLat;
	protected EditText editLon;
	protected EditText editAlt;
	protected TextView searchResultView;
	protected TextView lastPositionView;
	protected TextView Loc_LatText;
	protected TextView Loc_LonText;
	protected TextView Loc_EnterAddress;
	protected TextView Loc_AltText;
	/**
	 * Localized texts loaded once in initViews and concatenated into the result and
	 * current-position displays.
	 */
	protected String Loc_NotFound;
	protected String Loc_No_Service;
	protected String Loc_FoundHeader;
	protected String Loc_FoundFooter;
	protected String Loc_CurrentPos;
	protected String Loc_FoundHeaderActual;
	protected String LineOLatNL;
	protected String LineOLon;
	protected String Accuracy;
	protected String locName;
	protected String Loc_actual_NET;
	protected String Loc_actual_GPS;
	/**
	 * Prefix that readFile puts before every favorites line, so favorites get a leading field like
	 * the country field of the city files. The delete dialog strips it again (FAV_MARK.length() +
	 * 1 characters) before rewriting the file.
	 */
	public static final String FAV_MARK = "FAV";
	public static String TAG = "Location_Input";
	public static String PREFS_NAME = "LocationPreferences";
	/**
	 * setMode records the previous and the asked-for mode, so the download prompt can either fall
	 * back to oldMode or retry requestedMode.
	 */
	protected int oldMode;
	protected int requestedMode;
	/**
	 * Favorites file, one entry per line in the form name;lat;lon;alt as written by the OK button.
	 */
	public static final String LOCATION_FILE_NAME = SystemUtils.SYLELOR_SD_SPACE + "location.txt";
	/**
	 * Files the reader thread scans, in order. Set on the UI thread just before readFileInThread;
	 * null or empty entries are skipped.
	 */
	public static String [] fileNames; // name of the files to read data from
	public static String USFile;
	public static String CANFile;
	public static String BRAFile;
	public static String MEXFile;
	public static final String WORLDFile0 = SystemUtils.SYLELOR_SD_SPACE + "world_cities.csv";
	/**
	 * Path of the cities file. The download prompt shows a size text only while it still equals
	 * WORLDFile0.
	 */
	public static String WORLDFile = WORLDFile0;
	public static boolean worldContainsAlt = true;
	/**
	 * Set true when a geocoder answer arrives and reset to false before each reverse-geocoding
	 * request.
	 */
	public static boolean resultIsGeoCoded = false;  // result was not an index or search in a predefined file.
	public static Locale locale = Locale.getDefault();

	protected Spinner spinner1;
	protected Spinner spinner2;
	protected Spinner spinner3;
	protected Spinner spinner4;
	/**
	 * Set before adapters or selections are changed in code, so the selection callbacks they cause
	 * are ignored. A real finger press clears it in Spinner_OnTouch.
	 */
	protected static boolean blockSpinnerSel;  // to  avoid feedback on processing interrupts, that change the spinner 
	/**
	 * Mode ids double as indexes into modeToSpinner1, which is sized MODE_WORLD3 + 1 so every id
	 * is a valid index.
	 */
	public static final int MODE_GPS = 0;
	public static final int MODE_FAV = 1;
	public static final int MODE_USA = 2;
	public static final int MODE_CAN = 3;
	public static final int MODE_MEX = 4;
	public static final int MODE_BRA = 5;
	public static final int MODE_SEARCH = 6;
	public static final int MODE_MAP = 7;
	public static final int MODE_MAN=8;
	public static final int MODE_WORLD = 9;
	public static final int MODE_WORLD2 = 10;
	public static final int MODE_WORLD3 = 11;
	protected int mode = 0;
	/**
	 * Lines matched by readFile, each semicolon-separated as firstField;name;lat;lon with an
	 * optional altitude. The reader thread replaces the list, and spinner4 and the pick list index
	 * into it.
	 */
	protected List<String> searchResult = new ArrayList<String>();
	
	/**
	 * Positions to restore in spinners 2 to 4, with -1 meaning none. They come from the bundle or
	 * preferences and are cleared by clearModes as soon as the user picks something.
	 */
	protected int spinMode2 = -1;
	protected int spinMode3 = -1;
	protected int spinMode4 = -1;
	
	/**
	 * Order of the entries in the mode spinner. Adapter rows are offset by one from this array, as
	 * both setMode (+1) and the selection listener (pos - 1) assume.
	 */
	public static int [] spinner1Items = {MODE_GPS, MODE_FAV, MODE_WORLD, MODE_WORLD2, MODE_WORLD3, MODE_SEARCH, MODE_MAN};
	/**
	 * Inverse of spinner1Items, filled by buildSpinner1. Modes that are not listed keep 0.
	 */
	public static int [] modeToSpinner1 = new int [MODE_WORLD3 + 1];
	static final int MENU_EDIT = Menu.FIRST;
	static final int MENU_MANAGE = Menu.FIRST + 1;
	
	/**
	 * Geocoder replies. MSG_ADDRESS is a reverse-geocoded Address for the current position.
	 * MSG_COORDINATE is a GeoCoordinate found by a forward search. MSG_NO_ADDRESS means not found
	 * and MSG_ERROR means no service.
	 */
	Handler locDisplayHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RequestGeoCoder.MSG_ADDRESS:
				Address currentAddress = (Address) msg.obj; 	
				if (currentAddress != null) {
					// The address lines joined with ", " are shown after the current position by
					// showCurrentLocation.
					locName = RequestGeoCoder.getAddress(currentAddress,", ");
					resultIsGeoCoded = true;
					// Country and locality are filled in only when the buffered position has no
					// name yet, so a place the user already chose keeps its own name.
					if (coordBuff != null && coordBuff.name == "") {
						coordBuff.countryName = currentAddress.getCountryName();
						coordBuff.name = currentAddress.getLocality();
					}
					showCurrentLocation();
				}
			
				break;
			case RequestGeoCoder.MSG_NO_ADDRESS:
				searchResultView.setText(Loc_NotFound + Loc_FoundFooter);
				break;
			case RequestGeoCoder.MSG_ERROR:
				try {
					searchResultView.setText(Loc_No_Service + Loc_FoundFooter);
				} catch (RuntimeException e) {
					e.printStackTrace();
					Log.d("Location_Input_Class", "btnClick error: " + e.toString());
					searchResultView.setText(Loc_NotFound + Loc_FoundFooter);
				}
				break;
				
			case RequestGeoCoder.MSG_COORDINATE:  // typically a GeoCode Result
				// The found coordinate replaces the buffer. The country is appended only when it
				// is non-empty and differs from the name, so name "Paris" with country "France"
				// shows "Paris, France".
				coordBuff = (GeoCoordinate) msg.obj;
				String locName = coordBuff.getName();
				if (coordBuff.countryName != null && !coordBuff.countryName.equals("") &&
						!coordBuff.countryName.equals(coordBuff.getName())) 
					locName += ", " + coordBuff.countryName;
				searchResultView.setText(Loc_FoundHeader + makeLocString(coordBuff.getLat(), coordBuff.getLon(), locName)
						+ Loc_FoundFooter);
				// Clearing the flag makes the next launch restore the saved mode and fields from
				// preferences instead of switching to GPS.
				useLastPosition = false;
				resultIsGeoCoded = true;
				break;
			}
		}
	};

    /**
     * One progress dialog shared by all reads. readFileInThread creates it and classHandler
     * dismisses it.
     */
    protected ProgressDialog progDialog = null;
	/**
	 * Values of Message.what that the reader thread posts. DISP_LIST is also used as a dialog id.
	 * DOWNLOAD_ONLY and DOWNLOAD_SILENT are return options telling the thread to fetch files
	 * without reading them.
	 */
	protected static final int MSG_FINISH = 1;
	protected static final int MSG_NOTFOUND = 2;
	protected static final int ACTIVATE_SPINNER3 = 23;
	protected static final int DISP_SPINNER2 = 12;
	protected static final int DISP_SPINNER4 = 14;
	protected static final int DISP_LIST = 15;
	protected static final int DOWNLOAD_ONLY = 10;
	protected static final int DOWNLOAD_SILENT = 11;

	/**
	 * Static, because the runnable and the handler both read it to decide what to do after a read
	 * or download.
	 */
	protected static int threadReturnOption;
	protected int locationRequestCounter = 0;
	/**
	 * Minimum milliseconds between reverse-geocoding requests. processLocation raises it step by
	 * step, and onResume resets it.
	 */
	protected long locationRequestRate = 10000;  // Update rate to Geocoder
	
	protected Handler classHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A download-complete message leaves the dialog open unless the thread was asked only
			// to download, because a read follows and its result message closes the dialog. For
			// example, with DISP_SPINNER4 the dialog stays until the city list arrives.
			if (progDialog != null &&
			   (msg.what != MSG_DownloadComplete || threadReturnOption == DOWNLOAD_ONLY)) {  // close on Download without Followup except Silent Mode
					progDialog.dismiss();
					progDialog = null;
			}
			switch (msg.what) {
			// Posted when no file could be read at all.
			case MSG_NOTFOUND:
				spinner4.setEnabled(false);
				if (mode == MODE_FAV)
					Toast.makeText(getApplicationContext(), getString(R.string.noFav), Toast.LENGTH_LONG).show();
				break;
			case MSG_DownloadError:
				Toast.makeText(getApplicationContext(), getString(R.string.downloadError), Toast.LENGTH_LONG).show();
				break;
			case MSG_DownloadComplete:
				Toast.makeText(getApplicationContext(), getString(R.string.downloadFinish), Toast.LENGTH_LONG).show();
				break;
			case ACTIVATE_SPINNER3:
				// With more than 70 cities, a letter spinner is added to narrow the list. If a
				// city choice is being restored, the file is read again with the key
				// country;letter.
				if (searchResult.size() > 70) {
					buildSpinnerABC(spinner3, spinMode3);
					if (spinMode4 > 0) 
						readFileInThread(getState((String) spinner2.getSelectedItem()) + ";" + 
							spinner3.getItemAtPosition(spinMode3).toString(), DISP_SPINNER4);
				} else {
					spinner3.setVisibility(View.GONE);
					buildSpinnerList(spinner4, spinMode4);
				}
				break;
			case DISP_SPINNER2:
				buildSpinnerList(spinner2, spinMode2);
				break;
			case DISP_SPINNER4:
				// An empty result disables the city spinner; in favorites mode the user is also
				// told that no favorites exist.
				if (searchResult.size() == 0) {
					spinner4.setEnabled(false);
					if (mode == MODE_FAV)
						Toast.makeText(getApplicationContext(), getString(R.string.noFav), Toast.LENGTH_LONG).show();
				} else {
					buildSpinnerList(spinner4, spinMode4);
				}
				break;
			case DISP_LIST: 
				if (searchResult.size() > 1) {
					// showDialog reuses the dialog it built earlier for the same id, so removing
					// it first forces onCreateDialog to rebuild the list from the current results.
					removeDialog(DISP_LIST);
					try {
						showDialog(DISP_LIST);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				} else if (searchResult.size() == 1) {
					// With exactly one hit, getGeoLocation already stores and displays it when
					// valid; the assignment here repeats that.
					GeoCoordinate gc = getGeoLocation(0);
					if (gc.isValid()) {
						coordBuff = gc;
						displayLocation(Loc_FoundHeader);
					}
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.Loc_NotFound).replace("\n", ""), Toast.LENGTH_LONG).show();
				}
				break;
			} 
		}
	};

	/**
	 * The handler the reader thread posts to, which runs its messages on the UI thread.
	 */
	public Handler handler = classHandler;

    /**
     * Binds every view and loads the texts. It has to run before anything else in onCreate,
     * because the later steps use these fields.
     */
    public void initViews() {
    	Log.d(TAG,"FindViews");
		setContentView(contentViewID);
		Loc_EnterAddress = (TextView) this.findViewById(R.id.Loc_EnterAddress);
		searchBox = (EditText) this.findViewById(R.id.Loc_EditAddress);
		editLat = (EditText) this.findViewById(R.id.EditLat);
		editLon = (EditText) this.findViewById(R.id.EditLon);
		editAlt = (EditText) this.findViewById(R.id.EditAlt);
		
		saveChkBox = (CheckBox) this.findViewById(R.id.Loc_Save);
		lastPositionView = (TextView) this.findViewById(R.id.Loc_CurrentPos);
		searchResultView = (TextView) this.findViewById(R.id.Loc_Found);
		Loc_LatText = (TextView) this.findViewById(R.id.Loc_LatText);
		Loc_LonText = (TextView) this.findViewById(R.id.Loc_LonText);
		Loc_AltText = (TextView) this.findViewById(R.id.Loc_AltText);
		locSearchBtn = (Button)this.findViewById(R.id.Loc_Search);
		offlineBtn = (Button)this.findViewById(R.id.Loc_Offline);
		editFavorites_Btn = (Button)this.findViewById(R.id.editFavorites_Btn);
		manageFavorites_Btn = (Button)this.findViewById(R.id.manageFavorites_Btn);
		okBtn = (Button)this.findViewById(R.id.OK_Btn);
		cancelBtn = (Button)this.findViewById(R.id.Cancel_Btn);
		trashCan = (ImageView) this.findViewById(R.id.trashCan);

		
		Loc_FoundHeaderActual=getString(R.string.Loc_FoundHeaderActual);
		Loc_FoundFooter=getString(R.string.Loc_FoundFooter);
		Loc_FoundHeader=getString(R.string.Loc_FoundHeader);
		Loc_NotFound=getString(R.string.Loc_NotFound);
		Loc_No_Service=getString(R.string.No_Service);
		LineOLon=getString(R.string.LineOLon);
		LineOLatNL=getString(R.string.LineOLatNL);
		Loc_CurrentPos=getString(R.string.Loc_CurrentPos);
		Accuracy=getString(R.string.Accuracy);
		Loc_actual_NET=getString(R.string.Loc_actual_NET);  // location reported via Network
		Loc_actual_GPS=getString(R.string.Loc_actual_GPS);  // location reported via GPS

		// Blocks selection handling while the four spinners get their listeners, so adapter setup
		// cannot trigger a mode change.
		blockSpinnerSel = true;
		spinner1 = (Spinner) findViewById(R.id.spinner1);
		spinner1.setOnTouchListener(Spinner_OnTouch);
		spinner1.setOnItemSelectedListener(new spinnerItemSelectedListener());
		spinner2 = (Spinner) findViewById(R.id.spinner2);
		spinner2.setOnTouchListener(Spinner_OnTouch);
		spinner2.setOnItemSelectedListener(new spinnerItemSelectedListener());
		spinner3 = (Spinner) findViewById(R.id.spinner3);
		spinner3.setOnTouchListener(Spinner_OnTouch);
		spinner3.setOnItemSelectedListener(new spinnerItemSelectedListener());
		spinner4 = (Spinner) findViewById(R.id.spinner4);
		spinner4.setOnTouchListener(Spinner_OnTouch);
		spinner4.setOnItemSelectedListener(new spinnerItemSelectedListener());
	}
    
    /**
     * A real press unblocks selection handling. Returning false lets the spinner still open its
     * list. In map mode, touching the mode spinner first resets it to row 0.
     */
    private View.OnTouchListener Spinner_OnTouch = new View.OnTouchListener() {
    	public boolean onTouch(View v, MotionEvent event) {
       		int action = event.getAction();
    		if (action == MotionEvent.ACTION_DOWN) {
    			blockSpinnerSel = false;
    			Log.d(TAG, "Spinner onTouch");
    			if (mode == MODE_MAP && v.equals(spinner1)) {
    				spinner1.setSelection(0);
    			}
    		}
    		return false;
    	}
    };
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// Loads the layout and views before coordBuff and the saved state are applied to them.
    	initViews();
    	locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		final boolean coordGiven = coordBuff != null;		// by the caller; else the stored form is restored
		if (coordBuff != null) {
			searchResultView.setText(Loc_FoundHeaderActual + 
					makeLocString(coordBuff.getLat(),coordBuff.getLon(),coordBuff.getName()) + Loc_FoundFooter);
			if (coordBuff.getName() != "")   // can contain only coordinates
				searchBox.setText(coordBuff.getNameAndCountry());
			editLat.setText(stripDMS(coordBuff.getLat()));
			editLon.setText(stripDMS(coordBuff.getLon()));
			// Altitude is rounded to whole units; 412.6 becomes "413".
			editAlt.setText(String.format(locale,"%.0f", coordBuff.getHeight()));
		} else
			coordBuff = new GeoCoordinate();

		// The watchers are attached after the fields are filled from coordBuff, so that first fill
		// does not reach afterTextChanged.
		searchBox.addTextChangedListener(this);
		editLat.addTextChangedListener(this);
		editLon.addTextChangedListener(this);
		editAlt.addTextChangedListener(this);

		if (savedInstanceState != null) {
    		// on rotating, etc.
    		locName = savedInstanceState.getString("locName");
    		saveChkBox.setChecked(savedInstanceState.getBoolean("saveChk"));
        	showCurrentLocation();
		} else
			locName ="";
        
        // Must run before setMode, which reads the mode spinner's selection and modeToSpinner1.
        buildSpinner1();
		if (savedInstanceState != null) {
			// The spinner positions are restored before setMode, because setMode and
			// initSpinner2_4 read them to rebuild and reselect the dependent spinners.
			spinMode2 = savedInstanceState.getInt("loc_spinMode2");
			spinMode3 = savedInstanceState.getInt("loc_spinMode3");
			spinMode4 = savedInstanceState.getInt("loc_spinMode4");
			setMode(savedInstanceState.getInt("loc_mode"));  
			searchBox.setText(savedInstanceState.getString("loc_searchBox"));
			editLat.setText(savedInstanceState.getString("loc_editLat"));
			editLon.setText(savedInstanceState.getString("loc_editLon"));
			editAlt.setText(savedInstanceState.getString("loc_editAlt"));
			searchResult = savedInstanceState.getStringArrayList("loc_searchResult");
			searchResultView.setText(savedInstanceState.getString("searchResultView"));
			Log.d(TAG, "Init finished, mode: " + mode + " si. saved: " + savedInstanceState.getInt("loc_mode", MODE_GPS) + 
					" ListLen: " + searchResult.size());
    	
		} else if (useLastPosition) {
			setMode(MODE_GPS);
		} else {
			// Values written by saveState in onPause. The current fields serve as defaults when
			// nothing is stored.
			SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			spinMode2 = sp.getInt("loc_spinMode2", spinMode2);
			spinMode3 = sp.getInt("loc_spinMode3", spinMode3);
			spinMode4 = sp.getInt("loc_spinMode4", spinMode4);
			setMode(sp.getInt("loc_mode", MODE_GPS));
			// When the caller supplied a position, the fields already show it and are not
			// overwritten with stored text.
			if (!coordGiven) {
				searchBox.setText(sp.getString("loc_searchBox", ""));
				editLat.setText(sp.getString("loc_editLat", AstroUtils.DMSStrgDeg(coordBuff.getLat(), coord_form)));
				editLon.setText(sp.getString("loc_editLon", AstroUtils.DMSStrgDeg(coordBuff.getLon(), coord_form)));
				if (showAlt)
					editAlt.setText(sp.getString("loc_editAlt", "0"));
				else
					editAlt.setText("0");
			}
			Log.d(TAG, "Init finished, mode: " + mode + " pr. saved: " + 
					sp.getInt("loc_mode", -1) + " 4 sel:" + spinMode4);
		}
    	// Without a favorites file the offline search button is hidden at start.
    	if (!new File(LOCATION_FILE_NAME).exists()) {
    		offlineBtn.setVisibility(View.GONE);
    	}
		// keep the soft keyboard hidden when the activity starts
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

	/**
	 * Formats the angle and strips the plus sign and the degree, minute and second symbols,
	 * leaving space-separated numbers that getDegInput can read back. For example, an output of +
	 * 46° 3' 23" becomes 46 3 23. Turning "- " into "-" keeps a minus sign attached to the
	 * degrees.
	 */
	protected String stripDMS(double angleDeg) {
		return AstroUtils.DMSStrgDeg(angleDeg,coord_form).replace("+","").trim().replace("- ","-").replace("°", "").replace("'", "").replace("\"","");
	}

	@Override
	protected void onResume() {
		super.onResume();    		
		// Registers for fine-accuracy updates from the best enabled provider through the shared
		// criteria. Any RuntimeException, such as when no provider is enabled and the provider
		// name is null, is swallowed.
		if (locationManager != null) {
			try {
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true),
						MIN_GPS_LOCATION_UPDATE_TIME, MIN_GPS_LOCATION_UPDATE_DISTANCE, this);
			} catch (RuntimeException e) {}
		}
		// Each resume restarts the geocoder throttle at 10 s.
		locationRequestCounter  = 0;
		locationRequestRate = 10000; // start with 10s update rate for GeoCoder, to get a name for the current position displayed.
		// Shows the last known fix at once instead of waiting for the first update.
		getCurrentLocation();
	}


	@Override
    protected void onPause() {
       super.onPause();
       // Stops the updates started in onResume, then persists the form to preferences.
       if (locationManager != null)
           locationManager.removeUpdates(this);
       
       saveState();
   }
	
   @Override
   protected void onSaveInstanceState(Bundle savedInstanceState) {
	   // Store UI state to the savedInstanceState.
	   // This bundle will be passed to onCreate if the process is
	   // killed and restarted.
		savedInstanceState.putInt("loc_mode", mode);
		// Stores the spinners' current positions rather than the spinMode fields, so the restored
		// screen shows what the user actually picked.
		savedInstanceState.putInt("loc_spinMode2", spinner2.getSelectedItemPosition());
		savedInstanceState.putInt("loc_spinMode3", spinner3.getSelectedItemPosition());
		savedInstanceState.putInt("loc_spinMode4", spinner4.getSelectedItemPosition());
		savedInstanceState.putString("loc_searchBox", searchBox.getText().toString());
		savedInstanceState.putString("loc_editLat", editLat.getText().toString());
		savedInstanceState.putString("loc_editLon", editLon.getText().toString());
		savedInstanceState.putString("loc_editAlt", editAlt.getText().toString());
		savedInstanceState.putString("locName", locName);
		savedInstanceState.putBoolean("saveChk", saveChkBox.isChecked());
		if (searchResult != null) {
			// The cast holds because every list assigned to searchResult in this class is an
			// ArrayList.
			savedInstanceState.putStringArrayList("loc_searchResult", (ArrayList<String>) searchResult);
			savedInstanceState.putString("searchResultView", searchResultView.getText().toString());
		}
   }

    /**
     * Persists the mode, the form fields and the spinner positions for the next launch.
     */
    protected void saveState() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("loc_mode", mode);  
		// Hidden spinners are saved as -1, so they are not reselected on restore. A disabled city
		// spinner, which has an empty list, is also saved as -1.
		if (spinner2.getVisibility() == View.VISIBLE)
			editor.putInt("loc_spinMode2", spinner2.getSelectedItemPosition());
		else
			editor.putInt("loc_spinMode2", -1 );
		if (spinner3.getVisibility() == View.VISIBLE)
			editor.putInt("loc_spinMode3", spinner3.getSelectedItemPosition());
		else
			editor.putInt("loc_spinMode3", -1 );
		if (spinner4.getVisibility() == View.VISIBLE && spinner4.isEnabled())
			editor.putInt("loc_spinMode4", spinner4.getSelectedItemPosition());
		else
			editor.putInt("loc_spinMode4", -1 );
		editor.putString("loc_searchBox", searchBox.getText().toString());
		editor.putString("loc_editLat", editLat.getText().toString());
		editor.putString("loc_editLon", editLon.getText().toString());
		if (showAlt)
			editor.putString("loc_editAlt", editAlt.getText().toString());
		else
			editor.putString("loc_editAlt", "0");
		
		// commit writes synchronously, so the values are on disk before the activity goes away.
		editor.commit();
		
    	Log.d(TAG, String.format("saveState: %d, %d, %d, %d , Name: %s",mode,
    			getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getInt("loc_spinMode2", -9),
    			getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getInt("loc_spinMode3", -9),
    			getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getInt("loc_spinMode4", -9),
    			PREFS_NAME));
    }

    /**
     * Fills the mode spinner in the order of spinner1Items and records each mode's row in
     * modeToSpinner1.
     */
    public void buildSpinner1() {
    	Log.d(TAG,"buildSpinner1 Start");
    	// Outside GPS mode, the selection caused by installing the adapter must not be taken as a
    	// user choice that would override the restored mode.
    	if (mode != MODE_GPS)
    		blockSpinnerSel = true;
    	spinner1.setPrompt(getString(R.string.selectMode));
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
        		android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        // The world list is labelled as split into letter ranges only if one of the extra world
        // modes is offered. With the default array, WORLD2 is found, so splitWorld is true and
        // modeToSpinner1[MODE_WORLD] becomes 2.
        boolean splitWorld = false;
        int i; 
        for (i=0; i < spinner1Items.length; ++i) {
        	if (spinner1Items[i] == MODE_WORLD2 || spinner1Items[i] == MODE_WORLD3) {
        		splitWorld = true;
        		break;
        	}
        }
        for (i=0; i < spinner1Items.length; ++i) {
        	int n = spinner1Items[i];
        	modeToSpinner1[n] = i;
           	switch (n) {
        	case MODE_GPS: adapter.add(getString(R.string.SPINNER_GPS)); break;
       		case MODE_FAV: adapter.add(getString(R.string.SPINNER_FAV)); break;
        	case MODE_USA: adapter.add(getString(R.string.SPINNER_USA)); break;
        	case MODE_CAN: adapter.add(getString(R.string.SPINNER_CAN)); break;
        	case MODE_MEX: adapter.add(getString(R.string.SPINNER_MEX)); break;
        	case MODE_BRA: adapter.add(getString(R.string.SPINNER_BRA)); break;
        	case MODE_SEARCH: adapter.add(getString(R.string.SPINNER_SEARCH)); break;
        	case MODE_MAP: adapter.add(getString(R.string.SPINNER_MAP)); break;
        	case MODE_MAN: adapter.add(getString(R.string.SPINNER_MAN)); break;
        	case MODE_WORLD:
        		if (!splitWorld)
        			adapter.add(getString(R.string.SPINNER_WORLD));
        		else
        			adapter.add(getString(R.string.SPINNER_WORLD) + " A - " +
        					getResources().getTextArray(R.array.countryGroups)[0]);
        		break;
        	case MODE_WORLD2:
        		adapter.add(getString(R.string.SPINNER_WORLD) + " " +
        					getResources().getTextArray(R.array.countryGroups)[1] + " - " +
        					getResources().getTextArray(R.array.countryGroups)[2]);
        		break;
        	case MODE_WORLD3:
        		adapter.add(getString(R.string.SPINNER_WORLD) + " " +
        					getResources().getTextArray(R.array.countryGroups)[3] + " - Z");
        		break;
        	}
       	}
        // The plain adapter is wrapped before it is installed, and the rest of the class offsets
        // positions by one to match.
        NothingSelectedSpinnerAdapter nsa =  new NothingSelectedSpinnerAdapter(adapter,
        			 R.layout.nothing_selected,	this);
        spinner1.setAdapter(nsa);
    	Log.d(TAG,"buildSpinner1 finished");
	}
	
	/**
	 * Fills a spinner with the country list of the current world mode and selects selectPos if it
	 * is 0 or more.
	 */
	public void buildSpinner(Spinner spinner, int selectPos) {
   		Log.d(TAG,"buildSpinner Class Start");
   		spinner.setVisibility(View.VISIBLE);
    	ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
        		android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        CharSequence[] spinnerList = null;
        spinner.setAdapter(adapter);
        switch (mode) {
        case MODE_WORLD: 
        case MODE_WORLD2: 
        case MODE_WORLD3: 
           	spinner.setPromptId(R.string.selectCountry);
           	CharSequence [] cl = null;
        	switch (mode) {
        	case MODE_WORLD: cl = getResources().getTextArray(R.array.countriesList1); break;
        	case MODE_WORLD2: cl = getResources().getTextArray(R.array.countriesList2); break;
        	case MODE_WORLD3: cl = getResources().getTextArray(R.array.countriesList3); break;
        	}
        	String lang = locale.getLanguage();
            // Two-letter entries are expanded to "(CC) Name" from the locale's display name. For
            // example, "FR" with an English locale gives "(FR) France", and getState later turns
            // that back into "FR" as the file search key. If the display name equals the code
            // itself, only "(CC) " remains.
            for (int i = 0; i < cl.length; ++i) {
            	if ( cl[i].length() == 2) {
          		  Locale l = new Locale(lang, (String) cl[i]);
            		String s = getState(l.getDisplayName(locale));
            		if (s.equals(cl[i]))
            			s = "";
                	cl[i] = "(" + cl[i] + ") " + s;
            	}
            }
        	spinnerList = cl;
        	break;
        }

        for (int i = 0; i < spinnerList.length; ++i) {
        	adapter.add(spinnerList[i]);
       	}
        // Blocks selection handling before the wrapped adapter goes in, so its initial selection
        // does not start a file read.
        blockSpinnerSel = true;
        NothingSelectedSpinnerAdapter nsa =  new NothingSelectedSpinnerAdapter(adapter,
   			 R.layout.nothing_selected,	this);
        spinner.setAdapter(nsa);
        if (selectPos >= 0)
			try {
				spinner.setSelection(selectPos);
			} catch (Exception e) {
				e.printStackTrace();
			}
        Log.d(TAG, "buildSpinner finished" + ", block: " + blockSpinnerSel);
    }

    /**
     * Offers the 26 letters A to Z, built from character codes 65 to 90. The adapter is not
     * wrapped, so position 0 is "A" and no offset applies.
     */
    public void buildSpinnerABC(Spinner spinner, int selectPos) {
   		Log.d(TAG,"buildSpinnerABC Start");
   		blockSpinnerSel = true;
   		spinner.setVisibility(View.VISIBLE);
    	ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
        		android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
       	CharSequence[] spinnerList = new CharSequence[26];
       	for (int i = 65; i<= 90; ++i)
       		spinnerList[i - 65] = new String("" + (char) i);  // letters A to Z
        for (int i = 0; i < spinnerList.length; ++i) {
        	adapter.add(spinnerList[i]);
       	}
        spinner.setAdapter(adapter);
        if (selectPos >= 0)
	       try {
				spinner.setSelection(selectPos);
			} catch (Exception e) {
				e.printStackTrace();
			}
    }

    /**
     * Shows the second field of each search result, for example "Paris" from FR;Paris;48.85;2.35.
     * Lines without a semicolon are skipped. A line with only one semicolon makes the second
     * substring throw, and the catch skips that line too.
     */
    public void buildSpinnerList(Spinner spinner, int selectPos) {
   		Log.d(TAG,"buildSpinnerList Start, list len: " + searchResult.size());
		spinner.setVisibility(View.VISIBLE);
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
        		android.R.layout.simple_spinner_item);

		for (int i = 0; i < searchResult.size(); ++i) {
			try {
				String item = searchResult.get(i);
				if (!item.equals("") && item.contains(";")) {
					item = item.substring(item.indexOf(";") + 1);
					item = item.substring(0, item.indexOf(";"));
					adapter.add(item); 
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

        adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        NothingSelectedSpinnerAdapter nsa =  new NothingSelectedSpinnerAdapter(adapter,
   			 R.layout.nothing_selected,	this);
        spinner.setAdapter(nsa);
        // An empty list disables the spinner so no city can be picked from it.
        if (adapter.isEmpty())
        	spinner.setEnabled(false);
        else {
			try {
				spinner.setEnabled(true);
				if (selectPos >= 0)
				spinner.setSelection(selectPos);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        Log.d(TAG, "buildSpinnerList finished" + ", block: " + blockSpinnerSel);
    }
    

    /**
     * Leaves the spinner visible but with no entries.
     */
    public void clearSpinner(Spinner spinner) {
    	spinner.setVisibility(View.VISIBLE);
    	ArrayAdapter<CharSequence> empty = new ArrayAdapter<CharSequence>(this,
        		android.R.layout.simple_spinner_item);
    	spinner.setAdapter(empty);
    }

    /**
     * Called on every user selection, so later rebuilds do not reapply positions from an earlier
     * state.
     */
    protected void clearModes() {
    	this.spinMode2 = -1;
    	this.spinMode3 = -1;
    	this.spinMode4 = -1;
    }
    
    /**
     * Prepares the world-mode spinners: the letter spinner is hidden and the city spinner is
     * emptied and disabled. A silent download starts if the first file is missing.
     */
    protected void initSpinner2_4() {
    	hideSearchBtns();
    	spinner3.setVisibility(View.GONE);
    	clearSpinner(spinner4);
    	spinner4.setVisibility(View.VISIBLE);
    	spinner4.setEnabled(false);
    	spinner4.setPromptId(R.string.selectCity);
		if (!SystemUtils.fileExists(fileNames[0])) {  
			startDownload(fileNames[0]);
	    	Log.d(TAG, "start Downloading " + fileNames[0]);
		}
		// Mexico and Brazil use letters in spinner2, and the chosen letter is the search key. The
		// other modes show countries in spinner2 and may add letters in spinner3.
		if (mode == MODE_MEX || mode == MODE_BRA) {
    		spinner3.setVisibility(View.GONE);
    		buildSpinnerABC(spinner2, spinMode2);
    		if (spinMode4 > 0  && spinMode2 >= 0)
    			readFileInThread(spinner2.getItemAtPosition(spinMode2).toString(), DISP_SPINNER4 );
		} else {
    		buildSpinner(spinner2, spinMode2);
    		// Restores a previous drill-down. With a saved letter, the key is country;letter;
    		// without one, it is just country; and the city spinner is refilled.
    		if (spinMode3 > 0) {
    			buildSpinnerABC(spinner3, spinMode3);
    			if (spinMode4 > 0)  
    				readFileInThread(getState((String) spinner2.getSelectedItem()) + ";" + 
    						spinner3.getItemAtPosition(spinMode3).toString(), DISP_SPINNER4);
    		} else if (spinMode4 > 0) {
    			spinner3.setVisibility(View.GONE);
    			readFileInThread(getState((String) spinner2.getSelectedItem()) + ";", DISP_SPINNER4);
    		}
    	}
    }

    /**
     * Switches the screen to a mode. It records the old and requested mode, syncs the mode
     * spinner, shows or hides the favorites buttons and sets up the views that mode needs.
     */
    public void setMode(int mode) {
    	this.oldMode = this.mode;
    	this.requestedMode = mode;
    	this.mode = mode;
    	useLastPosition = (mode==MODE_GPS);
    	Log.d(TAG,"Location_Input_Class.setMode " + mode);
    	// The spinner is set only when it differs, so a call coming from the spinner's own
    	// callback does not select again.
    	if ( spinner1.getSelectedItemPosition() != modeToSpinner1[mode] + 1)
    		spinner1.setSelection(modeToSpinner1[mode] + 1);
		// The edit and manage buttons appear only in favorites mode and only while the favorites
		// file exists.
		if (mode == MODE_FAV && SystemUtils.fileExists(LOCATION_FILE_NAME)) {
            editFavorites_Btn.setVisibility(View.VISIBLE);
            manageFavorites_Btn.setVisibility(View.VISIBLE);
		} else {
            editFavorites_Btn.setVisibility(View.GONE);
            manageFavorites_Btn.setVisibility(View.GONE);
		}
        switch (mode) {
        case MODE_GPS:
        	Log.d(TAG, "GPS");
        	useLastPosition = true;
            searchBox.setText(coordBuff.getName());
            hideSearchBtns();
            spinner2.setVisibility(View.GONE);
            spinner3.setVisibility(View.GONE);
            spinner4.setVisibility(View.GONE);
            break;
        case MODE_FAV:
        	fileNames = new String[1];
			fileNames[0] = LOCATION_FILE_NAME;
            hideSearchBtns();
            spinner2.setVisibility(View.GONE);
            spinner3.setVisibility(View.GONE);
            spinner4.setVisibility(View.VISIBLE);
            spinner4.setPromptId(R.string.SPINNER_FAV);
            // Rereads the favorites file into searchResult; the thread's DISP_SPINNER4 message
            // fills the city spinner.
            if (spinMode4 < 0 || searchResult != null) 
            	readFileInThread(LOCATION_FILE_NAME, "", DISP_SPINNER4);
            buildSpinnerList(spinner4, spinMode4);
            break;
        case MODE_SEARCH:
        	showSearchBtns();
            spinMode4 = -1;
            break;
        case MODE_MAN:
        	hideSearchBtns();
        	searchBox.setText(coordBuff.getName());
            spinner2.setVisibility(View.GONE);
            spinner3.setVisibility(View.GONE);
            spinner4.setVisibility(View.GONE);
        	break;
        case MODE_WORLD:
        case MODE_WORLD2:
        case MODE_WORLD3:
        	// The first request for a missing cities file reverts to the old mode and asks before
        	// downloading. If the user agrees, the dialog sets mode to the requested one and calls
        	// setMode again, so oldMode equals mode and the else branch starts the silent
        	// download. For example, GPS to WORLD goes prompt, then OK, then setMode(WORLD) with
        	// oldMode WORLD, then initSpinner2_4.
        	if (!SystemUtils.fileExists(WORLDFile)
        			&& oldMode != mode) {  // show dialog, only for the first time the button is pressed 
        		this.mode = oldMode;
        		if (WORLDFile.equals(WORLDFile0))
        			fileSizeString = getString(R.string.size_world_cities);
        		removeDialog(DOWNLOAD_FILE);
        		showDialog(DOWNLOAD_FILE);
        	} else {
        		fileNames = new String[1];
        		fileNames[0] = WORLDFile;
        		spinner2.setPromptId(R.string.selectCountry);
        		initSpinner2_4();
        	}
   		break;
       	}
    }
    
    /**
     * Extracts the search key from a spinner entry: "(FR) France" gives "FR", "Texas " gives
     * "Texas", and a null entry throws inside the try and gives "".
     */
    protected String getState(String selItem) {
    	String s = "";
    	try { 
    		if (selItem.contains("("))
    			s = selItem.substring(selItem.indexOf("(") + 1, selItem.indexOf(")") );
    		else
    			s = selItem.trim();
    	} catch (Exception e) {
    	}
		return s;
	}
    
    /**
     * The name box is shown in GPS and manual mode. Otherwise it is INVISIBLE, so it keeps its
     * place in the layout. Latitude and longitude fields appear only in manual mode, and altitude
     * also needs showAlt.
     */
    protected void hideShowGPSMan() {
        searchBox.setVisibility(((mode==MODE_GPS || mode==MODE_MAN) ? View.VISIBLE: View.INVISIBLE));
        trashCan.setVisibility(searchBox.getVisibility());
        Loc_EnterAddress.setVisibility(searchBox.getVisibility());
        lastPositionView.setVisibility((mode==MODE_GPS ? View.VISIBLE: View.GONE));
        editLat.setVisibility((mode==MODE_MAN ? View.VISIBLE: View.GONE));
        editLon.setVisibility(editLat.getVisibility());
        Loc_LatText.setVisibility(editLat.getVisibility());
        Loc_LonText.setVisibility(editLat.getVisibility());
        if (showAlt) {
        	editAlt.setVisibility(editLat.getVisibility());
        	Loc_AltText.setVisibility(editLat.getVisibility());
        } else {
        	editAlt.setVisibility(View.GONE);
        	Loc_AltText.setVisibility(View.GONE);
        }
    }

    protected void hideSearchBtns() {
        searchResultView.setVisibility(View.GONE);
        locSearchBtn.setVisibility(View.GONE);
        offlineBtn.setVisibility(View.GONE);
        hideShowGPSMan();
        // Overrides the visibility set just above: outside search mode, the name box appears only
        // when the location is to be saved as a favorite.
        searchBox.setVisibility(saveChkBox.isChecked() ? View.VISIBLE: View.GONE);
        trashCan.setVisibility(searchBox.getVisibility());
        Loc_EnterAddress.setVisibility(searchBox.getVisibility());
    }
    
    /**
     * Search mode hides the list spinners, clears the old result and shows the online and offline
     * search buttons with the name box.
     */
    protected void showSearchBtns() {
    	spinner2.setVisibility(View.GONE);
        spinner3.setVisibility(View.GONE);
        spinner4.setVisibility(View.GONE);
        searchResultView.setVisibility(View.VISIBLE);
        searchResultView.setText("");
        locSearchBtn.setVisibility(View.VISIBLE);
        offlineBtn.setVisibility(View.VISIBLE);
        hideShowGPSMan();
        searchBox.setVisibility(View.VISIBLE);
        trashCan.setVisibility(View.VISIBLE);
        Loc_EnterAddress.setVisibility(View.VISIBLE);
    }
	
   	@Override
   	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt on each preparation so items are not added twice.
		// Without a favorites file, no items are added.
		if (new File(LOCATION_FILE_NAME).exists()) {
			menu.clear();	
			menu.add(0, MENU_EDIT, 0, R.string.Menu_EditLocs);
			menu.getItem(menu.size() - 1).setIcon(android.R.drawable.ic_menu_edit);
			menu.add(0, MENU_MANAGE, 0, R.string.manageFavorites);
			menu.getItem(menu.size() - 1).setIcon(android.R.drawable.ic_delete);
		}
		return super.onPrepareOptionsMenu(menu);
	}
    

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case MENU_EDIT:
			// Opens the favorites file as plain text in whatever viewer handles it. A missing
			// viewer throws, and the exception is only printed.
			Intent intent = new Intent(Intent.ACTION_VIEW);
    		intent.setDataAndType(Uri.fromFile(new File(LOCATION_FILE_NAME)), "text/plain");
    		try {
    			startActivity(intent);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}

			handled = true;
			break;

		case MENU_MANAGE:
				removeDialog(DELETE_FAVORITES);
				showDialog(DELETE_FAVORITES);
			break;

		}

		return handled;
	}

	/**
	 * One click handler that compares the clicked view with each button in turn.
	 */
	public void btnClick(View view) {
    
    	if( view == locSearchBtn ) {
    		// Starts an online forward search for the typed text. The answer reaches
    		// locDisplayHandler, mainly as MSG_COORDINATE.
    		new RequestGeoCoder(this,searchBox.getText().toString(),locDisplayHandler);
    		try {
	    		InputMethodManager inputManager = (InputMethodManager)
	    		this.getSystemService(Context.INPUT_METHOD_SERVICE);
    			// getCurrentFocus can return null, and the resulting exception is caught, so
    			// hiding the keyboard is best effort.
    			if (inputManager != null)
	    			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
	    
    	// Offline Button 	
    	if( view == offlineBtn) {
			// The result view shows "not found" until the thread's DISP_LIST result replaces it.
			searchResultView.setText(Loc_NotFound + Loc_FoundFooter);
			fileNames = new String[2];
			fileNames[0] = Location_Input_Class.LOCATION_FILE_NAME ;
			// Searches the favorites first and the cities file second. Without a favorites file, n
			// is 0 and the cities file takes slot 0. If the cities file is also missing, slot 1
			// stays null and the reader skips it.
			int n = 1;
			if (!SystemUtils.fileExists(Location_Input_Class.LOCATION_FILE_NAME))
				n = 0;
			if (SystemUtils.fileExists(WORLDFile))
				fileNames[n] = WORLDFile;  
		    readFileInThread(searchBox.getText().toString(),DISP_LIST);
    		try {
	    		InputMethodManager inputManager = (InputMethodManager)
	    		this.getSystemService(Context.INPUT_METHOD_SERVICE);
    			if (inputManager != null)
	    			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
		}

    	if( view == saveChkBox) {
    		// In search mode the name box stays visible even with saving unchecked.
    		if (saveChkBox.isChecked() || mode == MODE_SEARCH)
    			searchBox.setVisibility(View.VISIBLE);
    		else
    			searchBox.setVisibility(View.GONE);
    		trashCan.setVisibility(searchBox.getVisibility());
           	Loc_EnterAddress.setVisibility(searchBox.getVisibility());
    		SystemUtils.hideKeyboard(this);
    	}
    	
    	if( view.equals(trashCan)) {
    		searchBox.setText("");
    		SystemUtils.showKeyboard(this, searchBox);
    	}
    	
        if( view.equals(editFavorites_Btn)) {
        	Intent intent = new Intent(Intent.ACTION_VIEW);
   		     intent.setDataAndType(Uri.fromFile(new File(LOCATION_FILE_NAME)), "text/plain");
   		     try {
   		    	 startActivity(intent);
   		     } catch (Exception e) {
   		    	 e.printStackTrace();
   		     }
        }
        
        if( view.equals(manageFavorites_Btn)) {
        	removeDialog(DELETE_FAVORITES);
   		    showDialog(DELETE_FAVORITES);
        }

    	// OK Button
        if( view == okBtn) {
    		// When saving is checked, the typed name becomes the position's name and one favorites
    		// line is appended. The Locale.US format keeps the decimal point, and semicolons in
    		// the name become commas to keep four fields. For example, "Bern; CH" at 46.948,
    		// 7.4474, height 540 is saved as Bern, CH;46.9480000;7.4474000;540.
    		if (saveChkBox.isChecked()){
    			coordBuff.name = searchBox.getText().toString();
    			saveLocation(
    		    String.format(Locale.US,"%s;%.7f;%.7f;%.0f" ,	coordBuff.getName().replace(";", ","),
    						coordBuff.getLat(), coordBuff.getLon(), coordBuff.getHeight()));
    		}
	    	setResult(Activity.RESULT_OK);
	    	// Only a GPS-mode result makes the next launch start in GPS mode again.
	    	useLastPosition = (mode==MODE_GPS);
			finish();
    	}
	    
    	// Cancel-Button
        if( view == cancelBtn) {
	    	setResult(RESULT_CANCELED);
	    	finish();
       	}
	}
	
	/**
	 * Appends one line ending in CRLF to the favorites file, creating its folder and the file
	 * first if needed. The bytes use the platform's default charset.
	 */
	protected void saveLocation(String locToSave){	
		File file = new File(LOCATION_FILE_NAME);
		if (!file.exists()) {
			try {
				String aFolder = SystemUtils.stripFileDir(LOCATION_FILE_NAME);
				File folder = new File(aFolder);
				folder.mkdirs();
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileOutputStream fileOutputStream = null;
		try{
			// true - appends to the file rather than writing over the top
			fileOutputStream = new FileOutputStream(file, true);
     	} catch (Exception e) {
     		e.printStackTrace();
     		Log.d(TAG, "**** " + e.toString());
     	} finally {
    		try {
				String s = locToSave+"\r\n"; 
	    		fileOutputStream.write(s.getBytes(),0, s.getBytes().length);
	    		fileOutputStream.flush();
	    		fileOutputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
	     		Log.d(TAG, "**** " + e.toString());
	     		try { fileOutputStream.close(); } catch (Exception e1) {}
			}
    	}
  	}

	/**
	 * Reads up to three space-separated numbers as degrees, minutes and seconds after turning
	 * commas into dots. Each token that parses updates the result, so partial input gives a
	 * partial value, and a minus sign anywhere makes it negative. For example, "-46 3 23,1" gives
	 * 46 + 3/60 + 23.1/3600 = 46.0564167, negated to -46.0564167. An empty field gives 0.0.
	 */
	protected double getDegInput(TextView tv) {
    	double r = 0.0;
		String s = tv.getText().toString().replace(",",".");
		try {  // "46° 3' 23,1"
			StringTokenizer tok = new StringTokenizer(s," ");
			try {
				double deg = Double.parseDouble(tok.nextToken());
				r = deg;
				double min = Double.parseDouble(tok.nextToken());
				r = Math.abs(deg)+min/60.0;
				if (s.contains("-"))
					r *= -1;
				double sec = Double.parseDouble(tok.nextToken());
				r = Math.abs(deg)+min/60.0+sec/3600.0;
				if (s.contains("-"))
					r *= -1;
			} catch (Throwable t) {
			}
		} catch (Throwable t) {
		}
		return r;
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Only in manual mode, every edit of any watched field rebuilds coordBuff from all three
		// coordinate fields and the name box.
		if (mode == MODE_MAN) {   // Update with manual Input
			coordBuff = new GeoCoordinate(getDegInput(editLat),
					getDegInput(editLon), getDegInput(editAlt), searchBox.getText().toString());
			searchResultView.setText(makeLocString(coordBuff.getLat(), coordBuff.getLon(), coordBuff.getName()));
		}
	}

	/**
	 * Builds "name", then the latitude line, then the longitude line. Degrees are converted to
	 * radians because AstroUtils.DMSStrg takes radians. The -999.9 marker shows the
	 * current-position text without its line breaks instead.
	 */
	public String makeLocString(double lat, double lon, String name) {
		String s = "";
		if (lat > -999.9) {  // we have at least approximate coordinates
			s = name + String.format(LineOLatNL + AstroUtils.DMSStrg(Math.toRadians(lat),coord_form));
			s = s + String.format(LineOLon + AstroUtils.DMSStrg(Math.toRadians(lon),coord_form));
		} else 
			s = Loc_CurrentPos.replace("\n","");
		return s;
	}

	protected void getCurrentLocation() {
		// Uses a fresh Criteria, so the shared instance changed by the provider callbacks is not
		// affected.
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		Log.d(TAG,"getCurrentLocation " + locationManager.getBestProvider(criteria,true));
		try { 
			// Takes the last known fix from the best enabled provider. Any failure leaves the
			// field unchanged, and processLocation then runs with that value.
			location = locationManager.getLastKnownLocation(
					locationManager.getBestProvider(criteria,true));
		} catch (Exception e) {}
		processLocation(location);
	}
	
	/**
	 * Copies the fix, requests a reverse geocode at a throttled rate and fills coordBuff if it has
	 * no coordinates yet. With a null fix, the copy throws, the catch skips everything, and the
	 * display uses whatever the location field holds.
	 */
	protected void processLocation(Location loc) {
		try {
			location = new Location(loc);
			Log.d(TAG,"processLocation " + location.getProvider());
			// Counts requests, and every tenth one lengthens the interval by 5 s while it is below
			// RequestGeoCoder.GOOGLE_RATE_MILLIS. For example, the 10th request moves 10000 to
			// 15000 and the 20th moves it to 20000.
			if ((System.currentTimeMillis() - RequestGeoCoder.t0) > locationRequestRate) {
				++locationRequestCounter;
				if (locationRequestCounter % 10 == 0 && locationRequestRate < RequestGeoCoder.GOOGLE_RATE_MILLIS)
					locationRequestRate += 5000; // lengthen the interval between GeoCoder requests
				resultIsGeoCoded = false;
				new RequestGeoCoder(this, location.getLatitude(), location.getLongitude(), locDisplayHandler);
			}
			// A fix becomes the chosen position only while coordBuff has no coordinates, and then
			// without a name.
			if (coordBuff.getLat() == -999.9) {
				coordBuff = new GeoCoordinate(location);
				coordBuff.name = "";
				coordBuff.countryName = "";
			}
		} catch (RuntimeException re) {
		}
		showCurrentLocation();
   	}

	/**
	 * Shows the fix with its source (GPS or network), the accuracy formatted into the Accuracy
	 * text and, once geocoded, the place name in parentheses.
	 */
	protected void showCurrentLocation() {  // location is updated in processLocation()
		if (location != null) {
			lastPositionView.setText(makeLocString(location.getLatitude(),location.getLongitude(), 
					((location.getProvider().equals("gps")? Loc_actual_GPS: Loc_actual_NET) + 
							String.format(AstroUtils.locale, Accuracy, location.getAccuracy()))) 
							+ "\n");
			if (locName != "")
				lastPositionView.append("\t\t(" + locName + ")");
		
		} else
			lastPositionView.setText(Loc_CurrentPos);
	}

   	protected void displayLocation(String header) {
		searchResultView.setVisibility(View.VISIBLE);
		searchResultView.setText(header + makeLocString(coordBuff.getLat(), coordBuff.getLon(), 
			coordBuff.getName() + ", " + coordBuff.countryName));
		// Altitude is appended only when it is above zero, rounded to whole metres.
		if (coordBuff.getAlt() > 0)
			searchResultView.append("  " + 
					String.format(getString(R.string.alt) + " %.0f" + getString(R.string.m), coordBuff.getAlt()));
		searchResultView.setVisibility(View.VISIBLE);
		searchBox.setText(coordBuff.getName());
	}
   
	/**
	 * Parses result line index into a coordinate and, if it is complete and valid, makes it the
	 * chosen position. It returns the parsed object either way, so callers check isValid
	 * themselves.
	 */
	public GeoCoordinate getGeoLocation(int index) {
		StringTokenizer st = new StringTokenizer(searchResult.get(index), ";" );
		GeoCoordinate coordIn = new GeoCoordinate();
		coordIn.countryName = st.nextToken();
		// Favorites are recognized by the FAV prefix, or by "*" after the pick list has rewritten
		// them, and they get no country.
		boolean isFavorite = coordIn.countryName.equals(FAV_MARK) || coordIn.countryName.startsWith("*");
		if (isFavorite)
			coordIn.countryName = "";        
		if (mode == MODE_MEX)
			coordIn.countryName = "Mexico";
		if (mode == MODE_BRA)
			coordIn.countryName = "Brazil";
		coordIn.name = st.nextToken();
		// In world modes, a name such as "Springfield, IL" becomes the name "Springfield" and adds
		// ", IL" to the country.
		if (mode >= MODE_WORLD && mode <= MODE_WORLD3 && coordIn.name.contains(",")) {
			int p = coordIn.name.indexOf(",");
			coordIn.countryName += coordIn.name.substring(p);
			coordIn.name = coordIn.name.substring(0,p);
		}
		
		String value = "";
		if (st.hasMoreTokens()) 
			value = st.nextToken().trim();
		// A missing latitude or longitude field sets the error flag, so the line is not used even
		// when isValid passes.
		boolean error = value.equals("");
		coordIn.setLat(AstroUtils.firstVal(value));
		if (st.hasMoreTokens()) 
			value = st.nextToken().trim();
		else
			value = "";
		if (value.equals("")) // Longitude
			error = true;
		coordIn.setLon(AstroUtils.firstVal(value));

		if (st.hasMoreTokens()) 
			coordIn.setAlt(AstroUtils.firstVal(st.nextToken()));

		if (coordIn.isValid() && !error) {
			coordBuff = coordIn;
			displayLocation(Loc_FoundHeader);
			useLastPosition = false;
		}
		return coordIn;
	}

	protected Thread myThread;

	/**
	 * Reads a single file by first replacing the file list.
	 */
	public void readFileInThread(String fileName, String search, int returnOption) {
		fileNames = new String[1];
		fileNames[0] = fileName;
		readFileInThread(search, returnOption);
	}
	
	public void readFileInThread(String search, int returnOption) {
		// Every option except the silent download shows a progress dialog, worded as a download
		// when the first file is missing outside favorites mode.
		if (progDialog == null && returnOption != DOWNLOAD_SILENT) {  // Display Dialog
			try {
				progDialog = new ProgressDialog(this);
				if (!SystemUtils.fileExists(fileNames[0]) && mode != MODE_FAV)
					progDialog.setMessage(getString(R.string.downloadFile));
				else 
					progDialog.setMessage(getString(R.string.wait));
				progDialog.show();
			} catch (Exception e) {}
		}
		// The key and option go through static fields that the runnable reads, so a read started
		// while another runs overwrites them.
		threadSearch = search;
		threadReturnOption = returnOption;
		myThread = new Thread(myRunnable);
		myThread.start();
	}

	protected static String threadSearch;
	/**
	 * Runs off the UI thread. For each file it downloads a missing one when not in favorites mode,
	 * then reads it unless only a download was asked for. It finishes by posting either the
	 * requested option or MSG_NOTFOUND to the handler.
	 */
	final Runnable myRunnable = new Runnable() {
		public void run() {
			Message m = new Message();
			boolean result = false;
			// A fresh list is published at once, and readFile appends the matches of every file to
			// it.
			searchResult = new ArrayList<String>(); 
		    for (int i=0; i < fileNames.length; ++i)
		    if (fileNames[i] != null && fileNames[i] != "") {
				if (!SystemUtils.fileExists(fileNames[i]) && mode != MODE_FAV) { // Try Download
					if (SystemUtils.downloadFromUrl(fileURLDir + SystemUtils.stripFileName(fileNames[i]), fileNames[i])) {
						m.what = MSG_DownloadComplete;
					} else {
						m.what = MSG_DownloadError;
					}
					// A silent download reports nothing, neither success nor failure.
					if (threadReturnOption != DOWNLOAD_SILENT)
						handler.sendMessage(m); 
				}
		    	if (threadReturnOption != DOWNLOAD_ONLY && threadReturnOption != DOWNLOAD_SILENT) {
					// A new Message is taken after each send, because a Message already handed to
					// the handler must not be sent again.
					m = new Message(); 
					if (readFile(fileNames[i], threadSearch, false))
						result = true;
		    	}
			}
			if (threadReturnOption != DOWNLOAD_ONLY && threadReturnOption != DOWNLOAD_SILENT) {
				m = new Message();
				// One readable file is enough for success; the handler then checks whether any
				// lines matched.
				if (result) {
					m.what = threadReturnOption;
				}
				else
					m.what = MSG_NOTFOUND;
				handler.sendMessage(m);
			}
		}
	};
	
	/**
	 * Appends matches to the searchResult field.
	 */
	public boolean readFile(String fileName, String search, boolean resetSearchResult) {
		return readFile(fileName, search, searchResult, resetSearchResult);
	}

	// search needs at least 1 letter (FIRST LETTER OF NAME) or (FIRST TWO LETTERS(OF NAME + ";");
	public boolean readFile(String fileName, String search, List<String> searchResult, boolean resetSearchResult) {
		BufferedReader in = null;
		boolean found = false;
		Log.d(TAG,"readFile: " + fileName + "  Search: " + search);
		if (fileName != null && !fileName.equals("")) {
			try {
				if (resetSearchResult) 
					searchResult = new ArrayList<String>(); 

				in = new BufferedReader(new FileReader(fileName));

				// Primary strength ignores case and accents, so a search for "zurich" matches
				// "Zürich".
				Collator usCollator = Collator.getInstance(Locale.US);
				usCollator.setStrength(Collator.PRIMARY);

				String reader;

				while ((reader = in.readLine()) != null) {
					reader = reader.trim();
					// Favorites lines get the FAV prefix so their name is the second field, like
					// in the city files.
					if (fileName.equals(LOCATION_FILE_NAME))
						reader = FAV_MARK + ";" + reader;
					// Keeps a non-empty line if one of these holds: the search is empty; a
					// single-letter search equals the line's first character; a search containing
					// ';' (country;letter) equals the line start; or the search is a prefix of the
					// name field after the first semicolon. A single letter that fails the
					// first-character test can still match on the name.
					if (!reader.equals("")
					&& (search.length() == 0   // have singles in fav list
							|| search.length() == 1 && 
								usCollator.compare(reader.substring(0, search.length()), search) == 0
							|| search.contains(";") && 
								usCollator.compare(reader.substring(0, search.length()), search) == 0
							|| usCollator.compare(reader.substring(reader.indexOf(";")+1, Math.min(reader.length(), reader.indexOf(";") + 1 + search.length())), search) == 0)) 
							searchResult.add(reader);
				}
				// Reaching this line means the file was read to its end, even if nothing matched.
				found = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.d(TAG,"readFile: FileNotFound Exception: " + fileName);
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(TAG,"readFile: IO Exception");
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(TAG,"readFile: general Exception");
				return false;
			} finally {
				try { if (in != null) in.close(); } catch (IOException e) {}
			}
		}
		// Sorts by whole line, so the country or FAV field decides the order before the name.
		Collections.sort(searchResult);
		Log.d(TAG, "readFile, found: " + searchResult.size());
		return found;
	}
	
	/**
	 * Fetches a file in the background without a dialog and without reading it.
	 */
	protected void startDownload(String fileName) {
		Log.d(TAG,"try to download: " + fileName);
		readFileInThread(fileName, "", DOWNLOAD_SILENT);
	}
	
	/**
	 * DOWNLOAD_FILE and DELETE_FAVORITES are dialog ids, while the two MSG values are message
	 * codes posted by the reader thread.
	 */
	protected static final int DOWNLOAD_FILE = 20;
	protected static final int MSG_DownloadComplete = 5;
	protected static final int MSG_DownloadError = 6;
	protected static final int DELETE_FAVORITES = 2;
	/**
	 * Base address for downloads; the bare file name of each missing file is appended to it.
	 */
	protected static String fileURLDir = "http://www.files.example/";
	/**
	 * Static, so the layout can be swapped before the activity is created.
	 */
	protected static int contentViewID = R.layout.location_input;
	protected String fileSizeString;
	protected Location location;
	protected LocationManager locationManager;

	/**
	 * Called once per dialog id until removeDialog discards that dialog, which is why every caller
	 * removes it before showing it.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {
		case DOWNLOAD_FILE:
			builder = new AlertDialog.Builder(this);
			// Asks for confirmation with the file size. The prompt cannot be dismissed without a
			// choice. OK retries the requested mode; No puts the mode spinner back on the old
			// mode.
			builder.setMessage(String.format(getString(R.string.needsDownload), fileSizeString))
			       .setCancelable(false)
			       .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   Location_Input_Class.this.mode = requestedMode;
				        	   Location_Input_Class.this.setMode(requestedMode);
				           }
				       })
			       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   spinner1.setSelection(modeToSpinner1[oldMode] + 1); 
				        	   }
				       });
			dialog = builder.create();
			break;
		case DELETE_FAVORITES:
		       // Lists favorite names for deletion. mSelectedItems starts with every full line and
		       // holds the lines to keep: checking an entry removes it, and unchecking puts it
		       // back.
		       List<String> favList = new ArrayList<String>();
		       readFile(LOCATION_FILE_NAME, "", favList, false);
		       ArrayList<String> favs = new ArrayList<String>(); 
		       final ArrayList<String> mSelectedItems = new ArrayList<String>();
				for (int i = 0; i < favList.size(); ++i) {
					try {
						String item = favList.get(i);
						if (!item.equals("") && item.contains(";")) {
							item = item.substring(item.indexOf(";") + 1);
							item = item.substring(0, item.indexOf(";"));
							favs.add(item);
							mSelectedItems.add(favList.get(i));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			Log.d(TAG, "  favList: " + favList.size() + " favs " + favs.size());
		
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.deleteFavorites))
	       .setCancelable(true)
	       .setMultiChoiceItems(favs.toArray(new String[favs.size()]), null,
	                        new DialogInterface.OnMultiChoiceClickListener() {
	                   @Override
	                   public void onClick(DialogInterface dialog, int which,
	                           boolean isChecked) {
	                       if (isChecked) {
	                           // a checked item is marked for deletion
	                           mSelectedItems.remove(favList.get(which));
	    			  			Log.d(TAG, "delete, Sum:" + mSelectedItems.size() + ": " + which + "  " + favList.get(which));
	                       } else if (!mSelectedItems.contains(favList.get(which))) {
	                          mSelectedItems.add(favList.get(which));
	    			  			Log.d(TAG, "add, Sum:" + mSelectedItems.size() + ": " + favList.get(which));
	                       }
	                   }
	               }
	       )
	       .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       {
		  					// The file is rewritten only if something was removed, after a backup.
		  					// Each kept line loses its "FAV;" prefix before writing. For example,
		  					// five favorites with two checked write three lines and report 2
		  					// deleted.
		  					if (mSelectedItems.size() != favList.size()) {
		  						SystemUtils.bakFile(LOCATION_FILE_NAME);
    				    		// The streams are closed on a write error too.
    				    		try (FileOutputStream fOut = new FileOutputStream(new File(LOCATION_FILE_NAME));
    				    		    	OutputStreamWriter osw = new OutputStreamWriter(fOut)) {
    				    		    
    									for (int i = 0; i < mSelectedItems.size(); ++i) {
    				 			 				osw.write((mSelectedItems.get(i).substring(FAV_MARK.length() + 1)) + "\r\n");
    									}
    				    		    osw.flush();
    				    		    osw.close();
    		   			  			Toast.makeText(getApplicationContext(), (favList.size() - mSelectedItems.size()) +
    		  			  					getString(R.string.deletedFavorites), Toast.LENGTH_SHORT).show();
    				    		    // When the favorites list is on screen, setMode reloads it
    				    		    // from the new file.
    				    		    if (mode == MODE_FAV)
    				    		    	setMode(MODE_FAV);
    				    		} catch (Exception e) {
    				    			e.printStackTrace();
    				    		}
		  					}
                       }
                   }
               });
			dialog = builder.create();
			break;

		case DISP_LIST:
				// Favorites are marked by replacing their first letter with "*", so "FAV;Home;..."
				// becomes "*AV;Home;...". Since "*" sorts before letters, favorites come first,
				// and getGeoLocation still recognizes them.
				for (int i = 0; i < searchResult.size(); ++i)
					if (searchResult.get(i).startsWith(FAV_MARK))
						searchResult.set(i, "*" + searchResult.get(i).substring(1));
				Collections.sort(searchResult);
			
			builder = new AlertDialog.Builder(this);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
			       android.R.layout.simple_spinner_item);
    		for (int i = 0; i < searchResult.size(); ++i) {
    			try {
    				String item = searchResult.get(i);
    				if (!item.equals("") && item.contains(";")) {
    					// Favorites are shown as "* name", and other hits as the indented name
    					// followed by their first field.
    					boolean isFavorite = item.startsWith("*"); 
    					String country = item.substring(0, item.indexOf(";"));
    					item = item.substring(item.indexOf(";") + 1);
    					item = item.substring(0, item.indexOf(";"));
    					if (isFavorite)
    						item = "* " + item;
    					else
    						item = "   " + item + ", " + country;
    					adapter.add(item); 
    				}
    			} catch (Exception e) {
    				Log.d(TAG, "Error SearchResult: " + searchResult.get(i));
    			}
    		}

			builder.setTitle(R.string.nothingSelected) 
				   .setAdapter(adapter, new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int which) {
				   		// The tapped row's index is used directly as the index into searchResult.
				   		GeoCoordinate gc = getGeoLocation(which);
				   		Log.d(TAG, "Selected " + gc.isValid() + ":  " + gc.name);
				   		if (gc.isValid()) {
				   			coordBuff = gc;
				   			displayLocation("");
				   		}
				       }
				});
			dialog = builder.create();
			break;
		
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
    /**
     * One listener for all four spinners, which tells them apart by the parent view.
     */
    public class spinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent,
                View view, int pos, long id) {

           	// Blocked callbacks and the placeholder row are ignored, with one exception: a pending
           	// city position from a restore is applied once and then set to 0, so it is not applied
           	// again.
           	if (blockSpinnerSel || parent.getItemAtPosition(pos) == null) {
	        	if (parent.equals(spinner4) && spinMode4 > 0) {
	        		pos = spinMode4;
	        		spinMode4 = 0;
	        	} else
	            	return;
        	}
           	clearModes();

           	if (parent.equals(spinner1)) {
	        	Log.d(TAG,"spinner1 ItemSelectedListener: " + parent.getItemAtPosition(pos).toString() + 
	        			" Pos: " + pos + ",  ****");
	            // The row is shifted by one to skip the placeholder before it is mapped back to a
	            // mode.
	            setMode(spinner1Items[pos - 1]);
	        } else if (parent.equals(spinner2)) {
	        	Log.d(TAG,"spinner2 ItemSelectedListener: " + parent.getItemAtPosition(pos).toString() + 
	        			" Pos: " + pos);
	        	if (spinner2.getTag() != null) {
	        		Log.d(TAG,"  TAG:  " + spinner2.getTag());
	        	}
	        	switch (mode) {
	        	// A country choice reads every city of that country with the key "CC;".
	        	// ACTIVATE_SPINNER3 then decides whether a letter spinner is needed.
	        	case MODE_USA: 
	        		clearSpinner(spinner4);
	        		spinner4.setEnabled(false);
	        		readFileInThread(USFile, 
	        				getState(parent.getItemAtPosition(pos).toString()) + ";", 
	        				ACTIVATE_SPINNER3);
	        		break;
	        	case MODE_CAN: 
	        		clearSpinner(spinner4);
	        		spinner4.setEnabled(false);
	        		readFileInThread(CANFile, 
							getState(parent.getItemAtPosition(pos).toString()) + ";",
							ACTIVATE_SPINNER3);
	        		break;
	        	// For Mexico and Brazil, spinner2 holds letters, so the letter itself is the
	        	// search key.
	        	case MODE_MEX: 
	        		readFileInThread(MEXFile, parent.getItemAtPosition(pos).toString(), 
							DISP_SPINNER4);
	        		break;
	        	case MODE_BRA:
	        		readFileInThread(BRAFile, parent.getItemAtPosition(pos).toString(), 
						DISP_SPINNER4);
	        		break;
	        	case MODE_WORLD: 
	        	case MODE_WORLD2: 
	        	case MODE_WORLD3: 
	        		clearSpinner(spinner4);
	        		spinner4.setEnabled(false);
	        		readFileInThread(WORLDFile, 
	        				getState(parent.getItemAtPosition(pos).toString()) + ";", 
	        				ACTIVATE_SPINNER3);
	        		break;
	        	}
	        } else if (parent.equals(spinner3)) {
	        	Log.d(TAG,"spinner3 ItemSelectedListener: " + parent.getItemAtPosition(pos).toString() + 
	        			" Pos: " + pos);
	        	switch (mode) {
	        	case MODE_USA: 
	        		// A letter choice narrows the read to country;letter and fills the city
	        		// spinner directly.
	        		readFileInThread(USFile, 
							getState((String) spinner2.getSelectedItem()) + ";" + 
							 parent.getItemAtPosition(pos).toString(), DISP_SPINNER4);
	        		break;
	        	case MODE_CAN: 
		        	readFileInThread(CANFile, 
							getState((String) spinner2.getSelectedItem()) + ";" + 
							parent.getItemAtPosition(pos).toString(), DISP_SPINNER4);
	        		break;
	        	case MODE_WORLD: 
	        	case MODE_WORLD2: 
	        	case MODE_WORLD3: 
		        	readFileInThread(WORLDFile, 
							getState((String) spinner2.getSelectedItem()) + ";" + 
							parent.getItemAtPosition(pos).toString(), DISP_SPINNER4);
	        		break;
	        	}
	        } else if (parent.equals(spinner4)) {
	        	Log.d(TAG,"spinner4 ItemSelectedListener: " + parent.getItemAtPosition(pos).toString() + 
	        			" Pos: " + pos);
	        	searchResultView.setVisibility(View.VISIBLE);
	       		// The row is shifted by one for the placeholder. An invalid line keeps the
	       		// previous position, but the display is refreshed anyway.
	       		GeoCoordinate gc = getGeoLocation(pos-1);
	       		if (gc.isValid())
	       			coordBuff = gc;
	       		displayLocation("");
            } 
        }

        public void onNothingSelected(AdapterView<?> parent) {
        	Log.d(TAG,"spinnerItemSelectedListener:  Nothing selected");
        }
    }

	@Override
	public void onLocationChanged(Location location) {
   		Log.d(TAG, String.format(Locale.US, "Loc_I_C onLocationChanged: %s +%7.4f° 7.4f°", location.getProvider(), location.getLatitude(), location.getLongitude()));
   		// Each new fix goes through the same throttled path as the start-up fix.
   		processLocation(location);
	}        		

	@Override
	public void onProviderDisabled(String provider) {
   		Log.d(TAG, "Loc_I_C onProviderDisabled: " + provider);
		try {
			// When a provider goes off, the listener registers again with medium accuracy, so a
			// coarser provider can supply fixes. Failures are ignored.
			criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
			locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true),
				MIN_GPS_LOCATION_UPDATE_TIME, MIN_GPS_LOCATION_UPDATE_DISTANCE, this);
		} catch (RuntimeException e) {}
	}

	@Override
	public void onProviderEnabled(String provider) {
   		Log.d(TAG, "Loc_I_C onProviderEnabled: " + provider);
		// When a provider comes back, fine accuracy is requested again through the shared
		// criteria.
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true),
				MIN_GPS_LOCATION_UPDATE_TIME, MIN_GPS_LOCATION_UPDATE_DISTANCE, this);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Shared with onResume and the provider callbacks, which change its accuracy before each
	 * registration.
	 */
	protected Criteria criteria = new Criteria();
   	/**
   	 * Minimum time and distance between location updates, passed to every registration.
   	 */
   	protected int MIN_GPS_LOCATION_UPDATE_TIME = 10000;    //  milliseconds between updates
   	protected int MIN_GPS_LOCATION_UPDATE_DISTANCE = 50;   // meters minimum between updates

}
