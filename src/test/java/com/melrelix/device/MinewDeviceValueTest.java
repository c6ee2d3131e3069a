/*
 * Checks how MinewDeviceValue.index fills the other forms of a value from the one it is given. A
 * null or empty name becomes "N/A" both as text and as bytes. An int also yields its float and
 * text forms. A float truncates toward zero as an int, so -1.5 gives -1. A boolean gives 1 and
 * "true".
 */
package com.melrelix.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrelix.device.enums.ValueIndex;

import org.junit.Test;

public class MinewDeviceValueTest {

    @Test
    public void missingNameBecomesNotAvailable() {
        for (String name : new String[] {null, ""}) {
            MinewDeviceValue value = MinewDeviceValue.index(ValueIndex.ValueIndex_Name, name);
            assertEquals("N/A", value.getStringValue());
            assertArrayEquals("N/A".getBytes(), value.getDataValue());
        }
    }

    @Test
    public void eachKindFillsItsForms() {
        MinewDeviceValue rssi = MinewDeviceValue.index(ValueIndex.ValueIndex_Rssi, -60);
        assertEquals(-60f, rssi.getFloatValue(), 0f);
        assertEquals("-60", rssi.getStringValue());
        MinewDeviceValue distance = MinewDeviceValue.index(ValueIndex.ValueIndex_Distance, -1.5f);
        assertEquals(-1, distance.getIntValue());
        assertEquals("-1.5", distance.getStringValue());
        MinewDeviceValue bound = MinewDeviceValue.index(ValueIndex.ValueIndex_Bind, true);
        assertTrue(bound.isBool());
        assertEquals(1, bound.getIntValue());
        assertEquals("true", bound.getStringValue());
    }
}
