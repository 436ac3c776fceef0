/*
 * Checks with Robolectric that ContactsPlusBaseSettings.parseFilterSelector maps each filter's
 * getName() back to that same instance, and that malformed or unknown names fall back to
 * GlobalFilter.ALL_CONTACTS. assertSame needs identity, so the filter factories must return shared
 * instances for equal arguments.
 */
package com.alviza.android;

import static org.junit.Assert.assertSame;

import com.alviza.android.board.filters.AccountFilter;
import com.alviza.android.board.filters.GlobalFilter;
import com.alviza.android.board.filters.GroupFilter;
import com.alviza.android.board.filters.SIMFilter;
import com.alviza.android.board.filters.UserDefinedFilter;
import com.alviza.android.model.IContactsFilterSelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterSettingsTest {

    @Test
    public void eachStoredFilterNameGivesBackItsFilter() {
        // Covers the four global filters and one filter of each factory-made kind; the arguments
        // to AccountFilter and GroupFilter must survive the trip through the name.
        IContactsFilterSelector[] filters = {
                GlobalFilter.ALL_CONTACTS, GlobalFilter.VISIBLE_GROUPS, GlobalFilter.FREQUENT, GlobalFilter.STARRED,
                AccountFilter.getInstance("com.google", "me@example.com"),
                GroupFilter.getInstance(7, "Family", 4),
                SIMFilter.getInstance(),
                UserDefinedFilter.getInstance() };
        for (IContactsFilterSelector filter : filters) {
            // The name doubles as the failure message, which shows which filter failed.
            assertSame(filter.getName(), filter, ContactsPlusBaseSettings.parseFilterSelector(filter.getName()));
        }
    }

    @Test
    public void badFilterInputGivesAllContacts() {
        // Inputs cover null, empty, a bare number, a non-numeric prefix, an unknown name, a
        // non-numeric field and too many or too few fields; each must give ALL_CONTACTS.
        for (String bad : new String[] { null, "", "1", "x::y", "1::No such filter", "3::seven::Family::4", "3::7", "9::z" }) {
            assertSame(bad, GlobalFilter.ALL_CONTACTS, ContactsPlusBaseSettings.parseFilterSelector(bad));
        }
    }
}
