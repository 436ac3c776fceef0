/*
 * Holds one contact shown on the board: its id, name, photo id, contact counts, flags and an
 * optional second detail. Sort keys are built lazily, and an override can replace the display
 * name. Both constructors go through initialize, which sets the fields declared by the base class
 * (contact id and photo id) along with this class's own. Java serialization uses the custom
 * writeObject and readObject pair, which must write and read the same fields in the same order;
 * the pinyin key is left out and is rebuilt on demand after reading.
 */
package com.alviza.android.board;

import android.provider.ContactsContract.Contacts;

import com.alviza.android.ContactsPlusBaseSettings;
import com.alviza.android.utils.BaseImageContact;
import com.alviza.android.utils.LangUtils;
import com.alviza.android.utils.PinyinKeyGenerator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class GridContact extends BaseImageContact implements Serializable, Comparable {
    private static final long serialVersionUID = 1L;

    /**
     * Column list for contact queries; the index comments give each column's position, so code
     * that reads a cursor by index depends on this order.
     */
    static final String[] PROJECTION = new String[] {
            /*0*/Contacts._ID,
            /*1*/Contacts.DISPLAY_NAME,
            /*2*/Contacts.PHOTO_ID,
            /*3*/Contacts.TIMES_CONTACTED,
            /*4*/Contacts.LOOKUP_KEY,
            /*5*/"number",
    };

    public String name;
    private String sortKey;
    private String pinyinSortKey;

    public boolean starred;
    public int timesContacted;
    public long lastTimeContacted;
    public boolean inSim;
    public String lookupKey;
    public boolean enabled = true;
    private String displayNameOverride;

    public ContactType type = ContactType.REGULAR;
    public GridContactSecondDetail secondDetail = null;

    public enum ContactType {
        REGULAR, SIM
    }

    @Override
    public int compareTo(Object another) {
        return compareContacts((GridContact) another);
    }

    public GridContact(long id, String name, long photoId, boolean starred,
                       int timesContacted, long lastTimeContacted) {
        super();
        initialize(id, name, photoId, starred, timesContacted, lastTimeContacted);
    }

    public GridContact(long id, String name) {
        super();
        initialize(id, name, -1, false, 0, 0);
    }

    /**
     * Shared by both constructors. The short constructor passes photo id -1, not starred, and zero
     * for both contact counts.
     */
    private void initialize(long id, String name, long photoId, boolean starred,
                            int timesContacted, long lastTimeContacted) {
        this.contactId = id;
        this.name = name;
        this.photoId = photoId;
        this.starred = starred;
        this.timesContacted = timesContacted;
        this.lastTimeContacted = lastTimeContacted;
    }

    /**
     * Sort type 3 with the search language set to "Chinese" yields a normalized pinyin key; every
     * other case yields the normalized name. Each key is built on first use and then kept, so it
     * reflects the name as it was at that moment.
     */
    public String getSortKey(int sortType) {
        if (sortType == 3) {
            if ("Chinese".equals(ContactsPlusBaseSettings.getSearchLang())) {
                if (pinyinSortKey == null) {
                    pinyinSortKey = PinyinKeyGenerator.generateKey(name, true);
                    pinyinSortKey = LangUtils.normalize(pinyinSortKey);
                }

                return pinyinSortKey;
            }
        }

        if (sortKey == null) {
            sortKey = LangUtils.normalize(name);
        }

        return sortKey;
    }

    public String getDefaultSortKey() {
        return getSortKey(3);
    }

    /**
     * A non-null override wins, even an empty string; otherwise a null name comes back as "", so
     * the result is never null.
     */
    public String getDisplayName() {
        if (displayNameOverride != null) {
            return displayNameOverride;
        }

        return name == null ? "" : name;
    }

    public void setDisplayNameOverride(String displayNameOverride) {
        this.displayNameOverride = displayNameOverride;
    }

    /**
     * Writes sortKey but not pinyinSortKey. A new field must be added here and in readObject at
     * the same position, or reading shifts every later value.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeLong(contactId);
        out.writeObject(name);
        out.writeObject(sortKey);
        out.writeLong(photoId);
        out.writeBoolean(starred);
        out.writeInt(timesContacted);
        out.writeLong(lastTimeContacted);
        out.writeBoolean(inSim);
        out.writeObject(lookupKey);
        out.writeObject(displayNameOverride);
        out.writeObject(type);
        out.writeBoolean(enabled);

        out.writeObject(secondDetail);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        contactId = in.readLong();
        name = (String) in.readObject();
        sortKey = (String) in.readObject();
        photoId = in.readLong();
        starred = in.readBoolean();
        timesContacted = in.readInt();
        lastTimeContacted = in.readLong();
        inSim = in.readBoolean();
        lookupKey = (String) in.readObject();
        displayNameOverride = (String) in.readObject();
        type = (ContactType) in.readObject();
        enabled = in.readBoolean();
        secondDetail = (GridContactSecondDetail) in.readObject();
    }

    /**
     * Mixes id, name, photo id, photo type, contact type and starred flag with the usual multiplier
     * of 31. Long fields are folded by XOR-ing their high and low halves.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (contactId ^ (contactId >>> 32));
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + (int) (photoId ^ (photoId >>> 32));
        // Reads the ordinal of the inherited photoType, so that field must be non-null whenever a
        // hash is taken.
        result = prime * result + photoType.ordinal();
        result = prime * result + type.ordinal();
        result = prime * result + (starred ? 1 : 0);

        return result;
    }

    @Override
    public String toString() {
        // Gives the name, a space and the id, e.g. "Ann 42"; a null name prints as "null 42".
        return name + " " + contactId;
    }

    public static class GridContactSecondDetail implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    public int compareContacts(GridContact g2) {
        return 0;
    }

}
