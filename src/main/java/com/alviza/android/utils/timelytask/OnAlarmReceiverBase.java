package com.alviza.android.utils.timelytask;

/**
 * The alarm receiver class that the base application names; subclasses of the application return
 * their own.
 */
public class OnAlarmReceiverBase {
}
