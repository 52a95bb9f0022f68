package com.lambda.common.http;

import static org.junit.Assert.*;

import com.blankj.utilcode.util.Utils;
import java.io.NotSerializableException;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceTest {
    private static final KProperty<?> P = Reflection.mutableProperty1(
            new MutablePropertyReference1Impl(PreferenceTest.class, "x", "getX()Ljava/lang/Object;", 0));

    @Before
    public void init() {
        Utils.init(RuntimeEnvironment.getApplication());
    }

    private static <T> void roundTrip(String key, T def, T value) {
        Preference<T> pref = new Preference<>(key, def);
        assertEquals(def, pref.getValue(null, P));
        pref.setValue(null, P, value);
        assertEquals(value, new Preference<>(key, def).getValue(null, P));
        pref.clearPreference(key);
        assertEquals(def, pref.getValue(null, P));
    }

    @Test
    public void roundTripsEachTypeAndClears() {
        roundTrip("pref.long", 1L, 2L);
        roundTrip("pref.string", "d", "v");
        roundTrip("pref.int", 1, 2);
        roundTrip("pref.bool", false, true);
        roundTrip("pref.float", 1f, 2.5f);
        roundTrip("pref.double", 1.5, -2.25e300);
    }

    @Test
    public void rejectsNullPropertyAndUnserializableValue() {
        Preference<Object> pref = new Preference<>("pref.object", 0.5);
        assertThrows(NullPointerException.class, () -> pref.getValue(null, null));
        assertThrows(NullPointerException.class, () -> pref.setValue(null, null, 1.0));
        assertThrows(NotSerializableException.class, () -> pref.setValue(null, P, new Object()));
    }
}
