package com.alviza.android.utils;

/**
 * One contact detail row, such as a phone number with its type and label.
 */
public class InfoEntry {
    public final long id;
    public final int type;
    public final String label;
    private final String value;
    private final boolean primary;

    public InfoEntry(long id, int type, String label, String value, boolean primary) {
        this.id = id;
        this.type = type;
        this.label = label;
        this.value = value;
        this.primary = primary;
    }

    public String getValue() {
        return value;
    }

    /**
     * True for the row the user made the default.
     */
    public boolean isSelected() {
        return primary;
    }
}
