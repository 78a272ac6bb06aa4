/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, carrying the ciphertext
 * as Base64 text without line breaks. Both directions build the key through buildKey. As a result,
 * text encrypted with one key decrypts only with a key whose first 16 UTF-8 bytes match. Failures
 * show up in the return value, never as thrown exceptions.
 */
package com.cyveno.client.market.util;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 对称加解密工具(AES)，密文为Base64字符串。<br>
 * key为空时使用默认密钥，服务端生成的token使用同一默认密钥。
 */
public class Encrypt {
	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	private static final String DEFAULT_KEY = "cyveno.market.key";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * 加密
	 * 
	 * @param plain 明文
	 * @param key 密钥，为空时使用默认密钥
	 * @return Base64密文，失败时返回null
	 */
	public static String encrypt(String plain, String key) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, buildKey(key));
			// A null plain throws inside the try, so it also yields null.
			byte[] data = cipher.doFinal(plain.getBytes(UTF8));
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 解密
	 * 
	 * @param text Base64密文
	 * @param key 密钥，为空时使用默认密钥
	 * @return 明文，失败时返回空字符串
	 */
	public static String decrypt(String text, String key) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, buildKey(key));
			byte[] data = cipher.doFinal(Base64.decode(text, Base64.NO_WRAP));
			return new String(data, UTF8);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** 密钥取UTF-8字节的前16位，不足时补0 */
	private static SecretKeySpec buildKey(String key) {
		if (key == null || key.length() == 0) {
			key = DEFAULT_KEY;
		}
		// For example, a 5-byte key fills keyBytes[0..4] and leaves the other 11 bytes at 0. A
		// 20-byte key is cut to its first 16 bytes, so keys that share those bytes act as the same
		// key. The fixed 16-byte length always gives AES-128.
		byte[] keyBytes = new byte[16];
		byte[] src = key.getBytes(UTF8);
		System.arraycopy(src, 0, keyBytes, 0, Math.min(src.length, keyBytes.length));
		return new SecretKeySpec(keyBytes, ALGORITHM);
	}
}
