/*
 * Checks the array helpers from Java, using collections whose size() disagrees with their iterator
 * to show that the helpers go by what the iterator yields. It also checks that getJavaObjectType
 * boxes only primitive classes.
 */
package app;

import static app.collections.CollectionArraysKt.toArray;
import static app.collections.CollectionArraysKt.toArrayInto;
import static org.junit.Assert.*;

import app.dravodor.JavaClassMappingKt;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import kotlin.jvm.JvmClassMappingKt;
import org.junit.Test;

public class CollectionsTest {
    /**
     * A collection that reports the given size but iterates the given items, so the two can
     * disagree.
     */
    private static Collection<Object> claiming(int size, Object... items) {
        return new AbstractCollection<Object>() {
            public Iterator<Object> iterator() {
                return Arrays.asList(items).iterator();
            }

            public int size() {
                return size;
            }
        };
    }

    @Test
    public void toArrayCopiesSharesEmptyAndFollowsTheIterator() {
        Object[] empty = toArray(Collections.emptyList());
        assertEquals(0, empty.length);
        // Nothing to iterate gives back the same empty array, even when size claims three.
        assertSame(empty, toArray(claiming(3)));
        assertArrayEquals(new Object[] {"a", 1}, toArray(List.of("a", 1)));
        // The iterator decides the length: two items under a claimed five give two slots, and four
        // under a claimed one give four.
        assertArrayEquals(new Object[] {"a", "b"}, toArray(claiming(5, "a", "b")));
        assertArrayEquals(new Object[] {"a", "b", "c", "d"}, toArray(claiming(1, "a", "b", "c", "d")));
    }

    @Test
    public void toArrayIntoFillsOrAllocates() {
        String[] big = {"x", "x", "x", "x"};
        // A big enough array is filled in place and the slot right after the last item is set to
        // null; later slots keep their values.
        assertSame(big, toArrayInto(List.of("a", "b"), big));
        assertArrayEquals(new String[] {"a", "b", null, "x"}, big);
        String[] exact = new String[2];
        assertSame(exact, toArrayInto(List.of("a", "b"), exact));
        assertArrayEquals(new String[] {"a", "b"}, exact);
        String[] kept = {"x", "y"};
        // Even an empty list nulls the first slot of the given array.
        assertSame(kept, toArrayInto(List.of(), kept));
        assertArrayEquals(new String[] {null, "y"}, kept);

        // Too small an array is replaced by a new one of the same component type, String[] here.
        Object[] grown = toArrayInto(List.of("a", "b", "c"), new String[1]);
        assertEquals(String[].class, grown.getClass());
        assertArrayEquals(new String[] {"a", "b", "c"}, grown);
        // The claimed five outgrows the one-slot array, and the result is still cut to the two
        // items actually iterated.
        Object[] trimmed = toArrayInto(claiming(5, "a", "b"), new String[1]);
        assertEquals(String[].class, trimmed.getClass());
        assertArrayEquals(new String[] {"a", "b"}, trimmed);
        assertThrows(NullPointerException.class, () -> toArrayInto(List.of(), null));
    }

    @Test
    public void javaObjectTypeBoxesPrimitivesOnly() {
        // Primitive int and void map to their wrapper classes; String is already an object type
        // and stays as it is.
        Class<?>[][] cases = {{int.class, Integer.class}, {void.class, Void.class}, {String.class, String.class}};
        for (Class<?>[] c : cases) {
            assertEquals(c[1], JavaClassMappingKt.getJavaObjectType(JvmClassMappingKt.getKotlinClass(c[0])));
        }
    }
}
