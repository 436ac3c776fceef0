/*
 * Buffers log items in memory, moves them to storage on a background thread, and uploads stored
 * items in batches from an IntentService. log appends to the pending list and wakes the worker.
 * The worker's flush drains the list into storage and starts LogSendService once storage holds at
 * least 50 rows and the client allows uploads. The service loads, uploads and deletes batches of
 * up to 50 until it gets an empty batch or an upload fails. flush and the service both lock
 * LogSendService.class, so storing and uploading never overlap within the process.
 */
package com.alviza.android.data;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RemoteLogger implements IDataLogger {

	private Context context;
	private IRemoteLoggerClient client;
	private IRemoteLoggerStorage storage;

	/**
	 * Shared by log and the worker thread; every access is made under its own monitor.
	 */
	List pending;

	public RemoteLogger(Context context) {
		this.context = context;
		client = RemoteLoggerSettings.getClient();
		storage = RemoteLoggerSettings.getStorage();

		pending = new ArrayList();

		Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						while(true) {
							synchronized (pending) {
								// The worker waits only when nothing is queued. A notify sent
								// before the wait is not lost, because the list is checked under
								// the same lock.
								if(pending.isEmpty()) {
									try {
										pending.wait();
									} catch (InterruptedException e) {}
								}
							}
							synchronized (LogSendService.class) {
								flush();
							}
						}
					}
				});
		// The worker loops forever at minimum priority, so each RemoteLogger instance owns one
		// thread for the life of the process.
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	public static interface IRemoteLoggerClient {
		boolean isUploadAllowed();
		boolean upload(Collection items);
	}

	public static interface IRemoteLoggerStorage {
		/**
		 * Stores logs in the storage.
		 * @return storage size on success, -1 if didn't stored logs.
		 */
		long store(Collection logs);

		/**
		 * @param batchSize size of collection to load
		 * @return collection of ids and collection of logs 
		 */
		Pair<Collection<Long>, Collection<DataItem>> loadBatch(int batchSize);

		void delete(Collection<Long> ids);
	}

	final void flush() {
			// The pending list is copied and cleared under its lock, so log can keep adding items
			// while the slow storage write runs.
			Collection batch = new ArrayList();
			synchronized (pending) {
				batch.addAll(pending);
				pending.clear();
			}
			int batchSize = 50;
			long storeSize = storage.store(batch);
			// An upload starts only when the total stored row count reaches 50. A failed store
			// returns -1, which never triggers one.
			if (storeSize >= batchSize && client.isUploadAllowed()) {
				startLogSendService(context);
			}		
	}

	@Override
	public void log(DataItem item) {
			synchronized (pending) {
				pending.add(item);
				pending.notify();
			}
	}

	public static void startLogSendService(Context context) {
		context.startService(new Intent(context.getApplicationContext(), LogSendService.class));
	}

	public static class LogSendService extends IntentService {

		public LogSendService() {
			super("LogSendService");
		}

		@Override
		protected void onHandleIntent(Intent data) {
			IRemoteLoggerClient client = RemoteLoggerSettings.getClient();
			IRemoteLoggerStorage storage = RemoteLoggerSettings.getStorage();
			synchronized (LogSendService.class) {
				int batchSize = 50;	
				Pair<Collection<Long>, Collection<DataItem>> batch = storage.loadBatch(batchSize);
				Collection<Long> ids = batch.first;
				Collection<DataItem> items = batch.second;
				// A batch is deleted only after upload reports success. A failed upload leaves its
				// rows for the next run, and an empty batch ends the loop.
				while(items.size() > 0 && client.upload(items)) {
					storage.delete(ids);
					batch = storage.loadBatch(batchSize);
					ids = batch.first;
					items = batch.second;
				}
			}
		}
	}
}
