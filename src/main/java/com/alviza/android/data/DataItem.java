/*
 * Holds one log record: a millisecond timestamp, a tag and a Bundle payload. The public
 * constructor rebuilds a record from stored parts; the protected one stamps the current time and
 * derives the tag from a DataType.
 */
package com.alviza.android.data;

import android.os.Bundle;

import java.util.Locale;

public class DataItem {

	public enum DataType {
		Event,
		Sync
	}

	protected Bundle data;
	
	private long m_timestampMilliseconds;

	protected String m_tag;
	
	public long getTimestamp() { return m_timestampMilliseconds; }

	public String getTag() { return m_tag; }
	
	public Bundle getData() { return data; }

	public DataItem(long timestampMilliseconds, String tag, Bundle data) {
		m_timestampMilliseconds = timestampMilliseconds;
		m_tag = tag;
		this.data = data;
	}

	protected DataItem(DataType type) {
		m_timestampMilliseconds = System.currentTimeMillis();
		// DataType.Sync gives "cplus.sync". Locale.ENGLISH keeps the lowercasing the same whatever
		// the device locale is.
		m_tag = "cplus." + type.toString().toLowerCase(Locale.ENGLISH);
		data = new Bundle();
	}
		
	
}
