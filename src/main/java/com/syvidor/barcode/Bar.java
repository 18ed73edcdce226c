package com.syvidor.barcode;

public class Bar {
// Corresponding bar from a slot or bulk image
	
	int x; // leftest x
	/**
	 * Width in pixels, counted from x.
	 */
	int width; // how wide
	
	public Bar(int x, int width) {
		this.x = x;
		this.width = width;
	}
}
