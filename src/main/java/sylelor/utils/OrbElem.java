/*
 * Holds the orbital elements of one comet or asteroid and derives the semi-major axis, orbital
 * period and perihelion time from them. It also formats the elements as labelled text, saves and
 * restores them in Android SharedPreferences, and downloads and searches a comet element text
 * file. In the usual flow, readCometDat copies the remote list to cometFileName. parseCometDat
 * then scans that file for a name, and parseCometLine fills the fields, storing angles in radians
 * and computing perihelionTime. addToPreferences and readFromSettings persist one object under
 * keys built by settingName. The static label strings are shared by every instance, and setNames
 * replaces them before toString uses them.
 */
package sylelor.utils;

import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

public class OrbElem {

	/**
	 * Key prefix combined with a slot number by settingName, so each stored object gets its own
	 * key namespace.
	 */
	public static final String SETTING_PREFIX = "Elem";

	/**
	 * Source of the comet list; readCometDat copies it to cometFileName, which parseCometDat later
	 * reads line by line.
	 */
	public static String cometURL = "http://www.minorplanetcenter.org/iau/Ephemerides/Comets/Soft02Cmt.txt";
	public static String cometFileName = SystemUtils.SYLELOR_SD_SPACE + "comets.dat";

	/**
	 * Display labels used by toString; setNames overwrites them by index in the declaration order
	 * below, from 0 for cometName to 19 for kilometerName.
	 */
	public static String cometName = "Comet";
	public static String asteroidName = "Asteroid";
	public static String epochOfOsculationName = "Epoch";
	public static String equinoxOfElementsName = "Equinox";
	public static String perihelionTimeName = "Perihelion pass";
	public static String perihelionDistanceName = "Perihelion dist";
	public static String semimajorAxisName = "Semimajor Axis";
	public static String eccentricityName = "Eccentricity";
	public static String meanAnomalyName = "Mean Anomaly";
	public static String argumentOfPerihelionName = "Argument Perih.";
	public static String longitudeOfAscendingNodeName = "Lon. Asc. Node";
	public static String inclinationName = "Inclination";
	public static String orbitalPeriodName = "Orbital Period";
	public static String absMagName = "Absolute Magn.";
	public static String dMagName = "dMag Parameter";
	public static String diameterName = "Diameter";
	public static String AUName = "AU";
	public static String yearsName = "years";
	public static String magName = "mag";
	public static String kilometerName = "km";

	public boolean isComet;
	/**
	 * Zero means no number; toString only prints the "(n)" part when this is non-zero.
	 */
	public long asteroidNumber;
	public String name;

	/**
	 * Epoch, perihelion time and equinox hold Julian dates; the angle fields hold radians once
	 * parseCometLine or toRadians has set them.
	 */
	public double epochOfOsculation;
	public double perihelionTime; // Time of perihelion pass
	public double equinoxOfElements;
	public double perihelionDistance;
	public double meanAnomaly;
	public double argumentOfPerihelion;
	public double longitudeOfAscendingNode;
	public double inclination;
	public double eccentricity;
	public double absMag;
	public double dMag;
	public double diameter;

	/**
	 * Leaves every element at zero, so calcPerihelionJD would return the zero epoch until the
	 * fields are filled.
	 */
	public OrbElem(final boolean istComet) {
		asteroidNumber = 0;
		name = "";
		isComet = istComet;
		epochOfOsculation = 0.;
		perihelionTime = 0;
		equinoxOfElements = 0.;
		perihelionDistance = 0.;
		meanAnomaly = 0.;
		argumentOfPerihelion = 0.;
		longitudeOfAscendingNode = 0.;
		inclination = 0.;
		eccentricity = 0.;
		absMag = 0.;
		dMag = 0.;
		diameter = 0;
	}

	/**
	 * Angles are stored exactly as passed. perihelionTime is computed last, from the mean anomaly,
	 * eccentricity and perihelion distance as given, so a later toRadians call does not update it.
	 */
	public OrbElem(final long asteroidNumber, final String name, final boolean isComet,
			final double epochOfOsculation, final double equinoxOfElements,
			final double perihelionDistance, final double meanAnomaly,
			final double argumentOfPerihelion, final double longitudeOfAscendingNode,
			final double inclination, final double eccentricity, final double absMag,
			final double dMag, final double diameter) {
		this.asteroidNumber = asteroidNumber;
		this.name = name;
		this.isComet = isComet;
		this.epochOfOsculation = epochOfOsculation;
		this.equinoxOfElements = equinoxOfElements;
		this.perihelionDistance = perihelionDistance;
		this.meanAnomaly = meanAnomaly;
		this.argumentOfPerihelion = argumentOfPerihelion;
		this.longitudeOfAscendingNode = longitudeOfAscendingNode;
		this.inclination = inclination;
		this.eccentricity = eccentricity;
		this.absMag = absMag;
		this.dMag = dMag;
		this.diameter = diameter;
		perihelionTime = calcPerihelionJD();
	}

	public void toRadians() {
		// Degrees to radians. Calling this twice scales the angles twice.
		meanAnomaly *= AstroUtils.RADFAKT;
		argumentOfPerihelion *= AstroUtils.RADFAKT;
		longitudeOfAscendingNode *= AstroUtils.RADFAKT;
		inclination *= AstroUtils.RADFAKT;
	}
	// (* q2a: calculates semi-major axis from perihelion and eccentricity *)

	public static double q2a(final double q, final double e) {
		// Equals q / (1 - e). For example, q = 1 and e = 0.5 give 1.5 / 0.75 = 2; for e = 1 the
		// denominator is zero and the result is infinite.
		return ((1.0 + e) * q) / (1.0 - e * e);
	}

	// (* a2q: calculates perihelion from semi-major axis and eccentricity *)
	public static double a2q(final double a, final double e) {
		// Inverse of q2a: a = 2 and e = 0.5 give (0.75 * 2) / 1.5 = 1.
		return ((1.0 - e * e) * a) / (1.0 + e);
	}

	public double getSemimajorAxis() {
		return q2a(perihelionDistance, eccentricity);
	}

	/**
	 * Uses Kepler's third law, P = a^1.5, so a = 4 gives 8. Parabolic and hyperbolic orbits (e >=
	 * 1) return positive infinity.
	 */
	public double getOrbitalPeriod() {
		if (eccentricity >= 1.0)
			return 1 / 0.;
		else {
			double a = q2a(perihelionDistance, eccentricity);
			return Math.sqrt(a * a * a);
		}
	}

	/**
	 * Subtracts the time since perihelion, M * a^1.5 / KGAUSS, from the epoch. If e >= 1 there is
	 * no periodic mean anomaly, and if M is 0 the body is at perihelion at the epoch; in both
	 * cases the epoch itself is returned.
	 */
	public double calcPerihelionJD() {
		if ((Math.abs(eccentricity) >= 1.) || (meanAnomaly == 0.))
			return epochOfOsculation;
		double a = getSemimajorAxis();
		return (epochOfOsculation - ((meanAnomaly * Math.sqrt(a * a * a)) / AstroUtils.KGAUSS));
	}

	public double getEccentricity() {
		return eccentricity;
	}

	public double getPerihelionDistance() {
		return perihelionDistance;
	}

	public double getMeanAnomaly() {
		return meanAnomaly;
	}

	public double getArgumentOfPerihelion() {
		return argumentOfPerihelion;
	}

	public double getInclination() {
		return inclination;
	}

	public double getLongitudeOfAscendingNode() {
		return longitudeOfAscendingNode;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return toString("\n");
	}

	/**
	 * Extra entries beyond index 19 are ignored, and a shorter array leaves the remaining labels
	 * unchanged. A null entry casts fine and sets that label to null.
	 */
	public static void setNames(final CharSequence[] namesList) {
	    for (int i=0; i<namesList.length;i++) {
	      try {
	        switch (i) {
	          case 0: cometName = (String) namesList[i]; break;
	          case 1: asteroidName = (String) namesList[i]; break;
	          case 2: epochOfOsculationName = (String) namesList[i]; break;
	          case 3: equinoxOfElementsName = (String)namesList[i]; break;
	          case 4: perihelionTimeName = (String) namesList[i]; break;
	          case 5: perihelionDistanceName = (String)namesList[i]; break;
	          case 6: semimajorAxisName = (String)namesList[i]; break;
	          case 7: eccentricityName = (String) namesList[i]; break;
	          case 8: meanAnomalyName = (String) namesList[i]; break;
	          case 9: argumentOfPerihelionName = (String) namesList[i]; break;
	          case 10: longitudeOfAscendingNodeName = (String) namesList[i]; break;
	          case 11: inclinationName = (String) namesList[i]; break;
	          case 12: orbitalPeriodName = (String) namesList[i]; break;
	          case 13: absMagName = (String) namesList[i]; break;
	          case 14: dMagName = (String) namesList[i]; break;
	          case 15: diameterName = (String) namesList[i]; break;
	          case 16: AUName = (String) namesList[i]; break;
	          case 17: yearsName = (String) namesList[i]; break;
	          case 18: magName = (String) namesList[i]; break;
	          case 19: kilometerName = (String) namesList[i]; break;
	        }
	      } catch (Exception e) {
	        e.printStackTrace();
	      }
	    }
	  }

	/**
	 * Builds one labelled line per element, padding each label to 17 characters. No separator
	 * follows the last line. If formatting throws, the text built so far is returned.
	 */
	public String toString(final String separator) {
		String os = asteroidName + " ";
		if (isComet)
			os = cometName + " ";
		if (asteroidNumber != 0)
			os += ("(" + asteroidNumber + ") ");
		os += name + separator;
		try {
			// epoch (Text)
			os += String.format("%-17s= %s", epochOfOsculationName, DateTimeUtils.zeitStrg(epochOfOsculation, 0)).replace(
					" - ", "-");
			os += separator;
			// equinox
			os += String.format("%-17s= %s", equinoxOfElementsName, DateTimeUtils.zeitStrg(equinoxOfElements, 0)).replace(
					" - ", "-");
			os += separator;
			// perihelion time
			os += String.format("%-17s= %s", perihelionTimeName, DateTimeUtils.zeitStrg(perihelionTime, 0)).replace(" - ",
					"-");
			os += separator;
			// q
			os += String.format("%-17s=%11.6f %s", perihelionDistanceName, perihelionDistance, AUName);
			os += separator;
			// Semi-major axis and period are only shown for closed orbits, where q2a and the
			// period are finite.
			if (eccentricity < 1) {
				os += String.format("%-17s=%11.6f %s", semimajorAxisName, getSemimajorAxis(), AUName);
				os += separator;
				String decimals = "6";
				// Fewer decimals keep large periods within the %11 field: 1500 years prints with 3
				// decimals and 2,000,000 years with 0.
				if (getOrbitalPeriod() >= 1.e+3)
					decimals = "3";
				if (getOrbitalPeriod() >= 1.e+6)
					decimals = "0";
				os += String.format("%-17s=%11." + decimals + "f %s", orbitalPeriodName, getOrbitalPeriod(), yearsName);
				os += separator;
			}
			os += String.format("%-17s=%11.6f", eccentricityName, eccentricity);
			os += separator;
			os += String.format("%-17s=%11.6f\u00b0", inclinationName, Math.toDegrees(inclination));
			os += separator;
			// A zero mean anomaly is treated as absent, for example after a comet line whose epoch
			// is the perihelion date.
			if (meanAnomaly != 0) {
				os += String.format("%-17s=%11.6f\u00b0", meanAnomalyName, Math.toDegrees(meanAnomaly));
				os += separator;
			}
			os += String.format("%-17s=%11.6f\u00b0", argumentOfPerihelionName, Math.toDegrees(argumentOfPerihelion));
			os += separator;
			os += String.format("%-17s=%11.6f\u00b0", longitudeOfAscendingNodeName, Math.toDegrees(longitudeOfAscendingNode));
			os += separator;
			os += String.format("%-17s=%8.3f %s", absMagName, absMag, magName);
			os += separator;
			os += String.format("%-17s=%8.3f", dMagName, dMag);
			// Diameter is optional; parseCometLine sets it to 0, so comets never show this line.
			if (diameter > 0.0D) {
				os += separator;
				os += String.format("%-17s=%6.0f %s", diameterName, diameter, kilometerName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return os;
	}

	// Schluesselpraefix fuer settings mit Suffix z
	public static String settingName(int z) {
		// For z = 3 the result is "Elem3 ", with a trailing space, giving keys such as "Elem3
		// name".
		return SETTING_PREFIX + z + " ";
	}

	// Schreiben in settings
	public void addToEditor(SharedPreferences.Editor editor, String settingName) {
		editor.putString(settingName + "name", name);
		editor.putLong(settingName + "asteroidNumber", asteroidNumber);
		editor.putBoolean(settingName + "isComet", isComet);
		editor.putFloat(settingName + "epochOfOsculation", (float) epochOfOsculation);
		editor.putFloat(settingName + "equinoxOfElements", (float) equinoxOfElements);
		editor.putFloat(settingName + "perihelionTime", (float) perihelionTime);
		editor.putFloat(settingName + "perihelionDistance", (float) perihelionDistance);
		editor.putFloat(settingName + "meanAnomaly", (float) meanAnomaly);
		editor.putFloat(settingName + "argumentOfPerihelion", (float) argumentOfPerihelion);
		editor.putFloat(settingName + "longitudeOfAscendingNode", (float) longitudeOfAscendingNode);
		editor.putFloat(settingName + "inclination", (float) inclination);
		editor.putFloat(settingName + "eccentricity", (float) eccentricity);
		editor.putFloat(settingName + "absMag", (float) absMag);
		editor.putFloat(settingName + "dMag", (float) dMag);
		editor.putFloat(settingName + "diameter", (float) diameter);
		// Records when the elements were written; updateSaveTime refreshes only this key.
		editor.putLong(settingName + "SaveTime", System.currentTimeMillis());
	}
	
	// Schreiben in preferences mit angehaengtem Suffix z
	public void addToPreferences(SharedPreferences settings, int z) {
		// settings schreiben
		SharedPreferences.Editor editor = settings.edit();
		// commit writes synchronously and blocks until the preferences are saved.
		addToEditor(editor, z);
		editor.commit();
	}

	// Schreiben in editor mit angehaengtem Suffix z
	public void addToEditor(SharedPreferences.Editor editor, int z) {
		// settings schreiben
		addToEditor(editor, OrbElem.settingName(z));
	}

	// Update des Zeitstempels
	public static void updateSaveTime(SharedPreferences settings, int z) {
		// settings schreiben
		SharedPreferences.Editor editor = settings.edit();
		// Touches only the timestamp key and leaves the stored elements as they are.
		editor.putLong(OrbElem.settingName(z) + "SaveTime", System.currentTimeMillis());
		editor.commit();
	}

	// Einlesen aus Settings
	public void readFromSettings(SharedPreferences settings, String settingName) {
		// settings lesen
		asteroidNumber = settings.getLong(settingName + "asteroidNumber", 0L);
		name = settings.getString(settingName + "name", "");
		isComet = settings.getBoolean(settingName + "isComet", false);
		epochOfOsculation = settings.getFloat(settingName + "epochOfOsculation", 0f);
		equinoxOfElements = settings.getFloat(settingName + "equinoxOfElements", 0f);
		perihelionDistance = settings.getFloat(settingName + "perihelionDistance", 0f);
		meanAnomaly = settings.getFloat(settingName + "meanAnomaly", 0f);
		argumentOfPerihelion = settings.getFloat(settingName + "argumentOfPerihelion", 0f);
		longitudeOfAscendingNode = settings.getFloat(settingName + "longitudeOfAscendingNode", 0f);
		inclination = settings.getFloat(settingName + "inclination", 0f);
		eccentricity = settings.getFloat(settingName + "eccentricity", 0f);
		absMag = settings.getFloat(settingName + "absMag", 0f);
		dMag = settings.getFloat(settingName + "dMag", 0f);
		diameter = settings.getFloat(settingName + "diameter", 0f);
		// Must stay last, because the default is computed from the fields read above when no
		// stored perihelion time exists.
		perihelionTime = settings.getFloat(settingName + "perihelionTime", (float) calcPerihelionJD());
	}

	// Einlesen aus preferences mit angehaengtem Suffix z
	public void readFromSettings(SharedPreferences settings, int z) {
		readFromSettings(settings, OrbElem.settingName(z));
	}

	// Download comets.dat
	public static boolean readCometDat() {
		boolean success = false;
		try {
			URL location = new URL(cometURL);
			// Creates the directories for the target path before the output stream opens the file
			// in them.
			File file = new File(SystemUtils.stripFileDir(cometFileName));
			if (!file.exists())
				file.mkdirs();
			// Overwrites any previous file. A read error after this point leaves the lines written
			// so far in place; both streams are closed either way.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(location.openStream()));
					FileOutputStream fOut = new FileOutputStream(cometFileName);
					OutputStreamWriter out = new OutputStreamWriter(fOut, "UTF-8")) {
				while (true) {
					String str = in.readLine();
					if (str == null)
						break;
					out.write(str + "\n");
				}
			}
			// Reached only if the whole stream was copied; a bad URL or any I/O error returns
			// false.
			success = true;
		} catch (MalformedURLException e) {
			success = false;
		} catch (IOException e) {
			success = false;
		}
		return success;

	}

	public static String getCometNameFromLine(String line) {
		// The name occupies the first 43 columns; a shorter line throws
		// StringIndexOutOfBoundsException.
		return line.substring(0, 43).trim();
	}

	// Zeichenkette einlesen
	public static double getCometEpoch(String line) {
		// Only the token parsing is guarded: a missing or non-numeric day, month or year returns 0
		// instead of throwing.
		String s = line.substring(43);
		double comEpoch = 0;
		try {
			StringTokenizer tok = new StringTokenizer(s, " ");
			double comEpochDay = Double.parseDouble(tok.nextToken());
			int comEpochMonth = Integer.parseInt(tok.nextToken());
			int comEpochYear = Integer.parseInt(tok.nextToken());
			comEpoch = DateTimeUtils.jdCalc(comEpochYear, comEpochMonth, comEpochDay, 0);
		} catch (Throwable t) {
		}
		return comEpoch;
	}

	/**
	 * Expects these tokens after column 43: day, month, year, mean anomaly, q, e, inclination,
	 * argument of perihelion, ascending node, equinox year, H and G. Parse errors propagate as
	 * runtime exceptions and leave the fields partly overwritten.
	 */
	public boolean parseCometLine(String line) {
		// Cleared first so that isComet becomes true only when every token has parsed.
		isComet = false;
		asteroidNumber = 0;

		name = getCometNameFromLine(line);
		String s = line.substring(43);
		StringTokenizer tok = new StringTokenizer(s, " ");
		// Epoche
		double comEpochDay = Double.parseDouble(tok.nextToken());
		int comEpochMonth = Integer.parseInt(tok.nextToken());
		int comEpochYear = Integer.parseInt(tok.nextToken());
		epochOfOsculation = DateTimeUtils.jdCalc(comEpochYear, comEpochMonth, comEpochDay, 0);
		// MeanAnomaly
		meanAnomaly = Math.toRadians(Double.parseDouble(tok.nextToken()));
		perihelionDistance = Double.parseDouble(tok.nextToken());
		eccentricity = Double.parseDouble(tok.nextToken());
		inclination = Math.toRadians(Double.parseDouble(tok.nextToken()));
		argumentOfPerihelion = Math.toRadians(Double.parseDouble(tok.nextToken()));
		longitudeOfAscendingNode = Math.toRadians(Double.parseDouble(tok.nextToken()));
		equinoxOfElements = DateTimeUtils.epoch2JulDat(Double.parseDouble(tok.nextToken()));
		absMag = Double.parseDouble(tok.nextToken());
		dMag = Double.parseDouble(tok.nextToken());
		diameter = 0;
		isComet = true;
		// Must follow all the assignments above, because it reads the epoch, mean anomaly, q and
		// e.
		perihelionTime = calcPerihelionJD();
		return isComet;
	}

	/**
	 * Case-insensitive substring search with a 1-based match index; values of 0 or less mean the
	 * first match. Every earlier match is parsed too, so with foundPos = 2 the fields end up
	 * holding the second match.
	 */
	public boolean parseCometDat(String searchStrg, int foundPos) {
		String line;
		int found = 0;
		boolean success = false;
		if (foundPos <= 0)
			foundPos = 1;
		searchStrg = searchStrg.toUpperCase();
		File file = new File(cometFileName);
		BufferedReader br;

		try {
			br = new BufferedReader(new FileReader(file));
			// Stops once the requested match is reached, so later lines are not parsed.
			while (((line = br.readLine()) != null) && (found < foundPos)) {
				if (line.toUpperCase().contains(searchStrg)) {
					found++;
					success = parseCometLine(line);
				}
			}
			br.close();
		} catch (IOException e) {
			success = false;
		}
		// Fewer matches than foundPos return false, even though the fields may already hold the
		// last match found.
		return ((found >= foundPos) && success) ? true : false;
	}
}
