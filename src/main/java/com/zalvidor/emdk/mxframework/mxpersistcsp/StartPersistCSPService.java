/*
 * Broadcast receiver that logs each intent it is given and starts MxPersistCSPService.
 */
package com.zalvidor.emdk.mxframework.mxpersistcsp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartPersistCSPService extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("StartPersistCSPService",  "Start MxPersistCSPService based on receiving this intent:" + intent);
		// The intent's action is not checked, so any delivered broadcast starts the service.
		context.startService(new Intent(context, MxPersistCSPService.class));
	}

}
