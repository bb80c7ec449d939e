/*
 * Opens the main screen on an empty database and checks that the empty rule list, the add button,
 * the settings menu item and the master switch are all there.
 */
package com.alrevex.freechatautowpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

    @Test
    public void mainScreenOpensWithListButtonAndMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ListView list = activity.findViewById(R.id.recv);
        assertEquals(0, linhas(activity).size());
        assertTrue(list.isShown());
        assertTrue(activity.findViewById(R.id.floatingActionButtonMain).isShown());
        assertNotNull(menu(activity).findItem(R.id.config));
        assertNotNull(activity.findViewById(R.id.action_switch));
    }
}
