/*
 * Records a GPS track as tab-separated lines in temporary files in an "inventory" folder on
 * external storage, and writes every line both to a .txt file and to a .bak copy. A
 * LocationListener updates the latitude and longitude fields, and while recording it appends a
 * point through saveRecord each time the fix has moved more than MIN_DISTANCE from the last
 * recorded point. The Start, Pause, Resume, Finish and Exit buttons drive a small state machine;
 * setButtons decides which buttons are enabled, and the `running` flag gates every track write.
 * Road id, state, file names and last location go to activity preferences in onPause and are read
 * back in onCreate and onStart. An inventory dialog appends free-text notes to a parallel file,
 * and Finish renames both temporary file pairs after the road id.
 */
package com.elnevio.tracking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends Activity {
    /**
     * Road id last taken from the field or from preferences, and the source of the file names that
     * saveData renames to.
     */
    String strRoadId = "";
    String strLat = "";
    String strLon = "";
    String strRemark = "";
	/**
	 * Base name of the track files, without extension (for example "track002"); ".txt" and ".bak"
	 * are appended when writing.
	 */
	String tmpName = "";
	/**
	 * Base name of the inventory files, made from tmpName by replacing "track" with "inventory".
	 */
	String tmpInvName = "";
	
	/**
	 * Set by the four-argument appendRecord after each write, so that saveRecord can report which
	 * of the two files failed.
	 */
	boolean dataSaved   = false;
	boolean bkupSaved   = false;
	/**
	 * While false, saveRecord returns without writing and the location listener records nothing.
	 */
	boolean running     = false;
	/**
	 * Keys for preferences and for the instance-state Bundle.
	 */
	public static final String TMPFILE    = "TMPFILE";
	public static final String DATASAVE   = "DATASAVE";
	public static final String BACKUPSAVE = "BACKUPSAVE";
	public static final String RUNNING    = "RUNNING";
	
	public static final String TMPINVFILE = "TMPINVFILE";
	
	/**
	 * Used only as a prefix: setLocationValue stores "LOCATION_LAT" and "LOCATION_LON".
	 */
	public static final String LOCATION   = "LOCATION";
	public static final String RECNO      = "REC_NO";
	public static final String ROADID     = "ROAD_ID";
	public static final String STATE	   = "STATE";
	public static final String LAT        = "LAT";
	public static final String LON        = "LONG";
	public static final String REMARK     = "REMARK";
	
	EditText edtRoadId ;
	EditText edtLat;
	EditText edtLong;
	Button btnStart     ;
	Button btnFinish    ;
	Button btnPause     ;
	Button btnResume    ;
	Button btnExit      ;  
	Button btnAddInventory;
	TextView tvStatus   ;
	String strRunning   ;
	String strPause     ;
	
	/**
	 * Stored under STATE, so the buttons come back in the same state after the activity is
	 * recreated.
	 */
	public static final int STATE_INIT   = 0;
	public static final int STATE_START  = 1;
	public static final int STATE_PAUSE  = 2;
	public static final int STATE_FINISH = 3;
	
	int runState = STATE_INIT;
	
	/**
	 * Reset to 0 by Start and incremented by saveRecord each time it gets past its early returns,
	 * whether or not the write succeeded.
	 */
	int     recno       = 0;
	/**
	 * In metres, as returned by Location.distanceTo; it is also passed as the minimum distance to
	 * requestLocationUpdates.
	 */
	public static final float MIN_DISTANCE = 1.0f;
	
	SharedPreferences preferences = null; 
	
	/**
	 * Last recorded point; distances are measured from here, and it only moves forward when a
	 * point is recorded or on pause.
	 */
	Location oldLocation = null;
	/**
	 * Latest fix; the listener replaces the reference itself, so oldLocation copies values with
	 * set() instead of sharing the object.
	 */
	Location curLocation = null;
	LocationManager locMngr;
	LocationListener locLsnr;

	
	//for adding inventory
	public double inventoryLat;
	public double inventoryLon;

	
    /**
     * Inside anonymous listeners, `this` is the listener, so the dialog code uses this field to
     * reach the activity.
     */
    final Context context = this;
	
	/**
	 * Order matters here: the fields must be bound before setButtons and fillLatLong touch them,
	 * and preferences must be loaded before any getter is called.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		if(preferences==null) {
			preferences = getPreferences(Context.MODE_PRIVATE);
		}
		 
		// On a first run the defaults apply: empty strings, false, and 0, which is STATE_INIT.
		strRoadId = getStringValue(ROADID);	
        running   = getBooleanValue (RUNNING);	
        dataSaved   = getBooleanValue(DATASAVE);	
        bkupSaved   = getBooleanValue(BACKUPSAVE);	
		 tmpName = getStringValue(TMPFILE);	 
		 tmpInvName = getStringValue(TMPINVFILE);	 
        runState = getIntValue(STATE);
        
		// initliase textview fields
		edtRoadId = findViewById(R.id.edtRoadId);
		tvStatus = findViewById(R.id.status);
		edtLat = findViewById(R.id.edtLat);
		edtLong = findViewById(R.id.edtLong);
		
		// initialise button controls
		btnStart = findViewById(R.id.btnStart);
		btnFinish = findViewById(R.id.btnFinish);
		btnPause = findViewById(R.id.btnPause);
		btnResume = findViewById(R.id.btnResume);
		btnAddInventory = findViewById(R.id.btnAddInventory);
		btnExit = findViewById(R.id.btnExit);
		
		strPause   = getString(R.string.not_recording); 
		strRunning = getString(R.string.recording); 
		
		setButtons(runState);
		tvStatus.setText(running ? strRunning : strPause);
		
		// Both locations start at 0,0 and are written to preferences before being read back
		// below, so whatever was stored under LOCATION is replaced here.
		oldLocation = new Location("OldLocation");
		curLocation = new Location("CurLocation");
        
        oldLocation.setLatitude(0);
        oldLocation.setLongitude(0);

        curLocation.set(oldLocation);
        setLocationValue(LOCATION,oldLocation);
        // recno is still 0 from its initialiser here, so the stored record count is reset whenever
        // the activity is created.
        setIntValue(RECNO, recno);
        setStringValue(ROADID,strRoadId);
		edtRoadId.setText(getStringValue(ROADID));
		
	    // A temp name is made only when none is stored; onPause stores it under TMPFILE.
	    if(tmpName.equals("")) {
	    	tmpName = getTempFileName("track");
	    	// getTempFileName returns "" when storage is not mounted or the folder cannot be
	    	// created.
	    	if(tmpName.equals("")) {  // unable to create file
	    		showAlert("Can not create Files on SD Card...");
	    		finish();
	    	} else {
	    		showAlert("Writing Data to Temp File: " + tmpName);
	    		// For example, "track002" becomes "inventory002", so the two file sets stay paired
	    		// by number.
	    		tmpInvName = tmpName.replace("track", "inventory");
	    	}
	    }
	    

        oldLocation.set(getLocationValue(LOCATION));
		edtLat.setText(""+ oldLocation.getLatitude());
		edtLong.setText(""+ oldLocation.getLongitude());
		
		btnStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The road id comes from the field if it is non-empty, otherwise the previous
				// value is kept, and "000" is used when both are empty. tmpName is not changed, so
				// after a Finish has renamed the files, the next append creates fresh files with a
				// header.
				runState = STATE_START;
				setButtons(runState);
				String tmps = edtRoadId.getText().toString();
				if(!tmps.equals("")) {
					if(!strRoadId.equals(tmps)){
					   strRoadId = tmps;
					}
				} else {
					if(strRoadId.equals("")) 
						strRoadId = "000";
				}
				edtRoadId.setText(strRoadId);
				setStringValue(ROADID, strRoadId);
				
				
				running = true;
				tvStatus.setText(strRunning);
 		  	    recno = 0;
			}
		});
		
		
		btnFinish.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				runState = STATE_FINISH;
				setButtons(runState);
				// saveRecord must run while running is still true, because it returns early
				// otherwise; this stores the final point before stopping.
				saveRecord();
				// saveData builds the new names from the road id field, so it has to run before
				// the field is cleared below.
				saveData();
				running  = false;
				tvStatus.setText(strPause);
				strRoadId = "";
				edtRoadId.setText(strRoadId);
				showToast("Tracking Finished...");
			}
		});
		
		btnExit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				running  = false;
				// Finishing the activity leads to onDestroy, which unregisters the location
				// listener.
				finish();
			}
		});
		
		
		btnPause.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				runState= STATE_PAUSE;
				setButtons(runState);
				// As with Finish, the point is saved before running is cleared; the paused
				// position is then stored so it survives a restart.
				saveRecord();
				running  = false;
				tvStatus.setText(strPause);
				oldLocation.set(curLocation);
				setLocationValue(LOCATION,oldLocation);
				
			}
		});
		
		btnResume.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				runState = STATE_START;
				setButtons(runState);
				// running is set first so that the saveRecord below is allowed to write when the
				// fix has drifted more than MIN_DISTANCE during the pause.
				running  = true;
				tvStatus.setText(strRunning);
				if(oldLocation.distanceTo(curLocation)> MIN_DISTANCE) {
					saveRecord();
 		  	        oldLocation.set(curLocation);
				}
			}
		});

		//add button listener for adding inventory
		btnAddInventory.setOnClickListener(mAddInventoryClickListener);
		
        locMngr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locLsnr = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				 curLocation = location;
				 // The fields are filled first because saveRecord reads latitude and longitude
				 // from their text, not from the Location.
				 fillLatLong(location);
				 if(running) {
	 		        if(oldLocation.distanceTo(curLocation)> MIN_DISTANCE) {
	 		        	if(running) {
	 		        		saveRecord();
	 		        	}
	 		        	// oldLocation only advances when a point is recorded, so small moves add
	 		        	// up until together they exceed MIN_DISTANCE.
	 		        	oldLocation.set(curLocation);
	 		        }
				 }
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				
			}

			@Override
			public void onProviderEnabled(String provider) {
				
			}

			@Override
			public void onProviderDisabled(String provider) {
				showToast("GPS Disable");
			}
		};
		
        // Register the listener with the Location Manager to receive location updates
		locMngr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, MIN_DISTANCE, locLsnr);
		
	}
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
  	  
  	  // The road id is taken from the field, which may differ from strRoadId if the user edited it
  	  // without pressing Start.
  	  savedInstanceState.putInt(RECNO, recno);
  	  savedInstanceState.putString(ROADID, edtRoadId.getText().toString().trim());
  	  savedInstanceState.putDouble(LAT,curLocation.getLatitude());
  	  savedInstanceState.putDouble(LON,curLocation.getLongitude());
  	  savedInstanceState.putBoolean(RUNNING,running);
  	  
  	  strRoadId = edtRoadId.getText().toString().trim();
  	  strLat = ""+ curLocation.getLatitude();
  	  strLon = "" + curLocation.getLongitude();
  
  	  // Always call the superclass so it can save the view hierarchy state
  	  super.onSaveInstanceState(savedInstanceState);
  	}	
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

  	    double lat = savedInstanceState.getDouble(LAT);
  	    double lon = savedInstanceState.getDouble(LON);
  	    strRoadId = savedInstanceState.getString(ROADID);
  	    strLat = ""+lat;
  	    strLon = "" + lon;
  	    strRemark=savedInstanceState.getString(REMARK);
  	    recno =savedInstanceState.getInt(RECNO);
  	    running = savedInstanceState.getBoolean(RUNNING);
  	    
  	    Location tmploc = new Location("");
  	    tmploc.setLatitude(lat);
  	    tmploc.setLongitude(lon);
  	    fillLatLong(tmploc);
  	    // Both locations are set to the same point, so their distance is 0 and the next saveRecord
  	    // before a new fix returns without writing.
  	    curLocation.set(tmploc);
  	    oldLocation.set(tmploc);
  	    edtRoadId.setText(strRoadId);
  	    
  	  
    }
    
    public void fillLatLong(Location loc) {
 	    // These texts become the latitude and longitude columns of track records; "%9.6f" keeps
 	    // six decimals, so 12.3456789 is shown as "12.345679".
 	    edtLat.setText(String.format("%9.6f", loc.getLatitude()));
	    edtLong.setText(String.format("%9.6f", loc.getLongitude()));    	
    }
    
    /**
     * True only when the distance is strictly greater than MIN_DISTANCE; exactly 1 m counts as
     * unchanged.
     */
    public boolean isLocationChanged(Location oldLoc,Location newLoc) {
    	if(oldLoc.distanceTo(newLoc) > MIN_DISTANCE ) 
    		return true;
    	else
    		return false;
    }
    
    /**
     * Every button is disabled first, so only the ones named in the matching case end up enabled,
     * and an unknown value leaves all of them disabled. Exit is enabled only in STATE_FINISH.
     */
    public void setButtons(int runningState) {
    	btnStart.setEnabled(false);
    	btnPause.setEnabled(false);
    	btnResume.setEnabled(false);
    	btnAddInventory.setEnabled(false);
    	btnFinish.setEnabled(false);
    	btnExit.setEnabled(false);
    	
    	switch(runningState) {
    	 case STATE_INIT:
    		btnStart.setEnabled(true);
    		break;

    	 case STATE_START:
    		 btnPause.setEnabled(true);
    		 btnAddInventory.setEnabled(true);
    		 btnFinish.setEnabled(true);
    		 break;
    		 
    	 case STATE_PAUSE:
    		 btnResume.setEnabled(true);
    		 break;
    		 
    	 case STATE_FINISH:
    		 btnStart.setEnabled(true);
    		 btnExit.setEnabled(true);
    		 break;
    	 
    	 default:
    		 break;
    			 
    	}
    }
    
    @Override
    public void onStart() {
          super.onStart();
          recno = getIntValue(RECNO);
          strRoadId = getStringValue(ROADID);
          // The field text, stripped of every character that is not a letter or digit, takes
          // precedence; "R-12 a" becomes "R12a". The stored value, then "000", are used only when
          // the stripped text is empty.
          strRoadId = getTrimmedString(edtRoadId.getText().toString());
          if(strRoadId.equals("")) {
              // Use Previously read value
        	  strRoadId = getStringValue(ROADID);
        	  if(strRoadId.equals(""))
        		  strRoadId = "000";
          } 
          edtRoadId.setText(strRoadId);	
        
          // Both locations are set to the last stored fix, so no point is recorded until the
          // position moves away from it.
          curLocation.set(getLocationValue(LOCATION));
          oldLocation.set(getLocationValue(LOCATION));
          
          fillLatLong(curLocation);
    }

    @Override
    public void onResume() {
          super.onResume();  // Always call the superclass method first
    }
    
    /**
     * Everything onCreate and onStart read back is written here, so the session survives the
     * process being killed while in the background.
     */
    @Override
    public void onPause() {
		  super.onPause();  // Always call the superclass method first
		  strRoadId = edtRoadId.getText().toString().trim();
		  setIntValue(RECNO, recno);
		  setStringValue(ROADID,strRoadId);
		  setStringValue(TMPFILE, tmpName);
		  setStringValue(TMPINVFILE, tmpInvName);
		  setIntValue(STATE, runState);
		  setBooleanValue(RUNNING, running);

		  if(curLocation != null) {
		      // Coordinates are stored as floats, which keep only about seven significant digits,
		      // so the restored position can differ slightly from the live fix.
		      setLocationValue(LOCATION,curLocation);
		  }
	}
	  
    @Override
    public void onRestart() {
          super.onRestart();  // Always call the superclass method first
    }
    
    @Override
    public void onStop() {
          super.onStop();  // Always call the superclass method first
    }
    
    @Override
    public void onDestroy() {
          super.onDestroy();  // Always call the superclass method first
          // Without this call the listener would keep receiving fixes after the activity is gone.
          locMngr.removeUpdates(locLsnr);
    }

    
	/**
	 * Each inventory line holds the road id, latitude, longitude, the entered text and a
	 * timestamp. If the road id field is empty it is filled from preferences, or with "000".
	 */
	private boolean saveInventory(double lat, double lon, String txt) {
		String headerString = "Road ID\tLat\tLong\tInventory\tTime Stamp";
		
        String tmp = getStringValue(ROADID);
        if (tmp.equals(""))
        	tmp = "000";	
        if (edtRoadId.getText().toString().trim().equals("")) {
        	edtRoadId.setText(tmp);
        }

        
		// The latitude and longitude are full-precision doubles, unlike track records, which take
		// the six-decimal field text. The string already ends in "\n", and appendRecord adds
		// another, so an empty line follows each inventory entry.
		String dataString = edtRoadId.getText()+ "\t"
				+ lat + "\t" + lon + "\t" + txt + "\t"
		 		 + getDateTime() 
		 		+ "\n";

		String invdataFileName = tmpInvName + ".txt";
		String invbackFileName = tmpInvName + ".bak";
		
		
		boolean res = appendRecord(invdataFileName, invbackFileName, dataString, headerString);

		if (res == false) {
		  showAlert("Error: Inventory Record Not saved: " + invdataFileName);
		}
		
		return res;
	}

    /**
     * Renames the current track and inventory files to names built from the road id. For road id
     * "A-7" the result is A7.txt, A7.bak, A7inv.txt and A7inv.bak. renameTo returns false when a
     * source file does not exist, for example when no inventory entry was made, and each failure
     * shows its own alert.
     */
    public void saveData() {
    	String dataFileName = tmpName + ".txt";
        String backFileName = tmpName + ".bak";

        String fileDir = Environment.getExternalStorageDirectory()
        		.getAbsolutePath() + "/inventory";
	    File dataFolder = new File(fileDir);
        
        File f1 = new File(dataFolder,dataFileName);
        File f2 = new File(dataFolder,backFileName);
        
        File newdf =  new File(dataFolder,getTrimmedString(edtRoadId.getText().toString())+".txt");
        File newbf =  new File(dataFolder,getTrimmedString(edtRoadId.getText().toString())+".bak");
        
        boolean res1 = f1.renameTo(newdf);
        boolean res2 = f2.renameTo(newbf);
        
        if(res1 != true) {
        	showAlert("Can not Rename " + dataFileName + " to " + newdf.getPath());
        }
        if(res2 != true) {
        	showAlert("Can not Rename " + backFileName + " to " + newbf.getPath());
        }
        //*************************
        // Handled Inventory Data
        //*************************
        dataFileName = tmpInvName + ".txt";
        backFileName = tmpInvName + ".bak";
        
        
        f1 = new File(dataFolder,dataFileName);
        f2 = new File(dataFolder,backFileName);
        
        newdf =  new File(dataFolder,getTrimmedString(edtRoadId.getText().toString())+"inv.txt");
        newbf =  new File(dataFolder,getTrimmedString(edtRoadId.getText().toString())+"inv.bak");
        
        res1 = f1.renameTo(newdf);
        res2 = f2.renameTo(newbf);
        
        if(res1 != true) {
        	showAlert("Can not Rename " + dataFileName + " to " + newdf.getPath());
        }
        if(res2 != true) {
        	showAlert("Can not Rename " + backFileName + " to " + newbf.getPath());
        }
        // A success message is shown only for the inventory data file.
        if(res1) {
        	showAlert("Inventory Data saved to: " + newdf);
        }
        
    }
    
    /**
     * Writes one line to the data file and to the backup, and returns true only if both writes
     * succeed. The header is written to both files only when the data file does not exist yet, so
     * a new pair always starts with the header line.
     */
    public boolean appendRecord(String dataFileName,String backupFileName, String dataString, String headerString) {
    	String esState = Environment.getExternalStorageState();
    	boolean res = false;
    	if ( !Environment.MEDIA_MOUNTED.equals(esState)) {
            showAlert("SD Card Not Available");
            // Record Not saved
    	} else {
            String fileDir = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/inventory";
    	    File dataFolder = new File(fileDir);
    	    // mkdirs returns false when the folder already exists, so success is judged by
    	    // isDirectory instead.
    	    dataFolder.mkdirs();
    	    if(!dataFolder.isDirectory()) {
    	    	showAlert("Can not create Folder " + dataFolder);
    	    } else {
    	    	File f1 = new File(dataFolder,dataFileName);
    	    	File f2 = new File(dataFolder,backupFileName);
    	    	boolean res1,res2;
    	    	
    	    	if( f1.exists() == false) {
    	    		// Create Header
    	    		appendHeaderRecord(f1,headerString);
    	    		appendHeaderRecord(f2,headerString);
    	    	}
    	    	res1 = appendRecord(f1,dataString);
    	    	res2 = appendRecord(f2,dataString);
    	    	dataSaved = res1;
    	    	bkupSaved = res2;
    	    	if(res1 && res2)
    	    		res = true;
    	    }
    	}
    	return res;
    }
    
    /**
     * Opens the file without append mode, so any existing content is replaced by the header line.
     */
    public boolean appendHeaderRecord(File fileObject, String header) {
    	boolean res = true;
    	FileOutputStream fos = null;
    	try {
	   	    fos = new FileOutputStream(fileObject);
		    BufferedOutputStream bos = new BufferedOutputStream(fos);
            OutputStreamWriter osw = new OutputStreamWriter(bos);
            osw.write(header + "\n");
            osw.flush();
            osw.close();
            bos.close();
            fos.close();
    	} catch(Exception e) {
			showAlert("File Write Error: "+e.getMessage());
			res = false;
			try { if(fos != null) fos.close(); } catch(Exception ce) { }
    	}
        return res;
    }
    
    /**
     * Opens in append mode and adds "\n" after the data; the return value is false when opening or
     * writing throws.
     */
    public boolean appendRecord(File fileObject, String data) {
        
    	boolean res = true;
    	
    	FileOutputStream fos = null;
    	try {
	   	    fos = new FileOutputStream(fileObject, true);
		    BufferedOutputStream bos = new BufferedOutputStream(fos);
            OutputStreamWriter osw = new OutputStreamWriter(bos);
            osw.write(data+"\n");
            osw.flush();
            osw.close();
            bos.close();
            fos.close();
    	} catch(Exception e) {
			showAlert("File Write Error: "+e.getMessage());
			res = false;
			try { if(fos != null) fos.close(); } catch(Exception ce) { }
    	}
        return res;
    }
    
    public String getDateTime() {
    	// The English locale keeps the digits and separators the same on every device; the hours
    	// use a 24-hour clock.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.ENGLISH);
    	return sdf.format(new Date());
    }
    
    /**
     * Writes nothing when the fix is less than MIN_DISTANCE from oldLocation or when not
     * recording. Exactly 1 m passes here, although the callers' own checks require more than 1 m.
     * The record uses the field texts, so fillLatLong must already have run for the current fix.
     */
    public void saveRecord() {
    	if(oldLocation.distanceTo(curLocation) < MIN_DISTANCE){
    		return;
    	}
    	if(!running) {
    		return;
    	}
        String tmp = getStringValue(ROADID);
        if (tmp.equals(""))
        	tmp = "000";	
        if (edtRoadId.getText().toString().trim().equals("")) {
        	edtRoadId.setText(tmp);
        }

    	String s = edtRoadId.getText() + "\t" + edtLat.getText()
    			+ "\t" + edtLong.getText() + "\t\t" + getDateTime();
    	// Both flags are cleared before the write, so a failure that happens before the files are
    	// reached (storage not mounted, folder missing) is reported for both files.
    	bkupSaved = false;
    	dataSaved = false;
    	String dataFileName = tmpName + ".txt";
        String backFileName = tmpName + ".bak";
        // The record leaves the header's Remark column empty.
        boolean res = appendRecord(dataFileName,backFileName,s,"Road ID\tLat\tLong\tRemark\tTime Stamp");
        if (res == false) {
        	if( dataSaved == false) {
        	    showAlert("Error: Record Not saved: " + dataFileName);
        	}
        	if( bkupSaved == false) {
        	    showAlert("Error: Backup Not saved: " + backFileName);
        	}
        }
        recno++;
    }
    
    /**
     * Keeps only letters and digits, so the result can be used as part of a file name; input with
     * none of them gives "".
     */
    public String getTrimmedString(String s) {
    	StringBuffer sb = new StringBuffer();
    	for(int i =0;i < s.length();i++) {
    		if(Character.isLetterOrDigit(s.charAt(i)))
    			sb.append(s.charAt(i));
    	}
    	return sb.toString();
    }
    
    /**
     * Missing keys return "", 0, 0 or false, which the callers treat as not set.
     */
    public String getStringValue(String key) {
    	return preferences.getString(key,"");
    }
    public int getIntValue(String key) {
    	return preferences.getInt(key,0);
    }
    public float getFloatValue(String key) {
    	return preferences.getFloat(key,0);
    }
    public boolean getBooleanValue(String key) {
    	return preferences.getBoolean(key,false);
    }
    /**
     * commit writes synchronously, so the value is stored before the next line runs.
     */
    public void setStringValue(String key,String val) {
    	Editor editor = preferences.edit();
    	editor.putString(key, val);
    	editor.commit();
    }

    public void setBooleanValue(String key,boolean val) {
    	Editor editor = preferences.edit();
    	editor.putBoolean(key, val);
    	editor.commit();
    }
    
    public void setIntValue(String key,int val) {
    	Editor editor = preferences.edit();
    	editor.putInt(key, val);
    	editor.commit();
    }
    public void setFloatValue(String key,float val) {
    	Editor editor = preferences.edit();
    	editor.putFloat(key, val);
    	editor.commit();
    }
    
    /**
     * Location has no preference type, so latitude and longitude go under two float keys built
     * from the given prefix.
     */
    public void setLocationValue(String key, Location val) {
    	Editor editor = preferences.edit();
    	editor.putFloat(key+"_LAT", (float)val.getLatitude());
    	editor.putFloat(key+"_LON", (float)val.getLongitude());
    	editor.commit();
    }
    
    public Location getLocationValue(String key) {
    	// When nothing is stored, both keys read as 0, so the result is 0,0.
    	float lat = getFloatValue(key+"_LAT");
    	float lon = getFloatValue(key+"_LON");
    	
    	Location lc = new Location("Location");
    	lc.setLatitude(lat);
    	lc.setLongitude(lon);
    	return lc;
    }
    
    public void showAlert(String msg) {
    	AlertDialog ad = new AlertDialog.Builder(this).create();  
    	  ad.setTitle("Alert...");   
    	  ad.setMessage(msg);  
    	  ad.setIcon(R.drawable.ic_launcher);
    	  // The OK button does nothing beyond closing the dialog.
    	  ad.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}});
    	  
    	  ad.show();
    }
    
    public void showToast(String msg) {
    	Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
    	toast.setGravity(Gravity.CENTER, 5, 5);
    	toast.show();
    }
	/**
	 * Counts the files in the folder whose lowercased names start with the prefix and appends that
	 * count as three digits. With track000.txt and track000.bak present, the count is 2 and the
	 * result is "track002". Files already renamed after a road id no longer match and are not
	 * counted. The result is "" when storage is unavailable.
	 */
	public String getTempFileName(String prefix) {
		String s;
    	String esState = Environment.getExternalStorageState();
    	if ( !Environment.MEDIA_MOUNTED.equals(esState)) {
            showAlert("SD Card Not Available");
            s = "";
    	} else {
            String fileDir = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/inventory";
    	    File dataFolder = new File(fileDir);
    	    dataFolder.mkdirs();
    	    if(!dataFolder.isDirectory()) {
    	    	showAlert("Can not create Folder " + dataFolder);
    	    	s = "";
    	    } else {
      	    	FilenameFilter fnf = new FilenameFilter() {
      	                  public boolean accept(File dir, String name) {
      	                      return name.toLowerCase(Locale.getDefault()).startsWith(prefix) 
      	                    		  ;
      	                  }
      	            };

      	        String []files = dataFolder.list(fnf);
      	        s = prefix+ String.format (Locale.getDefault(), "%03d", files.length);
      	      
      	    }
    	}

    	return s;
    }
    
  //add inventory
	View.OnClickListener mAddInventoryClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				// The coordinates are captured before the dialog appears, so moving while typing
				// does not change the stored position.
				inventoryLat = curLocation.getLatitude();
				inventoryLon = curLocation.getLongitude();
			
				LayoutInflater li = LayoutInflater.from(context);
				View inputLayout = li.inflate(R.layout.input_layout, null);
				
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setView(inputLayout);
				
				final EditText inventoryInput= inputLayout.findViewById(R.id.edtInvDialogInput);
				
				// The dialog cannot be dismissed by tapping outside it or pressing back; only OK
				// or Cancel close it.
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					   // Runs only when the user confirms; Cancel saves nothing to the inventory
					   // file.
					   saveInventory(inventoryLat, inventoryLon, inventoryInput.getText().toString());	
					 
					}
				});
				alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.cancel();
					}
				});
				
				AlertDialog alertDialog = alertDialogBuilder.create();
				
				// show() does not wait for the user, so the track point below is recorded right
				// away, before OK or Cancel is pressed.
				alertDialog.show();
				
				// added this code to record coordinate everytime the AddInventory
				// button was pressed
				saveRecord();
  	            // oldLocation is moved even when saveRecord skipped the write, so the next
  	            // distance check starts from this position.
  	            oldLocation.set(curLocation);
				
				
				
			}
		};
}
