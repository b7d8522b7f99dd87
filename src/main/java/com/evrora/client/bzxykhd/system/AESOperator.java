/*
 * Encrypts and decrypts the text exchanged with the back end: UTF-8 bytes go through AES in CBC
 * mode with PKCS5 padding under a fixed key and IV, and the result travels as Base64. Each call
 * builds its own Cipher, so the shared instance keeps no cipher state between calls.
 */
package com.evrora.client.bzxykhd.system;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding between the app and its back end, the text in Base64.
 */
public class AESOperator {
	private static final String KEY = "bzxykhdClientKey";
	private static final String IV = "bzxykhdClientIv0";

	public static AESOperator instance = new AESOperator();

	public static AESOperator getInstance() {
		return instance;
	}

	public String encrypt(String value) throws Exception {
		// NO_WRAP keeps the Base64 on one line, while decrypt's DEFAULT flag also accepts text
		// with line breaks.
		return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public String decrypt(String value) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(value, Base64.DEFAULT)), "UTF-8");
	}

	private Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"), new IvParameterSpec(IV.getBytes("UTF-8")));
		return cipher;
	}
}
