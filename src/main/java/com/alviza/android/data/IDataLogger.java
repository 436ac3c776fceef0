/*
 * Accepts each DataItem to be logged; each implementer decides where it goes.
 */
package com.alviza.android.data;

public interface IDataLogger {
	void log(DataItem item);
}
