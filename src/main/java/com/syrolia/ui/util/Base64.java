/*
 * Static pass-throughs to android.util.Base64; decode throws IllegalArgumentException on malformed
 * input.
 */
package com.syrolia.ui.util;

/**
 * Base64 with the flags of android.util.Base64, to which it hands on.
 */
public class Base64 {

	public static byte[] encode(byte[] input, int flags) {
		return android.util.Base64.encode(input, flags);
	}

	public static byte[] decode(byte[] input, int flags) {
		return android.util.Base64.decode(input, flags);
	}
}
