package com.syvidor.barcode;

/**
 * Told of a decoder's progress through a row of bars; it can stop the decode.
 */
public interface BarCodeDecoderListener {

	/**
	 * Called before the decoder tries a symbol that starts at a bar.
	 * @param bar The index of that bar.
	 * @param barCount The number of bars in the row.
	 * @return True to go on decoding, false to stop.
	 */
	boolean progress(int bar, int barCount);
}
