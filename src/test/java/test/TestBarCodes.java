/*
 * Builds UPC-A rows by hand and feeds them to the decoder. symbol turns 12 digits into 95 modules,
 * and bars turns modules into 3-pixel Bar runs. The tests check decoded codes, check-digit
 * rejection, origins and listener aborts. One test scans 16 PNG files through the full image
 * scanner.
 */
package test;

import com.syvidor.barcode.Bar;
import com.syvidor.barcode.Entity;
import com.syvidor.barcode.UPCADecoder;
import com.velsalia.sqramble.image.BarCodeScannerX;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import org.junit.Test;

public class TestBarCodes {

	static final String[] L_CODES = {"0001101", "0011001", "0010011", "0111101", "0100011",
			"0110001", "0101111", "0111011", "0110111", "0001011"};

	/** The 95 modules of a UPC-A symbol of 12 digits, check digit included as given. */
	static String symbol(String digits) {
		// This is the leading guard. The loop then adds six L codes, the middle guard after digit
		// index 5, six complemented R codes and the closing guard.
		StringBuilder s = new StringBuilder("101");
		for (int d = 0; d < 12; d++) {
			String code = L_CODES[digits.charAt(d) - '0'];
			s.append(d < 6 ? code : code.replace('0', 'x').replace('1', '0').replace('x', '1'));
			if (d == 5) s.append("01010");
		}
		return s.append("101").toString();
	}

	/** The dark bars of modules of 3 pixels each, the first module at pixel x. */
	static List<Bar> bars(String modules, int x, List<Bar> bars) {
		for (int m = 0; m < modules.length(); m++) {
			if (modules.charAt(m) == '0') continue;
			int start = m;
			while (m < modules.length() && modules.charAt(m) == '1') m++;
			// Each run of 1s becomes one bar; for example, modules 101 at x = 10 give bars at 10
			// and 16, each 3 wide.
			bars.add(new Bar(x + 3 * start, 3 * (m - start)));
		}
		return bars;
	}

	@Test
	public void testDigitImagesReadAsTheirNumbers() throws Exception {
		for (int n = 0; n < 16; n++) {
			BarCodeScannerX scanner = new BarCodeScannerX(String.format("www/digits/upc-a_%011d.png", n), 4);
			List<Entity> codes = scanner.getCodes();
			assertEquals(1, codes.size());
			assertEquals(n, codes.get(0).getNumber());
		}
	}

	@Test
	public void testCheckDigitAndSymbolsSideBySide() {
		UPCADecoder decoder = new UPCADecoder();
		// The symbols are 95 * 3 = 285 pixels wide, so the first ends at 295, well before the
		// second starts at 400.
		List<Bar> row = bars(symbol("036000291452"), 10, new ArrayList<Bar>());
		bars(symbol("000000000017"), 400, row);
		Bar[] bars = row.toArray(new Bar[0]);
		assertArrayEquals(new String[] {"036000291452", "000000000017"}, decoder.decode(bars, true, null));
		// Without check digits, the 11-digit codes are also the keys that getOrigin looks up.
		assertArrayEquals(new String[] {"03600029145", "00000000001"}, decoder.decode(bars, false, null));
		assertEquals(10, decoder.getOrigin("03600029145"));
		assertEquals(400, decoder.getOrigin("00000000001"));
		// The correct digits weigh to 3 * 14 + 18 = 60; a last digit of 3 makes 61, so decodeAt
		// returns null.
		Bar[] wrongCheckDigit = bars(symbol("036000291453"), 10, new ArrayList<Bar>()).toArray(new Bar[0]);
		assertEquals(0, decoder.decode(wrongCheckDigit, true, null).length);
	}

	@Test
	public void testListenerStopsDecode() {
		UPCADecoder decoder = new UPCADecoder();
		Bar[] bars = bars(symbol("036000291452"), 10, new ArrayList<Bar>()).toArray(new Bar[0]);
		// A listener that refuses at bar 0 stops the loop before any symbol is tried.
		assertEquals(0, decoder.decode(bars, true, (bar, barCount) -> false).length);
		assertTrue(decoder.getAbortedByListener());
		assertEquals(1, decoder.decode(bars, true, (bar, barCount) -> true).length);
		assertFalse(decoder.getAbortedByListener());
	}
}
