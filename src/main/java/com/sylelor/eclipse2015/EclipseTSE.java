/*
 * Launch activity that sets shared EclipseService statics and its TAG, then runs the inherited
 * setup and loads two observing-tip texts, one of them formatted with a link string.
 */
package com.sylelor.eclipse2015;

import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.sylelor.easyeclipse.EasyEclipse;

import sylelor.forms.EclipseService;

public class EclipseTSE extends EasyEclipse {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These are assigned before super.onCreate, so they already hold their values while it
		// runs.
		EclipseService.eclipseNumber = 99;
		EclipseService.mainActivity = EclipseTSE.class;
		EclipseService.notificationBitmap =  BitmapFactory.decodeResource(getResources(), R.drawable.sofi2006_icon);
		TAG = "EclipseTSE";
		super.onCreate(savedInstanceState);
		obsTippsMaxEclipse = getString( R.string.obsTippsMaxEclipse );
		obsTippsWeather = String.format( getString( R.string.obsTippsWeather ), getString ( R.string.obsTippsAndersonLink ) );
	}
	
}
