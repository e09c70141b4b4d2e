/*
 * Builds five dummy frames and annotates them, keeping two. The text must end with the count of
 * frames left out, 5 minus 2, which is 3.
 */
package com.ralverix.townextend.debug;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ModTracerTest {

    @Test
    void annotateCountsTheFramesLeftOut() {
        StackTraceElement[] stack = new StackTraceElement[5];
        for (int i = 0; i < stack.length; i++) stack[i] = new StackTraceElement("a.B", "m" + i, "B.java", i);
        String text = ModTracer.annotate(stack, 2, false);
        assertTrue(text.endsWith("(3 lineas mas)"), text);
    }
}
