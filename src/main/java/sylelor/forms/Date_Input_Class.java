package sylelor.forms;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sylelor.forms.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import sylelor.utils.AstroUtils;
import sylelor.utils.DateTimeUtils;
import sylelor.utils.FormatterUtils;

/**
 * Display a form to change a Julian Date / a calendar-date. 
 * 
 */
public class Date_Input_Class extends Activity implements TextWatcher, View.OnTouchListener 
{

	public static String TAG = "Date_Input";

	public static String dateTimePattern = "yyyy - MM - dd  HH:mm:ss";
	
	protected EditText jd_Text;

	protected static final String JD_FORMAT = "%8.6f", TZ_FORMAT = "%+02.1f";

	protected EditText etYear, etMon, etDay, etH, etMin, etSec, etTZ;
	protected TextView datumsZeile;
	
	/** The current date for start-up */
	protected static double julDat, zeitZone;
	
	/**
	 * True while code writes into the fields, so afterTextChanged ignores those writes and does
	 * not recompute in a loop.
	 */
	protected boolean notListen = true;

	
	/**
	 * Indexes 0-6 are the plus buttons and 7-13 the minus buttons, each in the order year, month,
	 * day, hour, minute, second, time zone.
	 */
	protected Button[] btnArr = new Button[14];
	
	protected String lastJDStrg;

	Timer keyTimer = null;
	
	protected static boolean timerRunning = false;
	protected static View keyView; 
	/**
	 * Runs on the UI thread. timerRunning records that auto-repeat has fired, so the release does
	 * not add one more step.
	 */
	final Runnable updateTask = new Runnable(){
		@Override
		public void run(){
			if ( keyTimer == null ) return;		// posted just before the button was released
			timerRunning = true;
			changeClick( keyView );
		}
	};

	protected int NULL_BTN4 = 0, NULL_BTN5 = 0, NULL_BTN6 = 0;
	protected int SHORT_DAYS_ID = 0;
	
	/** Initialize GUI (Graphical User Interface) elements of the activity:
	 * Buttons, text fields and their labels.
	 * Intended to be overridden by the children of this class.
	 */
	public void initViews() {
		setContentView( R.layout.date_input );
		
		jd_Text = (EditText)findViewById( R.id.JD_TEXT );

		etYear = (EditText)findViewById( R.id.input1 );
		etMon = (EditText)findViewById( R.id.input2 );
		etDay = (EditText)findViewById( R.id.input3 );

		etH = (EditText)findViewById( R.id.input4 );
		etMin = (EditText)findViewById( R.id.input5 );
		etSec = (EditText)findViewById( R.id.input6 );

		etTZ = (EditText)findViewById( R.id.input7 );
		
		datumsZeile = (TextView)findViewById( R.id.DateLine );		
		
		btnArr[0] = (Button)findViewById( R.id.plusBtn1 );
		btnArr[1] = (Button)findViewById( R.id.plusBtn2 );
		btnArr[2] = (Button)findViewById( R.id.plusBtn3 );
		btnArr[3] = (Button)findViewById( R.id.plusBtn4 );
		btnArr[4] = (Button)findViewById( R.id.plusBtn5 );
		btnArr[5] = (Button)findViewById( R.id.plusBtn6 );
		btnArr[6] = (Button)findViewById( R.id.plusBtn7 );

		btnArr[7] = (Button)findViewById( R.id.minusBtn1 );
		btnArr[8] = (Button)findViewById( R.id.minusBtn2 );
		btnArr[9] = (Button)findViewById( R.id.minusBtn3 );
		btnArr[10] = (Button)findViewById( R.id.minusBtn4 );
		btnArr[11] = (Button)findViewById( R.id.minusBtn5 );
		btnArr[12] = (Button)findViewById( R.id.minusBtn6 );
		btnArr[13] = (Button)findViewById( R.id.minusBtn7 );

		NULL_BTN4 = R.id.nullBtn4;
		NULL_BTN5 = R.id.nullBtn5;
		NULL_BTN6 = R.id.nullBtn6;

		SHORT_DAYS_ID = R.array.ShortDays;
		
	}	// end Method initViews
	

	/** Define remaining initViews:
	 * Button text etc.
	 * Intended to be overridden by the children of this class.
	 */
	public void createExtraButtons() {};
	
	/** Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		initViews();
		Log.d(TAG, "SUPER Date onCreate, Language def, " + Locale.getDefault().getLanguage() + " locale: " + AstroUtils.locale.getLanguage() );
		etTZ.setText( String.format( TZ_FORMAT, zeitZone) );
		updateAllFields( julDat, zeitZone );
		
		// Watchers are attached only after the fields are filled, so the initial values cause no
		// recalculation.
		jd_Text.addTextChangedListener( this );
		
		etYear.addTextChangedListener( this );
		etMon.addTextChangedListener( this );
		etDay.addTextChangedListener( this );
		etH.addTextChangedListener( this );
		etMin.addTextChangedListener( this );
		etSec.addTextChangedListener( this );
		etTZ.addTextChangedListener( this );
		
		setResult( Activity.RESULT_OK );
		for (int i = 0; i < 14; i++) btnArr[i].setOnTouchListener( this );
    	createExtraButtons();
		// Leaving by Back therefore reports RESULT_CANCELED; only okBtnClick, also reached through
		// nowBtnClick, sets RESULT_OK.
		setResult( Activity.RESULT_CANCELED );
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );

	}	// end Method onCreate

	
	/**
	 * Return the date, when this form was closed.
	 * @return JulDat of this date input form.
	 */
	public static double getJulDat() {
		return julDat;
	}

	/**
	 * Return the date, when this form was closed, in milliseconds since the epoch.
	 * @return Milliseconds since 1.1.1970. 0:00 UT
	 */
	public static long getMillis() {
		return DateTimeUtils.julDat2Millis( julDat );
	}
	
	public static void setJulDat(double julDat) {
		Date_Input_Class.julDat = julDat;
	}
		
	public static void setMillis( long millis ) {
		julDat = DateTimeUtils.millis2JulDat(millis);
	}
	
	public static double getTimeZone() {
		return zeitZone;
	}
	
	public static void setTimeZone(double timeZone) {
		zeitZone = timeZone;
	}
	
	protected void setDatumszeile( double julDat, double timeZoneHrs ) {
		// A nudge of about 0.9 ms keeps a time a hair below a whole second from showing one
		// second low.
		julDat += DateTimeUtils.JD_ROUND_PREVENTER;
		datumsZeile.setText( dayOfWeek( julDat, timeZoneHrs ) + ", " + FormatterUtils.zeitStrg( julDat, timeZoneHrs, dateTimePattern, AstroUtils.locale) ); 
	}
		
	/** Get the number entered in a numerical input field 
	 * @param tv The view containing the number
	 * @return The numeric value of the input string
	 */
	protected double GetNumeric ( TextView tv ) {
		double retVal;
		String helpStr = tv.getText().toString();

		// Arabic digits and a decimal comma are accepted. Empty or unparseable text gives 0.
		helpStr = FormatterUtils.replaceArabic( helpStr );
		helpStr = helpStr.replace( ",", "." );
		try { 
			retVal = Double.valueOf( helpStr );
		} catch (Throwable nfe) {
			retVal = 0.0;
		}
	
		return retVal;
	}	// end Method GetNumeric
	
	/** Set Julian Date name display when any of the input fields are changed,
	 * and take user's changes to day, month or hour into account.
	 */
	protected void setJulDat() {
		
		zeitZone = GetNumeric (etTZ);
	
		julDat = DateTimeUtils.jdCalc( 
				(int)GetNumeric (etYear), (int)GetNumeric (etMon),
				(int)GetNumeric (etDay),
				(int)GetNumeric (etH), (int)GetNumeric (etMin),
				GetNumeric (etSec), zeitZone);
	
		// The Julian Date field is written with notListen set, so the write is not taken for a
		// user edit of the JD.
		notListen = true;
		// Adds 2e-7 days (about 17 ms) before printing six decimals, a resolution of about 86 ms.
		jd_Text.setText( String.format( AstroUtils.locale, JD_FORMAT, julDat+2.e-7 ) );
		setDatumszeile( julDat, zeitZone );
		notListen = false;
		
	}	// end Method setJulDat
	
	
	protected void jdToFields() {
		julDat = GetNumeric ( jd_Text );
		zeitZone = GetNumeric (etTZ);
		updateFields( julDat, zeitZone );
	}
	
	/** set the EditText fields to a new date,
	 * including the Julian Date field
	 */
	protected void updateAllFields( double julDat, double zeitZone ) {
		updateFields( julDat, zeitZone );
		notListen = true;
		jd_Text.setText( String.format( AstroUtils.locale, JD_FORMAT, julDat + 2.e-7 ) );
		notListen = false;
	}
	
	protected void updateFields ( double julDat, double timeZone ) {
		double [] TDate = new double[6];
	
		// round to half a second
		julDat = AstroUtils.roundFloat( julDat, 5.787037037037037e-06 );
		// The parameter shadows the static field, so the rounded value is also stored as the
		// form's current date.
		Date_Input_Class.julDat = julDat;
		DateTimeUtils.jd2YMDHMS( julDat, timeZone, 0, TDate );
		notListen = true;
		String twoDigits = "%02.0f";
		// Arabic locale pads with a space instead of a leading zero.
		if ( AstroUtils.locale.getLanguage().startsWith( "ar"))
			twoDigits = "%2.0f";
		etYear.setText( String.format( AstroUtils.locale, "%.0f", TDate[0] ) );
		etMon.setText( String.format( AstroUtils.locale, twoDigits, TDate[1] ) );
		etDay.setText( String.format( AstroUtils.locale, twoDigits, TDate[2] ) );

		etH.setText( String.format( AstroUtils.locale, "%.0f", TDate[3] ) );
		etMin.setText( String.format( AstroUtils.locale, twoDigits, TDate[4] ) );
		etSec.setText( String.format( AstroUtils.locale, twoDigits, TDate[5] ) );
	
		etTZ.setText( String.format( AstroUtils.locale, TZ_FORMAT, timeZone ) );
	
		setDatumszeile( julDat, zeitZone );
		notListen = false;
	}	// end Method updateFields
	
	void modifyTV ( TextView tv, double diff, String formatStrg ) {
		double zDouble = GetNumeric ( tv );
		zDouble += diff;
	
		// The time zone wraps within -12..+12: 12.5 + 1 = 13.5 becomes -12.
		if ( tv == etTZ && tv != null) {
			if (zDouble >= 13.) zDouble = -12.;
			if (zDouble <= -13.) zDouble = 12.;
		}
		// Month overflow carries into the year: 13 becomes 1 with year + 1, and 0 becomes 12 with
		// year - 1.
		if ( tv == etMon && tv != null) {
			if (zDouble >= 13.) {
				zDouble -= 12.;
				modifyTV ( etYear, 1, "%.0f" );
			}
			if (zDouble <= 0.) {
				zDouble += 12.;
				modifyTV ( etYear, -1, "%.0f" );
			}
		}
		// notListen is left true here; changeClick resets it once the JD has been recomputed.
		notListen = true;
		tv.setText( String.format( AstroUtils.locale, formatStrg, zDouble ) );
	}	// end Method modifyTV


	/** To be called on clicking the +/- buttons.
	 * Sets the text fields and date-line to the
	 * correct values.
	 * @param view 
	 */
	public void changeClick (View view) {
		
		// Rounding to half a second keeps repeated steps from piling up fractional drift.
		julDat = AstroUtils.roundFloat( GetNumeric ( jd_Text ), 5.787037037037037e-06 );
		zeitZone = GetNumeric (etTZ);
		notListen = true;
		
		InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
		imm.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
	
		// Year, month and time zone change the fields and then recompute the JD, because their
		// length in days varies. Day, hour, minute and second add a fixed fraction of a day (1,
		// 1/24, 1/1440, 1/86400) to the JD.
		if (view == btnArr[0]) {
			modifyTV ( etYear, 1, "%.0f" );
			setJulDat();
		}
		if (view == btnArr[7]) {
			modifyTV ( etYear, -1, "%.0f" );
			setJulDat();
		}
	
		if (view == btnArr[1]) {
			modifyTV ( etMon, 1, "%02.0f" );
			setJulDat();
		}
		if (view == btnArr[8]) {
			modifyTV ( etMon, -1, "%02.0f" );
			setJulDat();
		}
	
		if (view == btnArr[2]) updateAllFields( julDat + 1., zeitZone );
		if (view == btnArr[9]) updateAllFields( julDat - 1., zeitZone );

		if (view == btnArr[3]) updateAllFields( julDat + 1./24., zeitZone );	
		if (view == btnArr[10]) updateAllFields( julDat - 1./24., zeitZone );	
		
		if (view == btnArr[4]) updateAllFields( julDat + 1./1440., zeitZone );
		if (view == btnArr[11]) updateAllFields( julDat - 1./1440., zeitZone );
	
		if (view == btnArr[5]) updateAllFields( julDat + 1./86400., zeitZone );
		if (view == btnArr[12]) updateAllFields( julDat - 1./86400., zeitZone );	
		
		if (view == btnArr[6]) {
			modifyTV ( etTZ, 1, TZ_FORMAT );
			setJulDat();
		}
		if (view == btnArr[13]) {
			modifyTV ( etTZ, -1, TZ_FORMAT );
			setJulDat();
		}
		notListen = false;
	}	// end Method changeClick

	
	/** Repeat the button action while a +/- button is held down */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		
		// Holding a button repeats its step after 1000 ms, then every 250 ms.
		if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
			keyView = view;
			Log.d(TAG, "Btn down OnClickListener, Timer running: " + timerRunning);
			keyTimer = new Timer( "keyTimer" ); 
			keyTimer.schedule(	
				new TimerTask() {
					@Override
					public void run(){
						runOnUiThread( updateTask );
					}
				}, 
				1000, 250 
			);	
			view.setPressed( true );
		}
		// A cancelled touch (e.g. taken over by a scroll view) stops the repeat like a release.
		if ( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ) {
			Log.d(TAG, "Btn up OnClickListener, Timer running: " + timerRunning);
			if ( keyTimer != null ){ 
				keyTimer.cancel();
				keyTimer.purge();
			}
			// A short press, ended before the timer fired, applies exactly one step on release.
			if (! timerRunning && event.getAction() == MotionEvent.ACTION_UP ) {
				changeClick( view );
			}
			keyTimer = null;
			timerRunning = false;
			view.setPressed( false );
		}
		return true;
	}


	@Override
	protected void onDestroy() {
		if ( keyTimer != null ) keyTimer.cancel();
		super.onDestroy();
	}

	/** To be called on pushing the "Null" buttons in Date Input
	 * Sets the smaller time fields to zero.
	 * @param view
	 */
	public void setNullClick( View view ) {
	
		notListen = true;
		// Zero is formatted in the form's locale, so its digit matches the other fields.
		String zero = String.format( AstroUtils.locale, "%1d", 0 );

		if ( view.getId() == NULL_BTN4 ) {
			etH.setText( zero );
			etMin.setText( zero+zero );
			etSec.setText( zero+zero );
		}
		if (view.getId() == NULL_BTN5) {
			etMin.setText( zero+zero );
			etSec.setText( zero+zero );
		}
		if (view.getId() == NULL_BTN6) {
			etSec.setText( zero+zero );
		}
		setJulDat();
		notListen = false;
	}

	
	/** Click of the "Now" button in Date Input */
	
	public void nowBtnClick( View view ) {
		notListen = true;
	
		julDat = DateTimeUtils.nowJulDat();
		zeitZone = GetNumeric (etTZ);
		updateAllFields( julDat, zeitZone );
		notListen = false;
	
		InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
		imm.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
		// "Now" also closes the form and reports RESULT_OK.
		okBtnClick( view );
	}

	
	/** To be called on clicking the OK button
	 * @param view
	 */
	public void okBtnClick( View view ) {
		setResult( Activity.RESULT_OK );
		finish();
		
	}	// end Method okBtnClick


	@Override
	public void afterTextChanged(Editable s) {
		if ( ! notListen ) {
			// If the JD text is unchanged since beforeTextChanged, a date field was edited, so the
			// JD is recomputed; otherwise the JD itself was edited and the fields are refilled.
			if ( lastJDStrg.equals( jd_Text.getText().toString() ) ) {
				Log.d(TAG, "Field changed, Updating JulDat");
				setJulDat();
			}
			else {
				Log.d( TAG, "JulDat changed, Updating Fields, LastJulDat: " + lastJDStrg + ", now: " + jd_Text.getText().toString() );
				jdToFields();
			}
			lastJDStrg = jd_Text.getText().toString();
		}
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		lastJDStrg = jd_Text.getText().toString();
	}


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	
	/** Convert an astronomical date Julian date into a day of the week string.
	 * Consider offset from UTC when determining day.
	 * 
	 * @param julDat Time from which we want to extract the day of the week.
	 * Astronomically: Days start at noon.
	 * @param timeZoneHrs Timezone in Hrs from UTC
	 * @return The day of the week, e.g. "Mo" for Monday
	 */
	public String dayOfWeek( double julDat, double timeZoneHrs ){
		
		Resources res = getResources();
		CharSequence[] daysArray = res.getTextArray( SHORT_DAYS_ID );
		
		// The ShortDays array must be ordered to match the indices DateTimeUtils.dayOfWeek
		// returns.
		return (String)daysArray[ DateTimeUtils.dayOfWeek(julDat, timeZoneHrs) ];
		
	}
	
}
