/*
 * Keeps log items as rows of an SQLite table, each holding the timestamp, the tag and the payload
 * as JSON text, and rebuilds DataItems from those rows in batches. store, loadBatch and delete
 * each synchronize on the instance, so calls on one instance never interleave.
 */
package com.alviza.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.alviza.android.utils.JSONUtils;
import com.alviza.android.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteLoggerDBStorage extends SQLiteOpenHelper implements RemoteLogger.IRemoteLoggerStorage {

	public RemoteLoggerDBStorage(Context context) {
		super(context, "cplus_logs", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The integer primary key gives each row the id that loadBatch returns and delete uses.
		db.execSQL("CREATE TABLE IF NOT EXISTS logs(" +
				"_id INTEGER PRIMARY KEY," +
				"timestamp LONG," +
				"tag TEXT," +
				"data TEXT" +
				")");
	}
	
	@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	@Override
	public long store(Collection logs) {
		synchronized (this) {
			SQLiteDatabase writeDb;
			try {
				writeDb = getWritableDatabase();
			} catch (SQLiteException e) {
				LogUtils.verbose("Error writing logs to database: " + e);
				// Returning -1 tells RemoteLogger the store failed, so no upload is started.
				return -1;
			}
			try {
				writeDb.beginTransaction();
				for(DataItem log : (Collection<DataItem>) logs) {
					JSONObject data = JSONUtils.toJson(log.getData());
					// Items whose Bundle can't be converted to JSON are skipped and not stored.
					if(data == null)
						continue;
					ContentValues cv = new ContentValues();
					cv.put("timestamp", log.getTimestamp());
					cv.put("tag", log.getTag());
					cv.put("data", data.toString());
					// A failed insert returns -1 before setTransactionSuccessful, so
					// endTransaction rolls back every row from this call.
					if(writeDb.insert("logs", null, cv) == -1) {
						return -1;
					}
				}
				writeDb.setTransactionSuccessful();
			} finally {
				writeDb.endTransaction();
			}
			// Returns the total row count of the table, not the number of rows just added;
			// RemoteLogger compares this with its batch size.
			return DatabaseUtils.queryNumEntries(getReadableDatabase(), "logs");
			
		}
	}

	@Override
	public Pair loadBatch(int batchSize) {
		synchronized (this) {
			Collection<Long> keys = new ArrayList<Long>();
			Collection<DataItem> values = new ArrayList<DataItem>();
			Pair batch = Pair.create(keys, values);
			Cursor c;
			try {
				c = getReadableDatabase().query("logs", new String[] { "_id", "timestamp", "tag", "data" }, null, null, null, null, null);
			} catch (SQLiteException e) {
				LogUtils.verboseWithException("Error querying for logs in database: ", e);
				return batch;
			}
			if(c != null) {
				// Returns at most batchSize items. A row whose data isn't valid JSON is skipped
				// and its id isn't returned, so delete never removes it.
				while(c.moveToNext() && values.size() < batchSize) {
					try {
						long key = c.getLong(0);
						long timestamp = c.getLong(1);
						String tag = c.getString(2);
						JSONObject data = new JSONObject(c.getString(3));
						Bundle b = JSONUtils.toBundle(data);
						keys.add(key);
						values.add(new DataItem(timestamp, tag, b));
					} catch (JSONException je) {}
				}
				c.close();
			} 
			return batch;
		}
	}

	@Override
	public void delete(Collection<Long> ids) {
		synchronized (this) {
			try {
				// The ids are joined into an IN list: ids 3 and 7 give "_id IN (3,7)".
				getWritableDatabase().delete("logs", "_id IN (" + TextUtils.join(",", ids) + ")", null);
			} catch (SQLiteException e) {
				LogUtils.verboseWithException("Error deleteing logs from database: ", e);
			}
		}
	}

}
