/*
 * Runs Android Geocoder lookups on a worker thread that each constructor starts, and reports the
 * outcome to the caller's Handler as a Message whose what is one of the MSG_ constants. The String
 * constructor selects a forward lookup (text to GeoCoordinate); the others select a reverse lookup
 * (coordinates to Address). Reverse lookups share the static requestRunning flag and start time
 * t0, so a new one is refused while another holds the flag, unless the GeoCoordinate constructor
 * finds the claim older than TIMEOUT_MILLIS. The static helpers turn a returned Address into
 * display text.
 */
package sylelor.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;
import java.util.Timer;

public class RequestGeoCoder implements Runnable {
	/**
	 * If a caller assigns this, the reverse lookup cancels, purges and clears it when it finishes.
	 */
	public Timer timer;
	/**
	 * Set only by the GeoCoordinate and String constructors; the other two start their thread
	 * through a local variable.
	 */
	public Thread gcThread;
	private Handler gcHandler;
	private Context gcContext;
	private double gcLat,gcLon;
	private String gcString;
	private int gcRequestID;
	
	/**
	 * Held from the claim in run until the reverse lookup returns or fails; volatile so a check on
	 * a caller's thread sees writes made by worker threads.
	 */
	public static volatile boolean requestRunning = false;
	/**
	 * Wall-clock milliseconds at which the current or last reverse lookup started, compared with
	 * TIMEOUT_MILLIS by the GeoCoordinate constructor.
	 */
	public static long t0 = 0;
	public static final long TIMEOUT_MILLIS = 10000;
	public static final long GOOGLE_RATE_MILLIS = 35000;
	public static final int MSG_ADDRESS   = 1;//requestgeocoder
	public static final int MSG_NO_ADDRESS= 2;//requestgeocoder
	public static final int MSG_GC_BUSY   = 3;//requestgeocoder
	public static final int MSG_NULL      = 4;//requestgeocoder
	public static final int MSG_GC_TIMEOUT= 5;//requestgeocoder
	public static final int MSG_COORDINATE = 11;//requestgeocoder
	public static final int MSG_ERROR = 12;//requestgeocoder
	
	/**
	 * Skips the busy check of the GeoCoordinate constructor, so a busy geocoder is reported by run
	 * as MSG_NO_ADDRESS instead of MSG_GC_BUSY.
	 */
	public RequestGeoCoder(Context c,Location lo, Handler h) {
		gcLat=lo.getLatitude();
		gcLon=lo.getLongitude();
		gcHandler=h;
		gcContext=c;
		// 1 equals MSG_ADDRESS, which selects the reverse lookup in run.
		gcRequestID=1;
		Thread launchThread = new Thread(this);//do thread
		launchThread.start();
	}

	public RequestGeoCoder(Context c,double la,double lo, Handler h) {
		gcLat=la;
		gcLon=lo;
		gcHandler=h;
		gcContext=c;
		gcRequestID=1;
		Thread launchThread = new Thread(this);//do thread
		launchThread.start();
	}
	
	public RequestGeoCoder(Context c,GeoCoordinate gc, Handler h) {
		gcLat=gc.getLat();
		gcLon=gc.getLon();
		gcHandler=h;
		gcContext=c;
		gcRequestID=1;
		// Example: with t0 at 1000 ms and the clock at 12000 ms, 11000 > 10000, so a still-set
		// flag is cleared and a new lookup starts.
		if(!requestRunning || (System.currentTimeMillis()-t0) > TIMEOUT_MILLIS )
		{//a running request older than TIMEOUT_MILLIS is treated as stale
			requestRunning = false;//release 
			gcThread = new Thread(this);//do thread
			gcThread.start();
		} else {
			// Sent on the caller's thread; no lookup runs for this instance.
			Message m=new Message();
			m.what=MSG_GC_BUSY;
			gcHandler.sendMessage(m);
		}
	}

	public RequestGeoCoder(Context c,String address, Handler h)
	{
		gcString=address;
		gcHandler=h;
		gcContext=c;
		// MSG_COORDINATE selects the forward lookup in run, which does not touch the
		// requestRunning flag.
		gcRequestID=MSG_COORDINATE;
		gcThread = new Thread(this);//do thread
		gcThread.start();
	}
	
	@Override
	public void run() {
		switch(gcRequestID){
			case MSG_COORDINATE:
			{//encoder
				Message m=new Message();
		        // If the lookup throws or finds nothing, this no-argument object is what the
		        // checks below inspect.
		        GeoCoordinate foundCoord = new GeoCoordinate();
		        try {
		        	Geocoder gc=new Geocoder(gcContext);
		        	// Asks for at most one match; the call blocks, so it runs on this worker
		        	// thread.
		        	List<Address> foundGeocode = gc.getFromLocationName(gcString,1);
		        	if(foundGeocode != null)
		        	{
		        		if(foundGeocode.size()>0)
		        		{
		        			foundGeocode.get(0).getLatitude();
		        			foundGeocode.get(0).getLongitude();
		        		
		        			foundCoord =  new GeoCoordinate(
		        					foundGeocode.get(0).getLatitude(),
		        					foundGeocode.get(0).getLongitude(),gcString);
		        			String cityname = foundGeocode.get(0).getLocality();//cityname
		        			if(cityname != null)
		        				if(!cityname.equals(""))
		        					foundCoord.name = cityname;
		        			String countryname = foundGeocode.get(0).getCountryName();//countryname
		        			if(countryname != null)
		        				if(!countryname.equals(""))
		        					foundCoord.countryName = countryname;
		        			Log.d("PlanetDroid","Geocoordinates: " + foundGeocode.size());
		        		}
		        	}
		        }
		        catch (Exception e) 
		        {
		        	e.printStackTrace();
		        }
		        try {
			        // A filled result passes the latitude check; otherwise the longitude of the
			        // unfilled object chooses between MSG_NO_ADDRESS and MSG_ERROR.
			        if((foundCoord != null)&&(foundCoord.getLat() > -999.0))
			        {
			        	m.what=MSG_COORDINATE;
			        	m.obj=foundCoord;
			        }
			        else if(foundCoord.getLon() == 0.0)
			        {
			        	m.what=MSG_NO_ADDRESS;
			        }
			        else
			        	m.what=MSG_ERROR;
		        }catch (Exception e) 
		        {
		        	e.printStackTrace();
		        	m.what=MSG_ERROR;
		        }
		        gcHandler.sendMessage(m);
				break;}
			case MSG_ADDRESS:	//decoder
				// Rejects while another reverse lookup runs and rejects out-of-range coordinates;
				// NaN fails too, since every comparison with NaN is false. The check and the claim
				// are one step, so two lookups started together can't both pass.
				synchronized (RequestGeoCoder.class) {
					if(requestRunning || !(Math.abs(gcLat) <= 90.0)||!(Math.abs(gcLon) <= 360.0))
					{
			        	Message m=new Message();
			        	m.what=MSG_NO_ADDRESS;
			        	gcHandler.sendMessage(m);
			        	break;
					}
		        	requestRunning = true;
				}
		        try {	
		        	t0 = System.currentTimeMillis();
			        Geocoder gc=new Geocoder(gcContext);
			        List<Address> adr = gc.getFromLocation(gcLat,gcLon,1);
			        // Released as soon as the geocoder returns, before the result is posted.
			        requestRunning = false;
			        // A null list would throw here and be reported as MSG_NULL by the catch below.
			        if(adr.size()>0)
			        {
			        	Message m=new Message();
			        	m.what=MSG_ADDRESS;
			        	m.obj=adr.get(0);
			        	gcHandler.sendMessage(m);
			        }  
			        else
			        {
			        	Message m=new Message();
			        	m.what=MSG_NO_ADDRESS;
			        	gcHandler.sendMessage(m);
			        }
		        }catch (Exception e) {
		        	requestRunning = false;
		        	Message m=new Message();
		        	m.what=MSG_NULL;
		        	gcHandler.sendMessage(m);
		        	e.printStackTrace();
		        }
		        if(timer!=null)
		        {
	        		timer.cancel();
	        		timer.purge();
	        		timer=null;
		        }
		        // Cleared again so the flag is free on every path that reached the lookup.
		        requestRunning = false;
		        break;
			default :
				break;
		}
	}
	
	
	public static String getAddress(Address adr,String datasep) {
		String a="";
		for(int i=0;i<=adr.getMaxAddressLineIndex();i++) {
			a+=adr.getAddressLine(i);
			if(i<adr.getMaxAddressLineIndex()) a+=datasep;
		}
		return a;
	}

	/**
	 * Falls back from the finest to the coarsest place name and returns an empty string when all
	 * are null.
	 */
	public static String getLocName(Address adr) {
		String loc;
		loc=adr.getSubLocality();
		if(loc==null) loc=adr.getLocality();
		if(loc==null) loc=adr.getSubAdminArea();
		if(loc==null) loc=adr.getAdminArea();
		if(loc==null) loc=adr.getCountryName();
		if(loc==null) loc="";
		return loc;
	}
}
