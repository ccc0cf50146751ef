/*
 * Shows a scrolling AR settings screen built in code, with no layout resource: an ecliptic toggle,
 * an averaging count and the horizontal field of view, which is either automatic or typed in.
 * onCreate copies the current values from static fields of ARActivity_Class and ARView into the
 * widgets. onPause writes the edited values back to the same statics, so other code sees the
 * changes once this screen is paused. The checkbox for the automatic angle shows or hides the row
 * for entering the angle by hand.
 */
package sylelor.forms;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import sylelor.utils.ARView;
import sylelor.utils.AstroUtils;

/**
 * Activity for user-definable AR settings.
 * 
 */
public class ARSettings extends Activity {

	public static String TAG = "ARSettings";
	
	// Language strings for the activity
	public static String shiftFactorTxt;
	/**
	 * Static labels used as they stand by onCreate; nothing in this class assigns them.
	 */
	public static String Settings_Ecliptic, Settings_ARAverage, Settings_GetViewAngle, Settings_ViewAngle, Settings_ARAvComm;
	public static String settings_name;
	
	CheckBox viewAngleChk;
	TextView viewAngleTxt; 
	EditText viewAngleEdit;

	EditText shiftFactorEdit, sum_SizeEdit;
	CheckBox eclipticChk;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // != compares object identity, so any Locale object other than the default one, even an
        // equal one, leads to the resources being updated to ARActivity_Class.locale.
        if ( ARActivity_Class.locale != Locale.getDefault() ) {
        	Configuration config = new Configuration();
        	config.locale = ARActivity_Class.locale;
        	getBaseContext().getResources().updateConfiguration( config,
        	        getBaseContext().getResources().getDisplayMetrics() );
        }

        setTitle(settings_name);
        
		// Define layout and content Views:
		LinearLayout ll1 = new LinearLayout( this );
		ll1.setOrientation( LinearLayout.VERTICAL );
		setContentView( ll1 );
		
		ScrollView sv = new ScrollView( this );
		ll1.addView( sv );
		
		LinearLayout ll = new LinearLayout( this );
		ll.setOrientation(LinearLayout.VERTICAL);
		sv.addView( ll );
		
		// Show ecliptic
		eclipticChk = new CheckBox( this );
		eclipticChk.setText( Settings_Ecliptic );
		eclipticChk.setChecked( ARActivity_Class.drawEcliptic );
		ll.addView( eclipticChk );
		addHrLine(ll);
		
	    LinearLayout ll2 = new LinearLayout( this );
	    ll2.setOrientation( LinearLayout.HORIZONTAL );
	    ll.addView( ll2 );

		TextView SUM_SIZETxt = new TextView(this);
		SUM_SIZETxt.setText(Settings_ARAverage + "  ");
		SUM_SIZETxt.setTextColor(Color.WHITE);
		SUM_SIZETxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24);
		ll2.addView( SUM_SIZETxt );
		
		sum_SizeEdit = new EditText( this );
		// Neither a sign nor a decimal point is accepted, so only non-negative whole numbers can
		// be typed; the same listener also serves viewAngleEdit.
		DigitsKeyListener MyDigitKeyListener = new DigitsKeyListener(false, false);
		sum_SizeEdit.setKeyListener( MyDigitKeyListener );
		sum_SizeEdit.setText( ""+ARActivity_Class.SUM_SIZE );
		ll2.addView( sum_SizeEdit );
		
		TextView SUM_SIZETxt2 = new TextView(this);
		SUM_SIZETxt2.setText(Settings_ARAvComm);
		ll.addView( SUM_SIZETxt2 );
		addHrLine(ll);
		
		viewAngleChk = new CheckBox( this );
		viewAngleChk.setText(Settings_GetViewAngle);
		// Below API level 8 the automatic angle is forced off and its checkbox hidden; the hidden
		// checkbox then fails the visibility test further down, so the manual row stays visible.
		if ( Build.VERSION.SDK_INT < 8 ){
			ARView.autoViewAngle = false;
			viewAngleChk.setVisibility( LinearLayout.GONE );
		}
		Log.d(TAG, "ARSettings.onCreate: Chk visibility: " + (viewAngleChk.getVisibility() == LinearLayout.VISIBLE) + ", auto: " + ARView.autoViewAngle);
		viewAngleChk.setChecked(ARView.autoViewAngle);
		ll.addView( viewAngleChk );
		
	    LinearLayout ll3 = new LinearLayout( this );
	    ll3.setOrientation( LinearLayout.HORIZONTAL );
	    ll.addView( ll3 );
	    
		viewAngleTxt = new TextView(this );
		viewAngleTxt.setText(Settings_ViewAngle);
		viewAngleTxt.setTextColor(Color.WHITE);
		viewAngleTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24);
		ll3.addView( viewAngleTxt);
		
		viewAngleEdit = new EditText( this );
		viewAngleEdit.setKeyListener( MyDigitKeyListener );
		// The cast drops the fraction, so 62.9 is shown as 62.
		viewAngleEdit.setText( "" + (int)ARView.horizontalViewAngle );
		ll3.addView( viewAngleEdit );
		Log.d(TAG, "Automatic: "+viewAngleChk.isChecked());
		
		// Same test as the click listener, plus the visibility check for devices where the
		// checkbox is hidden.
		if(viewAngleChk.isChecked() && viewAngleChk.getVisibility() == LinearLayout.VISIBLE) {
			viewAngleTxt.setVisibility(LinearLayout.GONE);
			viewAngleEdit.setVisibility(LinearLayout.GONE);
		}

		// Toggling only changes visibility; the values themselves are stored in onPause.
		viewAngleChk.setOnClickListener(new View.OnClickListener (){
			@Override
			public void onClick(View v) {
				if ( viewAngleChk.isChecked() ){
					viewAngleTxt.setVisibility(LinearLayout.GONE);
					viewAngleEdit.setVisibility(LinearLayout.GONE);
				}else{
					viewAngleTxt.setVisibility(LinearLayout.VISIBLE);
					viewAngleEdit.setVisibility(LinearLayout.VISIBLE);
				}
			}
		} );
		addHrLine(ll);
	}
	
	/** Draw a horizontal line from the left to the right border of the activity */
	protected void addHrLine(LinearLayout linLay) {
		View hrLine1 = new View( this );
		hrLine1.setBackgroundColor( Color.GRAY );
		// The width is the display width in pixels and the height is one pixel.
		hrLine1.setLayoutParams( new ViewGroup.LayoutParams( getWindowManager().getDefaultDisplay().getWidth(), 1 ) );
		linLay.addView( hrLine1 );
	}

    @Override
	protected void onPause(){
		super.onPause();
		
		// Clamped to 1..MAX_SUM_SIZE: zero or negative becomes 1, 250 becomes 200.
		int SUM_SIZE = (int)AstroUtils.getNumeric( sum_SizeEdit );
		if ( SUM_SIZE <= 0 ) SUM_SIZE = 1;
		if ( SUM_SIZE >= ARActivity_Class.MAX_SUM_SIZE ) SUM_SIZE = ARActivity_Class.MAX_SUM_SIZE;
		ARActivity_Class.SUM_SIZE = SUM_SIZE;
		
		// The typed angle is read only in manual mode; out-of-range values are reset rather than
		// clamped, so 3 becomes 10 and 200 becomes 80.
		if (viewAngleEdit != null && ! viewAngleChk.isChecked() ) {
			ARView.horizontalViewAngle = AstroUtils.getNumeric( viewAngleEdit );
			if ( ARView.horizontalViewAngle < 4.0 ) ARView.horizontalViewAngle = 10.;
			if ( ARView.horizontalViewAngle > 150.0 ) ARView.horizontalViewAngle = 80.;
		}
		// Stored on every pause; below API level 8 the hidden checkbox keeps the false value set
		// in onCreate.
		ARView.autoViewAngle = viewAngleChk.isChecked();
		ARActivity_Class.drawEcliptic = eclipticChk.isChecked();
		Log.d(TAG, String.format("ARSettings.onPause, set FoV %1.0f\u00b0, Auto: "  + ARView.autoViewAngle, ARView.horizontalViewAngle));
	}

}
