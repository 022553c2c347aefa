/*
 * Keeps the shared frameworkService field of an MxPersistCSPService in step with the framework
 * binding: it is set from the binder on connect and cleared on disconnect. When the service's
 * enabled flag is true at connect time, a ReapplyTask is started for it.
 */
package com.zalvidor.emdk.mxframework.mxpersistcsp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.zalvidor.emdk.mxframework.MxFrameworkStub;

class MxPersistServiceConnection implements ServiceConnection {
    final MxPersistCSPService service;

    MxPersistServiceConnection(MxPersistCSPService p_service) {
        service = p_service;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
        service.frameworkService = MxFrameworkStub.asInterface(serviceBinder);
        if (null != service.frameworkService) {
            Log.i("MxPersistCSPService", "onServiceConnected: Mx framework service is connected");
        }

        // The interface is stored before this check, so the task starts with frameworkService
        // already set.
        if (service.enabled) {
            new ReapplyTask(service).execute(new String[]{""});
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        service.frameworkService = null;
        Log.e("MxPersistCSPService", "onServiceDisconnected");
    }
}
