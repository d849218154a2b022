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

    @Test
    public void unknownAdTypeCodesAreUnknown() {
        assertEquals(AdType.ADTYPE_VIDEO, AdType.get(4));
        assertEquals(AdType.ADTYPE_UNKNOWN, AdType.get(99));
        assertEquals(AdType.ADTYPE_UNKNOWN, AdType.get(-1));
    }
}
