package com.alviza.android.utils;

/**
 * A contact with a photo: its id, and the photo's id and kind.
 */
public class BaseImageContact {
    public enum PhotoType {
        THUMBNAIL, HIGH_RES
    }

    public long contactId;
    public long photoId;
    public PhotoType photoType = PhotoType.THUMBNAIL;
}
