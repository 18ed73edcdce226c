/*
 * Declares an empty public class in the image package, with no fields or methods.
 */
package com.velsalia.sqramble.image;

public class Flipper {
}
