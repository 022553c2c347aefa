/*
 * Three remote calls that each send a string command over Binder, one with a parameter map, and
 * return a string.
 */
package com.zalvidor.emdk.mxframework;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

public interface IMxFramework extends IInterface {
	public String invoke(String command) throws RemoteException;
	public String query(String command) throws RemoteException;
	public String invokeWithParams(String command, Map params) throws RemoteException;
}
