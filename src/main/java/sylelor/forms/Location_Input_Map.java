/*
 * Location input screen that adds a map mode. On create it can replace the first spinner's items
 * before the base setup runs. In map mode it hides the other spinners, stores the follow-GPS
 * choice, passes coordBuff to EclipseMap through its static fields and starts the map for a
 * result. On RESULT_OK it rebuilds coordBuff from either the device position or the placed marker,
 * then refreshes the display and the search box.
 */
package sylelor.forms;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.sylelor.forms.R;

import sylelor.utils.GeoCoordinate;

public class Location_Input_Map extends Location_Input_Class {
	public static int[] spinner1ItemsMap = {0, 1, 7, 9, 10, 11, 6, 8};
	
		public static boolean useDefaultMapSpinner1 = true;
	
		
	public void onCreate(Bundle savedInstanceState) {
		// The replacement list is assigned before super.onCreate runs.
		if (useDefaultMapSpinner1){
			spinner1Items = spinner1ItemsMap;
		}
		
		super.onCreate(savedInstanceState);
	} 

	public void setMode(int mode){
		Log.d(TAG, "Location_Input_Map.setMode: " + mode);
		super.setMode(mode);	
		switch(mode){								      			
		case MODE_MAP:
			spinner2.setVisibility(View.GONE);
			spinner3.setVisibility(View.GONE);
			spinner4.setVisibility(View.GONE);				
			hideSearchBtns();
			// While blockSpinnerSel is set, map mode only adjusts the views and does not start the
			// map.
			if (!blockSpinnerSel){
				getSharedPreferences(EclipseMap.PREFS_NAME, 0).edit().putBoolean("followGPS", useLastPosition).commit();
				EclipseMap.selLocation = new LatLng(coordBuff.getLat(),coordBuff.getLon());
				EclipseMap.locName = coordBuff.getNameAndCountry();
				Intent MapIntent = new Intent(this, EclipseMap.class);
				// The request code is the map mode, as in onActivityResult.
				startActivityForResult(MapIntent,MODE_MAP);
			}
			break;
		
		default:                    
			break;
		}   
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult, requestCode = " + requestCode + ",  resultCode = " + resultCode);
		switch(requestCode) {      	
		case MODE_MAP:
			Log.d(TAG, "on ActivityResult, ok: " + (resultCode == RESULT_OK));
			
			// Any other result leaves coordBuff and useLastPosition unchanged.
			if (resultCode == RESULT_OK){
				useLastPosition = EclipseMap.followGPS;
				if (useLastPosition){
					// Following GPS takes the device location; otherwise the marker position is
					// used, with the name and country taken from the map's selection.
					coordBuff = new GeoCoordinate(EclipseMap.deviceLocation);
				}else{
					
					coordBuff = new GeoCoordinate(EclipseMap.newPosMarker.getPosition().latitude, 
							EclipseMap.newPosMarker.getPosition().longitude,
							getString(R.string.tipMarker));
					coordBuff.name = EclipseMap.selectionName;
					coordBuff.countryName = EclipseMap.geocodeCountry;
				}
				displayLocation("");		
				searchBox.setText(coordBuff.getName());
				
			}      	
			break;
		
		}   
		
	}

}
