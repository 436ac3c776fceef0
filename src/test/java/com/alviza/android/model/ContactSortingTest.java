/*
 * Checks the comparators in ContactComparator, the pinyin sort keys that GridContact gives when
 * the search language is Chinese, and that a GridContact keeps its fields through Java
 * serialisation. The helper sorted copies the contacts, sorts them and returns their names.
 */
package com.alviza.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.alviza.android.board.GridContact;
import com.alviza.android.utils.LangUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactSortingTest {

    /**
     * Takes a raw Comparator so each static field of ContactComparator can be passed as it is.
     * Collections.sort is stable, so contacts that compare equal keep their argument order.
     */
    private static List<String> sorted(Comparator comparator, GridContact... contacts) {
        List<GridContact> list = new ArrayList<GridContact>(Arrays.asList(contacts));
        Collections.sort(list, comparator);
        List<String> names = new ArrayList<String>();
        for (GridContact contact : list) {
            names.add(contact.name);
        }
        return names;
    }

    @Test
    public void comparatorsOrderByNameTimesRecencyStarredAndCombined() {
        // Arguments are id, name, a number, a flag read back as enabled, times contacted and last
        // time contacted, going by the serialisation test. timesSort gives 9, 5, 5, 1;
        // lastContactedSort gives 400, 300, 200, 100, newest first.
        GridContact zoe = new GridContact(1, "Zoë", 0, false, 5, 300);
        GridContact emile = new GridContact(2, "Émile", 0, true, 9, 100);
        GridContact eva = new GridContact(3, "Eva", 0, false, 5, 200);
        GridContact adam = new GridContact(4, "adam", 0, true, 1, 400);

        // The name order ignores case and accents; a plain String order would put the capitals
        // first and É after Z.
        assertEquals(Arrays.asList("adam", "Émile", "Eva", "Zoë"), sorted(ContactComparator.nameSort, zoe, emile, eva, adam));
        assertEquals(Arrays.asList("Émile", "Zoë", "Eva", "adam"), sorted(ContactComparator.timesSort, zoe, emile, eva, adam));
        assertEquals(Arrays.asList("adam", "Zoë", "Eva", "Émile"), sorted(ContactComparator.lastContactedSort, zoe, emile, eva, adam));
        // The two flagged contacts come first, then the rest.
        assertEquals(Arrays.asList("Émile", "adam", "Zoë", "Eva"), sorted(ContactComparator.starredSort, zoe, emile, eva, adam));
        // multiMatch agrees with times contacted first (9, 5, 5, 1), but breaks the tie on 5 as
        // Eva before Zoë, unlike timesSort.
        assertEquals(Arrays.asList("Émile", "Eva", "Zoë", "adam"), sorted(ContactComparator.multiMatch, zoe, emile, eva, adam));
    }

    @Test
    public void chineseNamesSortByTheirPinyinKeys() {
        // The "searchLang" preference selects Chinese, so sort keys of Han names become pinyin.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("searchLang", "Chinese").commit();
        final List<GridContact> contacts = Arrays.asList(new GridContact(1, "张三"), new GridContact(2, "Mary"),
                new GridContact(3, "李四"), new GridContact(4, "Anna"));

        Collections.sort(contacts, new Comparator<GridContact>() {
            @Override
            public int compare(GridContact a, GridContact b) {
                return LangUtils.collator.compare(a.getDefaultSortKey(), b.getDefaultSortKey());
            }
        });

        // toString prints name and id. The pinyin keys place 李四 ("li si") between Anna and Mary,
        // and 张三 after Mary.
        assertEquals("[Anna 4, 李四 3, Mary 2, 张三 1]", contacts.toString());
        // Sort keys come back in lower case, and a pinyin key keeps the space between syllables.
        assertEquals("zhang san", contacts.get(3).getSortKey(3));
        assertEquals("mary", contacts.get(2).getSortKey(1));
    }

    @Test
    public void gridContactSurvivesSerialisation() throws Exception {
        GridContact contact = new GridContact(42, "Anna", 7, true, 300, 123456789L);
        contact.lookupKey = "lookup-42";
        contact.setDisplayNameOverride("Anna B.");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(contact);

        GridContact back = (GridContact) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        // Equal hash codes, plus the fields checked after it, show the id, counts, flag, lookup
        // key and display-name override all came back.
        assertEquals(contact.hashCode(), back.hashCode());
        assertEquals(300, back.timesContacted);
        assertTrue(back.enabled);
        assertEquals(123456789L, back.lastTimeContacted);
        assertEquals("lookup-42", back.lookupKey);
        assertEquals("Anna B.", back.getDisplayName());
    }
}
