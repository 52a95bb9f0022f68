/*
 * Checks which bundle entries AppEvent keeps as parameters and how toMap lays out its fields.
 * Booleans, ints, strings and the string, Integer, int and mixed arrays are kept. An empty array,
 * a Date array, a lone Date, a nested Bundle and a null string are dropped.
 */
package com.lambda.common.event.core;

import static org.junit.Assert.*;

import android.os.Bundle;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppEventTest {
    @Test
    public void bundleKeepsOnlyScalarsAndScalarArrays() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("bool", true);
        bundle.putInt("int", 3);
        bundle.putString("string", "s");
        bundle.putStringArray("strings", new String[] {"a"});
        bundle.putSerializable("numbers", new Integer[] {1, 2});
        bundle.putSerializable("mixed", new Serializable[] {"a", new Date()});
        bundle.putIntArray("ints", new int[] {1});
        bundle.putStringArray("empty", new String[0]);
        bundle.putSerializable("dates", new Date[] {new Date()});
        bundle.putSerializable("date", new Date());
        bundle.putBundle("nested", new Bundle());
        bundle.putString("null", null);

        AppEvent event = new AppEvent("id", 5L, 1, "ev", true, bundle);
        Map<String, Object> param = event.getParam();
        assertEquals(new HashSet<>(Arrays.asList("bool", "int", "string", "strings", "numbers", "mixed", "ints")),
                param.keySet());
        // The int stays an Integer rather than being widened or turned into text.
        assertEquals(3, param.get("int"));

        Map<String, Object> map = event.toMap();
        // Keys come out in constructor order under short names, with the filtered parameters under
        // data.
        assertEquals(Arrays.asList("eid", "ts", "cat", "event", "dbg", "data"), Arrays.asList(map.keySet().toArray()));
        assertEquals(Arrays.asList("id", 5L, 1, "ev", true, param), Arrays.asList(map.values().toArray()));
    }
}
