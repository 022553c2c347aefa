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
		String string = null;
		final Parcel obtain = Parcel.obtain();
		final Parcel obtain2 = Parcel.obtain();
		try {
			obtain.writeInterfaceToken("com.zalvidor.emdk.mxframework.IMxFrameworkService");
			obtain.writeString(request);
			this.remote.transact(1, obtain, obtain2, 0);
			obtain2.readException();
			string = obtain2.readString();
		}
		finally {
			obtain2.recycle();
			obtain.recycle();
		}
		return string;
	}
	
	public String requestWithParams(String request, Map params) throws RemoteException {
		String string = null;
		final Parcel obtain = Parcel.obtain();
		final Parcel obtain2 = Parcel.obtain();
		try {
			obtain.writeInterfaceToken("com.zalvidor.emdk.mxframework.IMxFrameworkService");
			obtain.writeString(request);
			obtain.writeMap(params);
			this.remote.transact(2, obtain, obtain2, 0);
			obtain2.readException();
			string = obtain2.readString();
		}
		finally {
			obtain2.recycle();
			obtain.recycle();
		}
		return string;
	}
}
