/*
 * Settings activity that shows the app's settings and saves them. onCreate binds the check boxes,
 * radio buttons and sun radius field, then fills them from static fields in EclipseService and
 * EasyEclipse. onPause copies the widget states back into those static fields, posts or removes
 * the notification, and writes the same values to the SharedPreferences named
 * EclipseService.PREFS_NAME. onStart sets RESULT_OK so the caller sees an ordinary return. onClick
 * handles the volume button.
 */
package com.sylelor.easyeclipse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import sylelor.forms.EclipseService;
import sylelor.utils.AstroUtils;
import sylelor.utils.SystemUtils;

/*
 * Form for all settings of the application
 */

public class Settings extends Activity{
			
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.settings);
                
        // Initialize views
		playCountdown = (CheckBox) findViewById(R.id.playCountdown);
		play30sec = (CheckBox) findViewById(R.id.play30sec);
		play1min = (CheckBox) findViewById(R.id.play1min);
		play5min = (CheckBox) findViewById(R.id.play5min);
		showNotification = (CheckBox) findViewById(R.id.showNotification);
		metric = (CheckBox) findViewById(R.id.metric);
		dmsForm = (RadioButton) findViewById(R.id.dmsForm);
		dmmForm = (RadioButton) findViewById(R.id.dmmForm);
		dddForm = (RadioButton) findViewById(R.id.dddForm);
		sunRadius = (EditText) findViewById(R.id.sunRadius);

		sunRadius.setText(String.format("%d", EasyEclipse.sunRadius));
		
 		playCountdown.setChecked(EclipseService.playCountdown);
        play30sec.setChecked(EclipseService.play30sec);  
        play1min.setChecked(EclipseService.play1min);  
        play5min.setChecked(EclipseService.play5min);  
        showNotification.setChecked(EclipseService.showNotification);  
        metric.setChecked(EclipseService.metric);  
        // dmsMode values 0, 1 and 2 map to the dms, dmm and ddd buttons; any other value leaves
        // all three unchecked.
        dmsForm.setChecked(EasyEclipse.dmsMode == 0);  
        dmmForm.setChecked(EasyEclipse.dmsMode == 1);  
        dddForm.setChecked(EasyEclipse.dmsMode == 2);  
	}
	
	CheckBox playCountdown;
	CheckBox play30sec;
	CheckBox play1min;
	CheckBox play5min;
	CheckBox showNotification;
	CheckBox metric;
	RadioButton dmsForm;
	RadioButton dmmForm;
	RadioButton dddForm;
	EditText sunRadius;

	@Override
	protected void onStart() {
		super.onStart();
		// hide keyboard
		SystemUtils.hideKeyboard(this);
		
		/*
		 *  send back the RESULT_OK, so we know better that the user has returned with the back 
		 *  button from the settings scene
		 */
		setResult(RESULT_OK);
	}
	
    @Override	
    protected void onResume() {
    	super.onResume();
    }
    
	@Override
	protected void onPause() {

        // The checks run in order and never reset dmsMode, so with no button checked it keeps its
        // previous value.
        if (dmsForm.isChecked()) {
        	EasyEclipse.dmsMode = 0;
        }
        if (dmmForm.isChecked()) {
        	EasyEclipse.dmsMode = 1;
        }
        if (dddForm.isChecked()) {
        	EasyEclipse.dmsMode = 2;
        }
        
        EclipseService.playCountdown = playCountdown.isChecked();
        EclipseService.play30sec = play30sec.isChecked();
        EclipseService.play1min = play1min.isChecked();
        EclipseService.play5min = play5min.isChecked();
        EclipseService.metric = metric.isChecked();
        // The field is parsed through AstroUtils.getNumericInt, and parsed again at 514 for the
        // stored preference.
        EasyEclipse.sunRadius = AstroUtils.getNumericInt(sunRadius);
        
        // for notification extra rules
        if (!EclipseService.showNotification && showNotification.isChecked()){
        	// post the stored notification
        	EclipseService.showNotification = true;
        	EclipseService.postNotification();
        }
        
        EclipseService.showNotification = showNotification.isChecked();
        // Runs on every pause while the option is off, even if it was already off.
        if (!EclipseService.showNotification){
        	EclipseService.removeNotification();
        }

		// do the save
		SharedPreferences prefs = getSharedPreferences(EclipseService.PREFS_NAME, 0);
		// save settings here for restore at the next start
        SharedPreferences.Editor ed = prefs.edit();            
        // These keys hold the values restored at the next start; commit writes them before
        // super.onPause is called.
        ed.putInt("dmsMode", EasyEclipse.dmsMode);
        ed.putBoolean("playCountdown", playCountdown.isChecked());
        ed.putBoolean("play30sec", play30sec.isChecked());
        ed.putBoolean("play1min", play1min.isChecked());
        ed.putBoolean("play5min", play5min.isChecked());
        ed.putBoolean("showNotification", showNotification.isChecked());
        ed.putBoolean("metric", metric.isChecked());
        ed.putInt("sunRadius", AstroUtils.getNumericInt(sunRadius));
        ed.commit();              
    	super.onPause();
	} 
	
	public void onClick(View v) {
		switch(v.getId()){

		// Setting the music stream to its current volume changes nothing, but FLAG_SHOW_UI shows
		// the system volume panel; the countdown sound then plays so the user can judge the level.
		case R.id.Volume_Adjust:
		    AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		    mAudioManager.setStreamVolume(
		    		AudioManager.STREAM_MUSIC,
		            mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
		            AudioManager.FLAG_SHOW_UI);		
		    MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.countdown);
		    // Releasing on completion frees each click's MediaPlayer once its playback ends.
		    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		    	public void onCompletion(MediaPlayer player) { player.release(); }
		    });
		    mp.start();
			break;
		}
	}
}
