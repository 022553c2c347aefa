/*
 * Declares the Binder interface for sending a request string, alone or with a map, and getting a
 * string back.
 */
package com.zalvidor.emdk.mxframework;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

public interface IMxFrameworkService extends IInterface {

	public String request(String request) throws RemoteException;
	public String requestWithParams(String request, Map params) throws RemoteException;
	
}
