/*
 * Receives the framework service binding for the persist service. On connect it stores the
 * interface in service.frameworkService and starts a ReapplyTask; on disconnect it clears that
 * field.
 */
package com.zalvidor.emdk.mxframework.mxpersistcsp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.zalvidor.emdk.mxframework.MxFrameworkStub;

class MxServiceConnection implements ServiceConnection {
  MxServiceConnection(MxPersistCSPService service) {
    this.service = service;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    this.service.frameworkService = MxFrameworkStub.asInterface(service);
    if (this.service.frameworkService != null) {
      Log.i("MxPersistCSPService", "onServiceConnected: Mx framework service is connected");
    }

    // The task runs in the background and calls frameworkService, so it is started only after the
    // field has been set.
    ReapplyTask reapplyTask = new ReapplyTask(this.service);
    reapplyTask.execute(new String[] { "" });
  }

  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    this.service.frameworkService = null;
    Log.e("MxPersistCSPService", "onServiceDisconnected");
  }

  final MxPersistCSPService service;
}
