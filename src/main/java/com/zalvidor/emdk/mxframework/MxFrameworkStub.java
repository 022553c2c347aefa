/*
 * Server side of the Binder link. A service subclasses it and implements invoke, query and
 * invokeWithParams. onTransact unpacks each incoming Parcel, calls the matching method and writes
 * its string result back. asInterface is the client entry point: it returns the local object in
 * the same process and an MxFrameworkProxy otherwise.
 */
package com.zalvidor.emdk.mxframework;

import android.os.Binder;
import android.os.RemoteException;

import java.util.Map;

public abstract class MxFrameworkStub extends Binder implements IMxFramework {

	public MxFrameworkStub ()
	{
		// Registering this object under the descriptor lets queryLocalInterface find it, which is
		// how asInterface skips the proxy within one process.
		this .attachInterface (this, "com.zalvidor.emdk.mxframework.IMxFrameworkService");
	}

	/**
	 * Cast an IBinder object into an IMxFramework interface, generating a
	 * proxy if needed.
	 */
	public static IMxFramework asInterface (android.os.IBinder obj)
	{
		if ((obj == null)) {
			return null;
		}
		android.os.IInterface iin = obj.queryLocalInterface ("com.zalvidor.emdk.mxframework.IMxFrameworkService");
		if (((iin != null) && (iin instanceof IMxFramework))) {
			return ((IMxFramework) iin);
		}
		return new MxFrameworkProxy (obj);
	}

	public android.os.IBinder asBinder ()
	{
		return this;
	}

	// Transaction codes: 1 = invoke, 2 = invokeWithParams, 3 = query
	@Override
	public boolean onTransact (int code, android.os.Parcel data, android.os.Parcel reply, int flags)
	throws RemoteException
	{
		switch (code) {
		case INTERFACE_TRANSACTION:
		{
			reply.writeString ("com.zalvidor.emdk.mxframework.IMxFrameworkService");
			return true;
		}
		case 1:
		{
			// enforceInterface throws a SecurityException when the caller's token differs from
			// this descriptor.
			data.enforceInterface ("com.zalvidor.emdk.mxframework.IMxFrameworkService");
			String _command = data.readString ();
			String _result = this.invoke (_command);
			// The no-exception marker has to come before the result, because the proxy calls
			// readException before readString.
			reply.writeNoException ();
			reply.writeString (_result);
			return true;
		}
		case 2:
		{
			data.enforceInterface ("com.zalvidor.emdk.mxframework.IMxFrameworkService");
			String _command = data.readString ();
			// The subclass's class loader is used so custom values stored in the map can be
			// rebuilt.
			Map _params = data.readHashMap (this .getClass().getClassLoader());
			String _result = this.invokeWithParams (_command, _params);
			reply.writeNoException ();
			reply.writeString (_result);
			return true;
		}
		case 3:
		{
			data.enforceInterface ("com.zalvidor.emdk.mxframework.IMxFrameworkService");
			String _command = data.readString ();
			String _result = this.query (_command);
			reply.writeNoException ();
			reply.writeString (_result);
			return true;
		}
		}
		// Any other code goes to Binder's default handling.
		return super.onTransact (code, data, reply, flags);
	}

}
