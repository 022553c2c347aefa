/*
 * Client side of the Binder interface: each call writes the interface token and its arguments into
 * a parcel, runs a blocking transact with code 1 or 2, and reads the reply. The codes and the
 * order of writes must match what MxFrameworkServiceStub.onTransact reads, or the two sides decode
 * different fields.
 */
package com.zalvidor.emdk.mxframework;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

class MxFrameworkServiceProxy implements IMxFrameworkService {
	private IBinder remote;

	MxFrameworkServiceProxy(IBinder iBinder) {
		this.remote = iBinder;
	}
	
	public IBinder asBinder() {
		return this.remote;
	}
	
	public String request(String request) throws RemoteException {
		String result = null;
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();
		try {
			// This descriptor must equal the one the stub checks with enforceInterface, or the
			// service side rejects the call.
			data.writeInterfaceToken("com.zalvidor.emdk.mxframework.IMxFrameworkService");
			data.writeString(request);
			this.remote.transact(1, data, reply, 0);
			// The reply starts with a status written by writeNoException or an exception, so
			// readException must come before readString; it rethrows any exception the remote side
			// reported.
			reply.readException();
			result = reply.readString();
		}
		finally {
			// The finally block recycles both parcels even when transact or readException throws.
			reply.recycle();
			data.recycle();
		}
		return result;
	}
	
	public String requestWithParams(String request, Map params) throws RemoteException {
		String result = null;
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.zalvidor.emdk.mxframework.IMxFrameworkService");
			data.writeString(request);
			// writeMap throws a RuntimeException if a value in the map is of a type Parcel cannot
			// marshal.
			data.writeMap(params);
			this.remote.transact(2, data, reply, 0);
			reply.readException();
			result = reply.readString();
		}
		finally {
			reply.recycle();
			data.recycle();
		}
		return result;
	}
}
