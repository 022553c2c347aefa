/*
 * Bound Android service that hands clients a PersistRequestHandler through onBind and, each time
 * it is started, may bind to the framework service in another package. The handler, the
 * PersistManager and the service connection are each built with this service as their argument,
 * and package-visible fields such as frameworkService, enabled and pending stay reachable from
 * classes in the same package. The version helpers read the PersistMgr feature version from a
 * settings document and compare it as a float against fixed limits.
 */
package com.zalvidor.emdk.mxframework.mxpersistcsp;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.zalvidor.emdk.config.ConfigUtils;
import com.zalvidor.emdk.mxframework.IMxFramework;
import com.zalvidor.emdk.mxframework.MxFrameworkStub;
import com.zalvidor.emdk.xml.XmlDocument;

import java.io.File;

public class MxPersistCSPService extends Service {
	/**
	 * Absolute directory on the device, the same directory PersistDatabaseHelper uses for its
	 * database file.
	 */
	static final String PERSIST_PATH = File.separator + "enterprise" + File.separator + "usr" + File.separator + "persist" + File.separator + "mxframework" + File.separator + "persistmgr";
	
	String pending = null;
	// The DSD 4.2 helper of MxRequestHandler; neither is created by this service
	PersistService binderHelper;
	final PersistManager helper = new PersistManager(this);
	boolean enabled = true;
	/**
	 * This handler is the object every client receives from onBind.
	 */
	private final MxFrameworkStub binder = new PersistRequestHandler(this);
	IMxFramework frameworkService = null;
	ServiceConnection frameworkConnection = new MxPersistServiceConnection(this);
	
	/**
	 * A missing version counts as legacy; otherwise "4.2" gives true and "4.3" gives false, and a
	 * value that is not a number makes Float.valueOf throw NumberFormatException.
	 */
	final boolean isLegacyVersion(XmlDocument settings){
		String version = ConfigUtils.getFeatureVersion(settings, "PersistMgr");
		return version == null || Float.valueOf(version) <= Float.valueOf("4.2");
	}
	
	/**
	 * Same check as isLegacyVersion with the limit raised to 4.4, so any legacy version also
	 * counts as supported.
	 */
	final boolean isVersionSupported(XmlDocument settings){
		String version = ConfigUtils.getFeatureVersion(settings, "PersistMgr");
		return version == null || Float.valueOf(version) <= Float.valueOf("4.4");
	}
	
	/**
	 * Blocks the calling thread for 60 seconds; an interrupt ends the wait early, with only a
	 * stack trace printed.
	 */
	final void waitOneMinute(){
		try {
			Thread.sleep(60*1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}			
	}
	
	final boolean isCallerFramework () {
		/*  Returns true if the call was make by the MxFrameworkService entity, else return false */
		
		// Retrieve the callingPkg based on the Uid
		final int callingUid    = Binder.getCallingUid();
		// The uid comes from the Binder transaction being handled, so this answer only means
		// something while an incoming call is on this thread.
		final String callingPkg = getPackageManager().getNameForUid(callingUid);
		
		final String mxFrameworkPkg = "com.zalvidor.emdk.mxframework";
		// The package name is compared without regard to case.
		if(callingPkg.equalsIgnoreCase(mxFrameworkPkg)){
			return true;
		}
		else{
			return false;
		}
		
	}
	
	void bindFrameworkService(){
		// The "Exists" flag lives in private preferences, so it survives restarts of the service
		// and of the process.
		final SharedPreferences sharedPreferences = getSharedPreferences("Persist_Prefs", MODE_PRIVATE);
		final SharedPreferences.Editor editor = sharedPreferences.edit();		
		final boolean bExist = sharedPreferences.getBoolean("Exists", false);
		
		/* Bind for the reapply only once, until a bind succeeds while the flag is not yet set;
		   an add, which clears enabled, binds whenever it needs the framework */
    	if(bExist != true || !enabled){
	
    		final Intent bindServiceIntent = new Intent();
    		bindServiceIntent.setComponent(new ComponentName("com.zalvidor.emdk.mxframework", "com.zalvidor.emdk.mxframework.MxFrameworkService"));
    		// BIND_AUTO_CREATE starts the framework service if it is not running; the connection
    		// object hears when the bind actually completes.
    		final boolean bBind = bindService(bindServiceIntent, frameworkConnection, Context.BIND_AUTO_CREATE);
    		if(true == bBind){
    			// The flag is stored only when bindService returns true, so a failed bind is tried
    			// again on the next start command.
    			editor.putBoolean("Exists", true);
    			editor.commit();
    			Log.i("MxPersistCSPService", "bindAidlMxFrameworkService:  bindServiceIntent=" + bindServiceIntent);	
    		}
    		else{
    			Log.e("MxPersistCSPService", "bindAidlMxFrameworkService: bBind=" + bBind);
    		}
    	}   		
	}
    
	public IBinder onBind(final Intent intent) {
		return binder;
	}

	public void onCreate() {
		super.onCreate();
	}
	
	public void onDestroy() {
		super.onDestroy();
	}
	
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		bindFrameworkService();
    	// START_NOT_STICKY means the system does not restart this service after killing it unless
    	// a new start intent arrives.
    	return Service.START_NOT_STICKY;
	}
}
