/*
 * Checks what BreakUrlMachining.machiningUrl returns for an encoded jump URL, for a value holding
 * a second equals sign, and for empty input.
 */
package com.zalnotra.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BreakUrlMachiningTest {

    @Test
    public void decodesJumpUrlAndReEncodesItsValue() {
        // The value is wrapped in an encoded &quot; entity, which the expected result turns into
        // %22.
        String url = "jump%3D%26quot%3Bhttp%3A%2F%2Fa.b%2Fc%26quot%3B";
        assertEquals("jump=%22http%3A%2F%2Fa.b%2Fc%22", BreakUrlMachining.machiningUrl(url));
    }

    @Test
    public void valueHoldingItsOwnEqualsSignGivesEmpty() {
        assertEquals("", BreakUrlMachining.machiningUrl("jump%3Dhttp%3A%2F%2Fa.b%2F%3Fx%3D1"));
        assertEquals("", BreakUrlMachining.machiningUrl(""));
    }
}
