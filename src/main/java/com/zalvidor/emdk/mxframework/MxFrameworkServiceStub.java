package com.zalvidor.emdk.mxframework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class MxFrameworkServiceStub extends Binder implements IMxFrameworkService {
	
	public MxFrameworkServiceStub() {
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
		return new MxFrameworkServiceProxy(iBinder);
	}	

	public IBinder asBinder() {
		return this;
	}

	public boolean onTransact(int n, Parcel parcel, Parcel parcel2, int n2) throws RemoteException {
		switch (n) {
		case 1598968902: {
			parcel2.writeString("com.zalvidor.emdk.mxframework.IMxFrameworkService");
			return true;
		}
		case 1:
			parcel.enforceInterface("com.zalvidor.emdk.mxframework.IMxFrameworkService");
			final String s = this.request(parcel.readString());
			parcel2.writeNoException();
			parcel2.writeString(s);
			return true;
		case 2:
			parcel.enforceInterface("com.zalvidor.emdk.mxframework.IMxFrameworkService");
			final String requestWithParams = this.requestWithParams(parcel.readString(), parcel.readHashMap(this.getClass().getClassLoader()));
			parcel2.writeNoException();
			parcel2.writeString(requestWithParams);
			return true;
		default:
			return super.onTransact(n, parcel, parcel2, n2);
		}
	}
}
