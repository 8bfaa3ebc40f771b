/*
 * Hashes a string's UTF-8 bytes with MD5 or SHA-1 through one shared helper and returns the digest
 * as lowercase hex, two characters per byte.
 */
package veltatia.salewell.mobile.libs;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具类
 *
 */
public class MD5 {
	
	/**
	 * MD5摘要
	 * @param str  UTF-8编码的字符串
	 * @return 32位小写十六进制字符串
	 */
	public static String md5(String str) {
		return digest("MD5", str);
	}
	
	/**
	 * SHA1摘要
	 * @param str  UTF-8编码的字符串
	 * @return 40位小写十六进制字符串
	 */
	public static String SHA1(String str) {
		return digest("SHA-1", str);
	}
	
	private static String digest(String algorithm, String str) {
		StringBuffer sb = new StringBuffer();
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			byte[] bytes = md.digest(str.getBytes("utf-8"));
			for (byte b : bytes) {
				// Masking gives an int in 0..255, so byte -1 prints as ff.
				sb.append(String.format("%02x", b & 0xff));
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Both exceptions come before anything is appended, so a failure returns an empty string.
		return sb.toString();
	}
}
