/*
 * Fetches the geoid height for one latitude and longitude from a remote web page on a worker
 * thread that either constructor starts, and posts it to the Handler. The page is read line by
 * line; each line holding the EGM2008 link yields a MSG_GEOIDHEIGHT message, while an I/O failure
 * or a page without such a line yields one MSG_GEOIDERROR.
 */
package sylelor.utils;

import android.location.Location;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

public class RequestGeoidEval implements Runnable {
	private double rgLat,rgLon;
	private Handler rgHandler;
	public static final int MSG_GEOIDERROR = 0;
	public static final int MSG_GEOIDHEIGHT = 1;
	/**
	 * Start time of the most recent request, shared by all instances.
	 */
	public static long lastCall = 0;
	
	public  RequestGeoidEval(Location lo, Handler h) {
		rgHandler = h;
		rgLat=lo.getLatitude();
		rgLon=lo.getLongitude();
		Thread pwsThread = new Thread(this);//do thread
		pwsThread.start();
	}

	public  RequestGeoidEval(double lat, double lon, Handler h) {
		rgHandler = h;
		rgLat = lat;
		rgLon = lon;
		Thread pwsThread = new Thread(this);//do thread
		pwsThread.start();
	}
	
	@Override
	public void run() {
		boolean requestError = true; 
		BufferedReader re = null;
		try {
			// Locale.US keeps a dot as decimal separator; e.g. 48.1 and -3.2 give
			// "48.10000+-3.20000".
			String s = "http://geographiclib.sourceforge.net/cgi-bin/GeoidEval?input="+String.format(Locale.US,"%.5f+%+.5f",rgLat,rgLon);
			URL u = new URL(""+s);
			lastCall = System.currentTimeMillis();
			re = new BufferedReader(new InputStreamReader(u.openStream()));
			while (true) {
				String inputLine = re.readLine();
				if (inputLine == null)  
        		{
					// End of page: with no height found, leave the loop so the finally block
					// reports the error; otherwise return without one.
					if(requestError)
						break;
					else
						return;
			  	}
				if(inputLine.contains(">EGM2008</a>"))
				{
					int p = inputLine.indexOf("</a>");
					double geoidheight = AstroUtils.firstVal(AstroUtils.stripHTML(inputLine.substring(p)));
					Message m=new Message();
					m.what=MSG_GEOIDHEIGHT;
					// Casts truncate toward zero: 47.5 gives arg1 47 and arg2 4750, -12.5 gives
					// -12 and -1250.
					m.arg1=(int)geoidheight;
					m.arg2=(int)(geoidheight*100);//geoidheight*100
					m.obj = geoidheight;
					rgHandler.sendMessage(m);
					requestError = false;
				}
			}
		}catch (IOException e) {
			//reported below as MSG_GEOIDERROR
		}finally {
			try { if (re != null) re.close(); } catch (IOException e) {}
			if(requestError)
			{//in case of error send MSG_GEOIDERROR
				Message m=new Message();
				m.what=MSG_GEOIDERROR;
				rgHandler.sendMessage(m);
			}
		}
	}//run
}
