package com.cytevik.www.util;

import java.math.BigInteger;

public class XorCodecBackup {
	public static final String encrypt(String plain) {
		if (plain == null) {
			return "";
		}
		if (plain.length() == 0) {
			return "";
		}
		BigInteger p = new BigInteger(plain.getBytes());
		BigInteger k = new BigInteger("1988111810211978474638292");
		BigInteger xored = k.xor(p);
		return xored.toString(16);
	}
	public static final String decrypt(String cipher) {
		if (cipher == null) {
			return "";
		}
		if (cipher.length() == 0) {
			return "";
		}
		String plain = "";
		BigInteger k = new BigInteger("1988111810211978474638292");
		try {
			BigInteger c = new BigInteger(cipher, 16);
			plain = new String(c.xor(k).toByteArray());
		} catch (Exception e) {
		}
		return plain;
	}
}
