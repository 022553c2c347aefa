/*
 * Server side of the Binder interface: a subclass supplies request and requestWithParams, and
 * onTransact decodes incoming parcels by code and calls them. asInterface lets callers skip the
 * Binder when the service is in their own process.
 */
package com.zalvidor.emdk.mxframework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class MxFrameworkServiceStub extends Binder implements IMxFrameworkService {
	
	public MxFrameworkServiceStub() {
		// Registering the descriptor makes queryLocalInterface on this Binder return this object
		// to in-process callers.
		this.attachInterface(this, "com.zalvidor.emdk.mxframework.IMxFrameworkService");
	}

	public static IMxFrameworkService asInterface(IBinder iBinder) {
		if (iBinder == null) {
			return null;
		}
		IInterface iInterface = iBinder.queryLocalInterface("com.zalvidor.emdk.mxframework.IMxFrameworkService");
		if (iInterface != null && iInterface instanceof IMxFrameworkService) {
			return (IMxFrameworkService)iInterface;
		}
		// A remote Binder gets wrapped in a proxy, so every call then goes through transact.
		return new MxFrameworkServiceProxy(iBinder);
	}	

	public IBinder asBinder() {
		return this;
	}

	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		switch (code) {
		case INTERFACE_TRANSACTION: {
			// Answers the standard descriptor query that Binder clients send with
			// INTERFACE_TRANSACTION.
			reply.writeString("com.zalvidor.emdk.mxframework.IMxFrameworkService");
			return true;
		}
		case 1:
			data.enforceInterface("com.zalvidor.emdk.mxframework.IMxFrameworkService");
			final String request = this.request(data.readString());
			reply.writeNoException();
			reply.writeString(request);
			return true;
		case 2:
			data.enforceInterface("com.zalvidor.emdk.mxframework.IMxFrameworkService");
			// The map is read with the concrete subclass's class loader, so values of custom
			// classes that loader knows can be unmarshalled.
			final String requestWithParams = this.requestWithParams(data.readString(), data.readHashMap(this.getClass().getClassLoader()));
			reply.writeNoException();
			reply.writeString(requestWithParams);
			return true;
		default:
			// Codes other than 1, 2 and INTERFACE_TRANSACTION go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}
}
