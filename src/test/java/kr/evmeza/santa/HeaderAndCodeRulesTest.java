/*
 * Checks that CreativeOrientation.fromHeader accepts the lower-case "l" and the upper-case "P",
 * and falls back to DEVICE for a null or unknown header value.
 */
package kr.evmeza.santa;

import static org.junit.Assert.assertEquals;

import kr.evmeza.santa.common.CreativeOrientation;

import org.junit.Test;

public class HeaderAndCodeRulesTest {
    @Test
    public void orientationHeadersFallBackToTheDevice() {
        assertEquals(CreativeOrientation.LANDSCAPE, CreativeOrientation.fromHeader("l"));
        assertEquals(CreativeOrientation.PORTRAIT, CreativeOrientation.fromHeader("P"));
        assertEquals(CreativeOrientation.DEVICE, CreativeOrientation.fromHeader(null));
        assertEquals(CreativeOrientation.DEVICE, CreativeOrientation.fromHeader("x"));
    }
}
