/*
 * Kotlin property delegate that stores one value in the default SPUtils shared preferences under a
 * fixed key, reading back either the stored value or the default. getValue and setValue route to
 * findPreference and putPreference, which choose the typed SPUtils getter or setter from the
 * runtime class of the default or of the new value. Long, String, Integer, Boolean and Float are
 * stored natively; anything else goes through Java serialization. The clearPreference methods act
 * on the whole default store or on any single key, not only on this delegate's name.
 */
package com.lambda.common.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.SPUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import kotlin.jvm.internal.Intrinsics;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

public final class Preference<T> implements ReadWriteProperty<Object, T> {

    @NonNull
    private final String name;

    @NonNull
    private final T defaultValue;

    @NonNull
    public final T getDefault() {
        return defaultValue;
    }

    @NonNull
    public final String getName() {
        return name;
    }

    @Override
    @NonNull
    public T getValue(@Nullable Object thisRef, @Nullable KProperty<?> property) {
        Intrinsics.checkNotNullParameter(property, "property");
        // The default is passed along so that its runtime type selects the getter; the property
        // argument is used only for the null check.
        return this.findPreference(this.name, this.defaultValue);
    }

    public void setValue(@Nullable Object thisRef, @Nullable KProperty<?> property, @Nullable T value) {
        Intrinsics.checkNotNullParameter(property, "property");
        this.putPreference(this.name, value);
    }

    public final void clearPreference() {
        SPUtils.getInstance()
                .clear();
    }


    public final void clearPreference(@NonNull String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        SPUtils.getInstance()
                .remove(key);
    }

    @SuppressWarnings("unchecked")
    private final <A> A findPreference(String name, A defaultValue) {
        Object res = null;
        SPUtils pref = SPUtils.getInstance();

        if (pref != null) {
            // Branching on the default's type means a key must be read with a default of the same
            // type it was written with; for example Preference("gaid", "") always takes the
            // getString branch.
            if ((defaultValue instanceof Long)) {
                res = pref.getLong(name, ((Number)defaultValue)
                        .longValue());
            } else if ((defaultValue instanceof String)) {
                res = pref.getString(name, (String)defaultValue);
            } else if ((defaultValue instanceof Integer)) {
                res = pref.getInt(name, ((Number)defaultValue)
                        .intValue());
            } else if ((defaultValue instanceof Boolean)) {
                res = pref.getBoolean(name, ((Boolean)defaultValue)
                        .booleanValue());
            } else if ((defaultValue instanceof Float)) {
                res = pref.getFloat(name, ((Number)defaultValue)
                        .floatValue());
            } else {
                // Other types are stored as URL-encoded Java serialization
                String data = pref.getString(name, this.serialize(defaultValue));
                if (data != null) {
                    res = deSerialization(data);
                }
            }
        }

        // Falls back to an empty string when nothing could be read
        return res != null ? (A) res : (A) "";
    }

    private final <A> void putPreference(String name, A value) {
        SPUtils pref = SPUtils.getInstance();
        if (pref == null) {
            return;
        }

        // The type comes from the value, not from the default; a null value matches no instanceof
        // branch and is serialized.
        if (value instanceof Long) {
            pref.put(name, ((Number)value).longValue());
        } else if (value instanceof String) {
            pref.put(name, (String)value);
        } else if (value instanceof Integer) {
            pref.put(name, ((Number)value).intValue());
        } else if (value instanceof Boolean) {
            pref.put(name, ((Boolean)value).booleanValue());
        } else if (value instanceof Float) {
            pref.put(name, ((Number)value).floatValue());
        } else {
            String data = serialize(value);
            pref.put(name, data);
        }

    }

    private final <A> String serialize(A value) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(value);
            // ISO-8859-1 maps each byte to exactly one char, so the bytes survive the round trip,
            // and URL encoding turns them into printable text; deSerialization undoes both steps
            // in reverse order.
            String rawStr = byteArrayOutputStream.toString("ISO-8859-1");
            String serStr = URLEncoder.encode(rawStr, "UTF-8");
            objectOutputStream.close();
            byteArrayOutputStream.close();
            return serStr;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    @SuppressWarnings("unchecked")
    private final <A> A deSerialization(String str) {
        try {
            String redStr = URLDecoder.decode(str, "UTF-8");
            byte[] bytes = redStr.getBytes(Charset.forName("ISO-8859-1"));
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            Object obj = objectInputStream.readObject();
            objectInputStream.close();
            byteArrayInputStream.close();
            return (A)obj;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws E {
        // The cast is erased at runtime, so the original throwable propagates unchanged; the
        // declared return type only lets callers write throw rethrowUnchecked(e).
        throw (E) thrown;
    }

    public Preference(@NonNull String name, T defaultValue) {
        super();
        Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
        this.defaultValue = defaultValue;
    }
}
