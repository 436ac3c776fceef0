/*
 * Lazily creates and caches the upload client and the SQLite storage that RemoteLogger and
 * LogSendService share, both bound to the application context.
 */
package com.alviza.android.data;

import android.content.Context;

import com.alviza.android.ContactsPlusBaseApplication;

public class RemoteLoggerSettings {

	private static RemoteLogger.IRemoteLoggerClient client;
	private static RemoteLogger.IRemoteLoggerStorage storage;

	private static final Context context = ContactsPlusBaseApplication.getInstance();

	public static RemoteLogger.IRemoteLoggerClient getClient() {
		// The first call creates the instance; later calls return the same cached one.
		if(client == null)
			client = new RemoteLoggerHTTPClient(context);
		return client;
	}

	public static RemoteLogger.IRemoteLoggerStorage getStorage() {
		if(storage == null)
			storage = new RemoteLoggerDBStorage(context);
		return storage;
	}
}
