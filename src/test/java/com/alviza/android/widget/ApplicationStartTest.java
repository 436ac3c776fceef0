/*
 * Checks that Robolectric starts the manifest's application as ContactsPlusWidgetApplication, and
 * that its start registers it as the instance of both the base and widget classes. It also checks
 * the defaults set at start: light theme, release mode, and the ALL_CONTACTS filter labelled with
 * filter_all. Equal library and app ids for filter_all mean a library reference to that string
 * resolves to the app's resource.
 */
package com.alviza.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.ContactsPlusBaseSettings;
import com.alviza.android.board.filters.GlobalFilter;
import com.alviza.android.lib.R$string;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void manifestApplicationRunsTheBaseStart() {
        Application app = RuntimeEnvironment.getApplication();

        assertTrue(app instanceof ContactsPlusWidgetApplication);
        assertSame(app, ContactsPlusBaseApplication.getInstance());
        assertSame(app, ContactsPlusWidgetApplication.getInstance2());
        assertEquals("light", ContactsPlusBaseSettings.getTheme());
        assertTrue(ContactsPlusBaseApplication.isReleaseMode());
        assertEquals(R$string.filter_all, R.string.filter_all);
        assertEquals(app.getString(R.string.filter_all), GlobalFilter.ALL_CONTACTS.getSelection());
    }
}
