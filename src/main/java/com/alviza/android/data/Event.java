/*
 * Builds event records whose tag names the event type and whose payload carries the user info
 * bundle under "_id". CallEvent adds call details to the same payload.
 */
package com.alviza.android.data;

import com.alviza.android.utils.UserUtils;

import java.util.Locale;

public class Event extends DataItem {

	public enum EventType {
		Call_Incoming,
		Call_Incoming_Internal,
		Call_Outgoing,
		Call_Outgoing_Internal,
		Call_Missed,
		SMS_Incoming,
		SMS_Incoming_MMS,
		SMS_Outgoing,
		SMS_Outgoing_MMS,
		FreeMessage_Incoming,
		FreeMessage_Outgoing,
		Email_Send,
		Board_Open,
		Contact_Open,
		Tapp_Enter,
		Tapp_Scroll,
		Facebook_Post,
		Facebook_Like,
		Facebook_Comment, 
		
		GPlus_Post,
		
		Twitter_Reply,
		Twitter_Retweet,
		
		LinkedIn_Invite,
		Invite,
		Ping,
		Debug
	}

	public Event(EventType type) {
		super(DataType.Event);
		
		// Call_Incoming_Internal appends ".call.incoming.internal", giving
		// "cplus.event.call.incoming.internal".
		m_tag += "." + type.toString().toLowerCase(Locale.ENGLISH).replace("_", ".");
		data.putBundle("_id", UserUtils.getUserInfoBundle());
	}

	public static class CallEvent extends Event {
		public CallEvent(EventType type, long caller, String number, long durationSeconds, String category) {
			super(type);
			// The caller id is stored only when positive and the source only when non-null. Number
			// and duration are always put.
			if(caller > 0) data.putLong("cid", caller);
			data.putString("number", number);
			data.putLong("duration", durationSeconds);
			if(category != null) data.putString("source", category);
		}
	}
}
