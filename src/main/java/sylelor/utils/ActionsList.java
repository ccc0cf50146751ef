/*
 * Builds a schedule of timed actions (sound playback, messages, launches, photos, flashes and USB
 * commands) from a semicolon-separated file. Each action time is a Julian date computed from the
 * contact times in EclipseService, from an absolute time of day, or as an offset from now.
 * readActionsFile turns lines into ActionElement entries via add() and can write a debug log
 * through logDebug. index is a cursor into list: add and sort shift it so it follows the same
 * element, and setIndexJD moves it to the first entry not earlier than a given time. Problems come
 * back in the returned report string and as toasts posted to EclipseService's handler.
 */
package sylelor.utils;

import android.os.Environment;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import sylelor.forms.EclipseService;

public class ActionsList {

    public  static boolean LogD            = false;

    public  static String  TAG                 = "ActionsList";
    public  static final int     COUNTDOWN           =  1;
    public  static final int     PLAY                = 10;
    public  static final int     SHOW                = 11;
    public  static final int     PHOTO               = 12;
    public  static final int     FLASH               = 13;
    public  static final int     LAUNCH              = 14;
    public  static final int     TAKEPIC             = 15;
    public  static final int     USBCOMM             = 16;

    public  static final int     SEC_10              =  2;
    public  static final int     SEC_20              =  3;
    public  static final int     SEC_30              =  4;
    public  static final int     SEC_60              =  5;
    public  static final int     SEC_300             =  6;

    /**
     * Default debug log location, replaced by the name given on a REM DEBUG line.
     */
    public  String         debugFileName       = Environment.getExternalStorageDirectory().getPath() + "/EclipseDroidActionsDebug.txt";
    public  boolean        debugActionTimes;
    /**
     * While false, the next logDebug overwrites the file. It becomes true after the first
     * successful write so later lines append; readActionsFile resets it so each read starts a new
     * log.
     */
    public  boolean        appendDebug;


    /**
     * Counts PHOTO, TAKEPIC and FLASH lines. When limitFreePhotos is set, the eleventh and later
     * ones become SHOW entries carrying photoLimitMsg instead of real actions.
     */
    public  int            photoCounter;
    public  static final int MAX_FREE_PHOTOS          = 10;  // If in free version
    public  static boolean limitFreePhotos          = false;  // limit photos in free version
    public  static String  photoLimitMsg            = "discarded in free version";


    public class ActionElement {
        public double julDat    = 0.0;
        public int    actionID  = 0;
        public String action    = "";
        public String parameters = "";
    }

    public  ArrayList<ActionElement> list;
    public  int index  = 0;
    public  double maxJD = 0.0;
    /**
     * An offset in days that is added to the current time for "E" rows. The debug log also shows
     * simulated times when its size exceeds 2 seconds.
     */
    public  double simulationOffset  = 0.0;

    public ActionsList(double simulationOffset) {
        this.simulationOffset = simulationOffset;
        list  = new ArrayList<ActionElement>();
        index = 0;
        photoCounter = 0;
    }
    /**
     * Adjacent-swap sort: after a swap the position steps back one, so an early entry keeps moving
     * toward the front until it is in order. Because only strictly greater times are swapped,
     * equal times keep their file order. index follows its element. For example, times [5, 3] with
     * index 0 become [3, 5] with index 1, still pointing at the 5.
     */
    public void sort() {
        if (list.size() > 1) {
            int pos = 0;
            do {
                ActionElement e1 = list.get(pos);
                ActionElement e2 = list.get(pos + 1);
                if (e1.julDat > e2.julDat) {
                    list.set(pos, e2);
                    list.set(pos + 1, e1);
                    if (pos == index)
                        index++;
                    else if (pos + 1 == index)
                        index--;
                    // At position 0 there is nothing earlier to recheck, and stepping back would
                    // go below zero.
                    if (pos >= 1)
                        pos = pos - 2;
                }
                pos++;
            } while (pos < (list.size() - 1));
        }
    }

    public void add(double julDat, int actionID) {
        // Without an explicit text, the action text becomes "Play " followed by the ID.
        add(julDat,actionID,"Play "+actionID);
    }
    public void add(double julDat, int actionID, String action ){
        ActionElement ae = new ActionElement();
        ae.julDat        = julDat;
        ae.actionID      = actionID;
        ae.action        = action;
        ae.parameters    = "";
        list.add(ae);
        // When index pointed at the last entry before this append, it moves to the new entry. For
        // example, with 3 entries and index 2, index becomes 3 after the add.
        if(index==list.size()-2)
            index++;        // Index adjustment for already set pointer
    }

    public void add(double julDat, int actionID, String action, String parameters ){
        ActionElement ae = new ActionElement();
        ae.julDat        = julDat;
        ae.actionID      = actionID;
        ae.action        = action;
        ae.parameters    = parameters ;
        list.add(ae);
        if(index==list.size()-2)
            index++;        // Index adjustment for already set pointer
    }
    /**
     * Leaves index at the first entry whose time is not before jd, or at list.size() when there is
     * none (0 for an empty list). The result only makes sense if the list is sorted. The && keeps
     * list.get from running once index passes the end.
     */
    public void setIndexJD(double jd) {
        index = -1;
        do {
            index++;
        } while(index <= (list.size() - 1)  &&  jd > list.get(index).julDat);
    };

    /**  Liest CSV File mit Actions Liste ein
     */
    public String readActionsFile(String filename) {
        // Entries are appended to any already in the list and are not sorted here. The returned
        // report is empty when no errors occurred.
        String report    = "";
        photoCounter     = 0;
        debugActionTimes = false;
        appendDebug      = false;

        try {
            Log.d(TAG, "readActionsFile, Reading CSV file:\n  " + filename);
            BufferedReader in = new BufferedReader(new FileReader(filename));
            String strReader  = "";
            while ((strReader = in.readLine()) != null) {
                // Comment lines, lines starting with "/" and lines of five or fewer non-blank
                // characters are skipped; only REM DEBUG and REM NODEBUG lines among them have any
                // effect.
                if (strReader.startsWith("/") ||
                    strReader.startsWith("#") ||
                    strReader.toUpperCase().startsWith("REM") ||
                    strReader.trim().length() <= 5) {
                    if (strReader.toUpperCase().startsWith("REM DEBUG")) {
                        // Skips the nine characters of "REM DEBUG". With no name given, the log is
                        // named after the actions file, so "/x/plan.csv" becomes
                        // "/x/plan_Debug.txt". A file name without a dot throws inside the try,
                        // and the previous name is kept.
                        String debugFN = strReader.substring(9).trim();
                        try {
                            if (debugFN.length() > 0) {
                                debugFileName = debugFN;
                            } else {
                                debugFileName = filename.substring(0, filename.lastIndexOf(".")) + "_Debug.txt";
                            }
                        } catch (Exception c) {}
                        debugActionTimes = true;
                        logDebug("EclipseDroid debug log, File: " + filename);
                        logDebug("All times UTC");
                        for (int curC = 0; curC < 5; curC++) {
                            // Writes one header line for each contact time, C0 to C4.
                            logDebug(EclipseService.tdtTimes[curC], String.format("%3s | ", "C" + curC) + String.format("%9s | %7s | ", "00:00:00", "Time") + "for information only");
                        }
                    }
                    if (strReader.toUpperCase().startsWith("REM NODEBUG")) {
                        debugActionTimes = false;
                    }
                    continue;
                }
                String contact   = "A";
                String timeTXT   = "00:00:00";
                String action    = "NO ACTION SPECIFIED!";
                String parameter = "File Error" ;  // Standardparameter - soll ja nicht passieren
                String cameraParameters = "" ;  // all possible parameters for photo (cam) commands

                // Field layout: contact; time; action; parameter; then any camera parameters.
                // Missing fields keep the defaults above, except that parameter becomes empty.
                String[] RowData = strReader.split(";");
                try {
                    contact   = RowData[0].toUpperCase();
                    // A comma used as a decimal separator becomes a dot, and plus signs are
                    // dropped so that "+0:30" parses.
                    if (RowData.length>1) timeTXT   = RowData[1].replace(",", ".");
                    timeTXT   = timeTXT.replace("+","");
                    if(RowData.length>2) action    = RowData[2].toUpperCase();
                    if (RowData.length>=4) parameter = RowData[3];
                    else                  parameter = "";
                } catch (Exception e) {
                    showToast("Actions Error: "+strReader);
                    Log.d(TAG, "Error reading actions list: " + strReader);
                }

                int    contactNo = -1;
                double julDat    = 0.0;
                // Any unrecognised contact leaves contactNo at -1, and the row is then used only
                // if the contact is "A" or "E".
                if (contact.equals("C0") || contact.equals("0") || contact.equals("MID") || contact.equals("MAX")) contactNo = 0;
                if (contact.equals("C1") || contact.equals("1")) contactNo = 1;
                if (contact.equals("C2") || contact.equals("2")) contactNo = 2;
                if (contact.equals("C3") || contact.equals("3")) contactNo = 3;
                if (contact.equals("C4") || contact.equals("4")) contactNo = 4;

                // Converts H[:M[:S]] to seconds, with the sign taken only from the first field.
                // For example, "-0:01:30" gives 0, then 0 * 60 + 1 = 1, then 1 * 60 + 30 = 90, and
                // finally -90. When parsing fails, the partial result is kept and the error is
                // reported.
                String[] timeArr   = timeTXT.split(":");
                double   result  = 0 ;
                try{
                    result = java.lang.Math.abs(Double.parseDouble(timeArr[0]));
                    if(timeArr.length >= 2) result = 60 * result  +  Double.parseDouble(timeArr[1]);
                    if(timeArr.length >= 3) result = 60 * result  +  Double.parseDouble(timeArr[2]);
                    if(timeArr[0].contains("-") )     result *=  -1;
                }
                catch(Exception e) {
                    report += "CSV Time Parse Error: "+strReader+" ";
                    Log.d(TAG,"Parse Exception "+strReader+"  result [s]: "+result);
                    showToast("Time Error actions file: \n"+strReader);
                }

                // Dividing by 86400 turns seconds into days, so +90 s adds about 0.00104 days to
                // the contact time.
                if (contactNo >= 0)  julDat = EclipseService.tdtTimes[contactNo] + result / 86400.0;                           // Time format HH:MM:SS
                if (contact.equals("A")){
                    // floor(JD + 0.5) - 0.5 gives midnight at the start of C0's day, so the time
                    // is read as a time of day on that date; EclipseService.deltaT is then added.
                    // Setting contactNo to 5 marks the row as accepted.
                    julDat = java.lang.Math.floor(EclipseService.tdtTimes[0] + 0.5) - 0.5 + result / 86400.0 + EclipseService.deltaT;   // AbsoluteTime
                    contactNo = 5;
                }
                if(contact.equals("E")){
                    // The extra second keeps a zero offset at least one second in the future.
                    julDat = DateTimeUtils.nowJulDat() + (1+result) / 86400.0 + EclipseService.deltaT + simulationOffset;              // Time from now offset, always positive  in seconds
                    contactNo = 5;
                }

                // Rejects rows that still have the initial date of 0.0, for example rows with an
                // unknown contact.
                if (contactNo >= 0 && julDat > 2000000) {
                    if (action.equals("PLAY")) {
                        if( new File(parameter).exists() )    add(julDat, PLAY,parameter );
                        else                          report += "File not found: "+parameter+" ";
                    }
                    if (action.equals("SHOW"))add(julDat, SHOW,parameter );
                    if (action.equals("LAUNCH")) add(julDat, LAUNCH, parameter);
                    if (action.equals("PHOTO"))  {
                        julDat         = julDat - 1.273148148148148e-05;         // 1.1 seconds ahead
                        photoCounter ++;
                        cameraParameters  = "";
                        // Fields from the fifth onward are rejoined, each followed by ";".
                        if (RowData.length >= 5) {
                            for(int i=4; i<RowData.length; i++) {
                                cameraParameters += RowData[i] + ";";
                            }
                        }
                        if(limitFreePhotos && photoCounter > MAX_FREE_PHOTOS) {
                            add(julDat, SHOW, String.format("PHOTO #%2d %s. %s",photoCounter, photoLimitMsg, parameter) );
                        } else {
                            add(julDat, PHOTO, parameter, cameraParameters);
                        }
                    }
                    if (action.equals("TAKEPIC"))  {
                        photoCounter ++;
                        cameraParameters  = "";
                        if (RowData.length >= 5) {
                            for(int i=4; i<RowData.length; i++) {
                                cameraParameters += RowData[i] + ";";
                            }
                        }
                        if(limitFreePhotos && photoCounter > MAX_FREE_PHOTOS) {
                            add(julDat, SHOW,String.format("TAKEPIC #%2d %s: %s",photoCounter,photoLimitMsg,parameter) );
                        } else {
                            add(julDat, TAKEPIC,parameter, cameraParameters );
                        }
                    }

                    // Any action that starts with USBCOMM matches, and these rows do not count
                    // toward the photo limit.
                    if (action.startsWith("USBCOMM"))  {
                        cameraParameters  = "";
                        if (RowData.length >= 5) {
                            for(int i=4; i<RowData.length; i++) {
                                cameraParameters += RowData[i] + ";";
                            }
                        }
                        add(julDat, USBCOMM, parameter, cameraParameters);
                    }

                    if (action.equals("FLASH"))  {
                        photoCounter ++;
                        // A FLASH row with no parameter gets "300".
                        if (parameter.equals("")) parameter = "300";
                        if(limitFreePhotos && photoCounter > MAX_FREE_PHOTOS) {
                                            add(julDat,SHOW, String.format("FLASH #%2d %s. %s",photoCounter,photoLimitMsg,parameter ));
                        } else {            add(julDat, FLASH,parameter );
                        }
                    }

                    if(debugActionTimes) {
                        String debugLine =  String.format("%3s | ",contact)
                                +String.format("%9s | %7s | ",timeTXT,action)
                                +parameter;
                        if (action.equals("PLAY") && !SystemUtils.fileExists(parameter))
                        debugLine += "  ! FILE NOT FOUND !";
                        // cameraParameters is reset for every row, so only photo and USB rows get
                        // this column, padded to 50 characters.
                        if(!cameraParameters.equals("")) {
                            while(debugLine.length()<50) debugLine += " ";
                            debugLine += " | "+cameraParameters;
                        }
                        logDebug(julDat,debugLine);
                    }
                    if(LogD)Log.d(TAG, "  CSV: "+contact+"|"+timeTXT+"|"+action+"|"+parameter+"  |=> "+ DateTimeUtils.HMSZeitStrg(julDat,0.0,1).replace(" - ","-"));
                }
                // This runs outside the acceptance check, so the time of any row, even one with an
                // unknown action, can raise maxJD.
                if (julDat > maxJD) maxJD = julDat;
            }
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            report += "CSV not found: " + filename;
            Log.d(TAG, "ReadActionsFile: FileNotFound Exception: " + filename);
        } catch (IOException e) {
            e.printStackTrace();
            report += "CSV IO Exception: " + filename;
            Log.d(TAG, "ReadActionsFile: IO Exception");
        }
        return report;
    }
    /**
     * Prefixes each debug line with its time. When simulationOffset exceeds 2 seconds, the shifted
     * simulated time is added as well.
     */
    public void logDebug(double jdTime, String debugInfo) {
        String simT = DateTimeUtils.HMSZeitStrg(jdTime,0.0,1).replace(" - ","-");
        if(Math.abs(simulationOffset)> 2.0 / 86400)
            simT += " (Sim: " + DateTimeUtils.HMSZeitStrg(jdTime + simulationOffset, 0.0).replace(" - ", "-")+")";
        logDebug(simT +" | "+debugInfo) ;
    }
    /**
     * Opens and closes the file on every call. Write failures are only printed, and appendDebug
     * then stays unchanged.
     */
    public void logDebug(String infoLine) {
        try {
            FileWriter fw = new FileWriter(new File(debugFileName), appendDebug);
            fw.write(infoLine + "\n");
            fw.close();
            appendDebug = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the text as a MSG_TOAST message to EclipseService.mHandler, which must already exist.
     */
    public static void showToast(String txt){
        Message msg  = new Message();
        msg.what     = EclipseService.MSG_TOAST;
        msg.obj      = txt;
        EclipseService.mHandler.sendMessage(msg);
    }
}
