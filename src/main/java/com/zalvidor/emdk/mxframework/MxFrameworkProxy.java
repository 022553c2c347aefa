/*
 * Client side of the Binder link, used when the service object lives in another process. Each
 * method packs the interface token and its arguments into a Parcel, sends them under a fixed
 * transaction code and reads back one string. The codes and the order of written fields must match
 * what MxFrameworkStub.onTransact reads.
 */
package com.zalvidor.emdk.mxframework;

import android.os.RemoteException;

import java.util.Map;

class MxFrameworkProxy implements IMxFramework {

	private android.os.IBinder mRemote;

	MxFrameworkProxy (android.os.IBinder remote)
	{
		mRemote = remote;
	}

	public android.os.IBinder asBinder ()
	{
		return mRemote;
	}

	public String invoke (String command) throws RemoteException
	{
		android.os.Parcel _data = android.os.Parcel.obtain ();
		android.os.Parcel _reply = android.os.Parcel.obtain ();
		String _result;
		try {
			_data.writeInterfaceToken ("com.zalvidor.emdk.mxframework.IMxFrameworkService");
			_data.writeString (command);
			// Flag 0 makes this a two-way call, which blocks until the remote side has written its
			// reply.
			mRemote.transact (1, _data, _reply, 0);
			// Rethrows any exception the remote side recorded, before the result is read.
			_reply.readException ();
			_result = _reply.readString ();
		}
		finally {
			// Parcels come from a shared pool, so both are given back even when transact or
			// readException throws.
			_reply.recycle ();
			_data.recycle ();
		}
		return _result;
	}

	public String query (String command) throws RemoteException
	{
		android.os.Parcel _data = android.os.Parcel.obtain ();
		android.os.Parcel _reply = android.os.Parcel.obtain ();
		String _result;
		try {
			_data.writeInterfaceToken ("com.zalvidor.emdk.mxframework.IMxFrameworkService");
			_data.writeString (command);
			mRemote.transact (3, _data, _reply, 0);
			_reply.readException ();
			_result = _reply.readString ();
		}
		finally {
			_reply.recycle ();
			_data.recycle ();
		}
		return _result;
	}

	/**
	 *  Accepts commands which potentially have some parameters associated with the command
	 */
	public String invokeWithParams (String command, Map params) throws RemoteException
	{
		android.os.Parcel _data = android.os.Parcel.obtain ();
		android.os.Parcel _reply = android.os.Parcel.obtain ();
		String _result;
		try {
			_data.writeInterfaceToken ("com.zalvidor.emdk.mxframework.IMxFrameworkService");
			_data.writeString (command);
			// Every key and value must be a type Parcel can write, or writeMap throws before
			// anything is sent.
			_data.writeMap (params);
			mRemote.transact (2, _data, _reply, 0);
			_reply.readException ();
			_result = _reply.readString ();
		}
		finally {
			_reply.recycle ();
			_data.recycle ();
		}
		return _result;
	}

}
