package com.syvidor.barcode;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract base class for barcode decoders.
 */
public abstract class BarCodeDecoder {
	
	/**
	 * Filled by subclasses during decode; keyed by decoded line.
	 */
	Map<String, Integer> originsx = new HashMap<String, Integer>(); // X origin for each decoded line
	protected boolean abortedByListener = false;

		
	/**
	 * Decode a row of bars, using all of the bars in the array.
	 * @param bars The bars to decode.
	 * @param includeCheckDigits Whether check digits are included in the result.
	 * @param listener The listener that will be sent decoding progress messages, or null if no listener.
	 * @return The decoded codes.
	 */
	public String[] decode(Bar[] bars, boolean includeCheckDigits, BarCodeDecoderListener listener) {
		// Uses every element, so the array must hold no trailing unused slots.
		return decode(bars, bars.length, includeCheckDigits, listener);
	}
	
	/**
	 * Decode a row of bars.
	 * @param bars The bars to decode.
	 * @param barCount The number of bars to process, from bars[0] to bars[barCount - 1].
	 * @param includeCheckDigits Whether check digits are included in the result.
	 * @param listener The listener that will be sent decoding progress messages, or null if no listener.
	 * @return The decoded codes.
	 */
	public abstract  String[] decode(Bar[] bars, int barCount, boolean includeCheckDigits, BarCodeDecoderListener listener);
	
	/**
	 * After decoding, return where we were in the image (x) for a specified line 
	 * @param what
	 * @return the leftest position in the image, or -1 if unknown
	 */
	public int getOrigin(String what) {
		Integer origin = originsx.get(what);
		if (origin == null) return -1;
		return origin;
	}
	

	/**
	 * Returns true if the BarCodeDecoderListener explicitly aborted the previous 
	 * "decode(...)" call.
	 * @return True if the BarCodeDecoderListener explicitly aborted the previous 
	 * "decode(...)" call, and false otherwise.
	 */
	public boolean getAbortedByListener() {
		return this.abortedByListener;
	}
}
