/*
 * Holds a single table of province codes, read by index in the same order as the province string
 * array.
 */
package com.cytevik.pay;

public class PayConstants {
	// One code per entry of @array/provinces, same order; position 0 is the prompt.
	public static int[] provinceids = {0,
			11, 12, 13, 14, 15, 21, 22, 23, 31, 32, 33, 34, 35, 36, 37,
			41, 42, 43, 44, 45, 46, 50, 51, 52, 53, 54, 61, 62, 63, 64, 65};
}
