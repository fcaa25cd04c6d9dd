/*
 * For every nested class of the kept androidx.cardview.R, looks up each static field by name in
 * the matching nested class of com.quasavo.mtestm.R and compares values. int arrays are compared
 * element by element. The total count guards the loop against checking fewer fields.
 */
package com.quasavo.mtestm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import org.junit.Test;

/** The hand-kept androidx.cardview.R must agree with the ids aapt gives the app (res/values/public.xml pins them). */
public class PinnedIdsTest {
    @Test
    public void cardViewIdsMatchTheResourceTable() throws Exception {
        int checked = 0;
        for (Class<?> kept : androidx.cardview.R.class.getDeclaredClasses()) {
            // If the app's R has no nested class of the same name, ClassNotFoundException fails
            // the test.
            Class<?> built = Class.forName("com.quasavo.mtestm.R$" + kept.getSimpleName());
            for (Field f : kept.getDeclaredFields()) {
                Object want = f.get(null);
                Object got = built.getField(f.getName()).get(null);
                if (want instanceof int[]) {
                    assertArrayEquals(f.getName(), (int[]) want, (int[]) got);
                } else {
                    assertEquals(f.getName(), want, got);
                }
                checked++;
            }
        }
        // The fixed total of 37 catches a loop that checked fewer fields, such as one over no
        // nested classes, which would otherwise pass.
        assertEquals(37, checked);
    }
}
