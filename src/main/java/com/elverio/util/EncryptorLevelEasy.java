package com.elverio.util;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Token format: Base64 URL-safe, unwrapped, of a 12-byte IV (random for values, derived from the
 * name for names) followed by the GCM ciphertext and tag.
 */
public class EncryptorLevelEasy {

	private static final int KEY_LENGTH_BITS = 128; // AES-128 bit key
	private static final int KEY_LENGTH_BYTES = 16; // AES-128 bit key
	private static final String IV = "asobo";
	private static final int IV_LENGTH_BYTES = 12; // GCM IV長

	// 暗号化
	public static String encrypt(String plaintext, Key key) {
		byte[] iv = new byte[IV_LENGTH_BYTES];
		new SecureRandom().nextBytes(iv);
		return encrypt(plaintext, key, iv);
	}

	/**
	 * Encrypts a preference name. The IV is derived from the name and the key, so the same name
	 * always gives the same stored name and can be looked up again.
	 */
	public static String encryptName(String name, Key key) {
		if (name == null)
			return null;
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getEncoded(), "HmacSHA256"));
			byte[] iv = new byte[IV_LENGTH_BYTES];
			System.arraycopy(mac.doFinal(name.getBytes()), 0, iv, 0, IV_LENGTH_BYTES);
			return encrypt(name, key, iv);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	private static String encrypt(String plaintext, Key key, byte[] iv) {
		LogWrapper.logDebug("encrypt %%");

		if (plaintext == null)
			return null;

		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

			// getBytes and new String in decrypt both use the platform default charset, so both
			// sides must share it.
			byte[] encrypted = cipher.doFinal(plaintext.getBytes());
			// 先頭にIVを付加する
			byte[] bytes = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, bytes, 0, iv.length);
			System.arraycopy(encrypted, 0, bytes, iv.length, encrypted.length);
			return android.util.Base64.encodeToString(bytes, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);

		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	// 復号化
	public static String decrypt(String ciphertext, Key key) {
		LogWrapper.logDebug("decrypt %% "+ciphertext);

		if (ciphertext == null)
			return null;

		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

			byte[] data = android.util.Base64.decode(ciphertext, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
			// A new-format token has at least 12 IV bytes plus a 16-byte tag. If it fails to
			// decrypt, the whole data is retried below with the fixed IV.
			if (data.length > IV_LENGTH_BYTES) {
				try {
					// 先頭のIVを使って復号
					cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH_BYTES));
					byte[] bytes = cipher.doFinal(data, IV_LENGTH_BYTES, data.length - IV_LENGTH_BYTES);
					return new String(bytes);
				} catch (GeneralSecurityException e) {
					// 旧形式のデータとして復号する
				}
			}

			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV.getBytes()));

			byte[] bytes = cipher.doFinal(data);
			return new String(bytes);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	// 鍵の生成
	public static Key generateKey() {
		try {
			KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");

			keyGenerator.init(KEY_LENGTH_BITS, SecureRandom.getInstance("SHA1PRNG"));

			return keyGenerator.generateKey();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
