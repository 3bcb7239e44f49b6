package com.torberel.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Password digests as the account server expects them: MD5, in lower-case hex.
 */
public class DigestUtil {

	public static String digest(byte[] data) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(data);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < d.length; i++)
				sb.append(Integer.toHexString((d[i] & 0xff) | 0x100).substring(1));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.toString());
		}
	}
}
