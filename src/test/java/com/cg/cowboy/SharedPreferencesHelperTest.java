/*
 * Checks that two SharedPreferencesHelper objects over the same name, "game", see each other's
 * strings and ints. It also checks that a key never written returns the default passed in.
 */
package com.cg.cowboy;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesHelperTest {

    @Test
    public void valuesWrittenByOneHelperAreReadByAnotherAndMissingKeysGiveDefaults() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferencesHelper writer = new SharedPreferencesHelper(app, "game");
        writer.putValue("name", "Joe");
        writer.putInt("level", 3);

        // A second helper with the same name reads what the first one wrote.
        SharedPreferencesHelper reader = new SharedPreferencesHelper(app, "game");
        assertEquals("Joe", reader.getValue("name", "none"));
        assertEquals(3, reader.getInt("level", 0));
        assertEquals("none", reader.getValue("missing", "none"));
        assertEquals(-1, reader.getInt("missing", -1));
    }
}
