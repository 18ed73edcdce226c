package com.syvidor.barcode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes UPC-A symbols: 95 modules drawn as 30 dark bars, a guard 101, six digits in L code, a
 * middle guard 01010, six digits in R code and a guard 101. The twelfth digit is the check digit.
 */
public class UPCADecoder extends BarCodeDecoder {

	static final int BARS = 30, MODULES = 95;
	/**
	 * The L code of each digit, seven modules, 1 for dark; a digit's R code is its complement.
	 */
	static final List<String> L_CODES = Arrays.asList("0001101", "0011001", "0010011", "0111101",
			"0100011", "0110001", "0101111", "0111011", "0110111", "0001011");

	@Override
	public String[] decode(Bar[] bars, int barCount, boolean includeCheckDigits, BarCodeDecoderListener listener) {
		abortedByListener = false;
		List<String> codes = new ArrayList<String>();
		// Each try needs 30 bars from i on, so a row with fewer than 30 bars decodes nothing, and
		// the last try starts at barCount - 30.
		for (int i = 0; i + BARS <= barCount; i++) {
			if (listener != null && !listener.progress(i, barCount)) {
				abortedByListener = true;
				break;
			}
			String digits = decodeAt(bars, i);
			if (digits == null) continue;
			String code = includeCheckDigits ? digits : digits.substring(0, 11);
			codes.add(code);
			originsx.put(code, bars[i].x);
			i += BARS - 1; // the next symbol starts after this one's last bar
		}
		return codes.toArray(new String[0]);
	}

	/**
	 * Reads the 12 digits of the symbol whose first bar is bars[first], or returns null when those
	 * bars are no UPC-A symbol or its check digit does not hold.
	 */
	String decodeAt(Bar[] bars, int first) {
		int start = bars[first].x;
		Bar last = bars[first + BARS - 1];
		// One module is the symbol's span over 95. Bars drawn 3 pixels per module from x = 10 end
		// at 295, giving (295 - 10) / 95 = 3.0.
		double module = (last.x + last.width - start) / (double) MODULES;
		char[] modules = new char[MODULES];
		Arrays.fill(modules, '0');
		for (int k = first; k < first + BARS; k++) {
			int from = (int) Math.round((bars[k].x - start) / module);
			int to = (int) Math.round((bars[k].x + bars[k].width - start) / module);
			for (int m = from; m < to && m < MODULES; m++) {
				modules[m] = '1';
			}
		}
		String s = new String(modules);
		// The guards sit at modules 0-2, 45-49 and 92-94: 3 + 6 * 7 = 45 and 50 + 6 * 7 = 92.
		if (!s.startsWith("101") || !s.startsWith("01010", 45) || !s.endsWith("101")) return null;
		StringBuilder digits = new StringBuilder();
		int sum = 0;
		for (int d = 0; d < 12; d++) {
			// Left digits start at module 3 and right digits at 50, just after the middle guard.
			int at = d < 6 ? 3 + 7 * d : 50 + 7 * (d - 6);
			String symbol = s.substring(at, at + 7);
			if (d >= 6) {
				symbol = symbol.replace('0', 'x').replace('1', '0').replace('x', '1');
			}
			int digit = L_CODES.indexOf(symbol);
			if (digit < 0) return null;
			digits.append(digit);
			sum += d % 2 == 0 ? 3 * digit : digit; // odd positions, counted from 1, weigh 3
		}
		// For 036000291452 the weighted sum is 3 * 14 + 18 = 60, so it holds; a last digit of 3
		// gives 61 and the symbol is dropped.
		return sum % 10 == 0 ? digits.toString() : null;
	}
}
