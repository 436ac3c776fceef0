package com.alviza.android.reminder;

public interface SnoozerDialog$OnDelaySelectedListener {
    /**
     * @param delay milliseconds from now
     * @param delayName the delay as shown to the user
     */
    void onDelaySelected(long delay, String delayName);
}
