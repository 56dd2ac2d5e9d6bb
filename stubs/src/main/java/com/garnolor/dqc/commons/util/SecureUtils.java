// Stand-in for the platform's secret encryption (com.garnolor.dqc.commons.util.SecureUtils).
package com.garnolor.dqc.commons.util;

import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of secrets such as passwords kept in configuration files. An encrypted
 * value is ASCII text "{CIPHER}" followed by Base64 of a random IV and the CBC/PKCS5-padded
 * cipher text of the UTF-8 value, e.g. "{AES}3q2+7w...". The key is derived from a built-in
 * passphrase (SHA-256, first 16 bytes), so any installation can read what another wrote.
 */
public class SecureUtils {
	private static final String DEFAULT_CIPHER = "AES";
	private static final String PASSPHRASE = "dqc.commons.secure.v1";
	private static final Pattern ENCRYPTED = Pattern.compile("\\{([A-Za-z0-9]+)\\}([A-Za-z0-9+/]+={0,2})");

	/**
	 * Encrypts value with the named JCA block cipher taking a 128-bit key ("AES" when null).
	 */
	public static String encryptString(String value, String cipherName) {
		String name = cipherName != null ? cipherName : DEFAULT_CIPHER;
		try {
			Cipher cipher = Cipher.getInstance(name + "/CBC/PKCS5Padding");
			byte[] iv = new byte[cipher.getBlockSize()];
			new SecureRandom().nextBytes(iv);
			cipher.init(Cipher.ENCRYPT_MODE, key(name), new IvParameterSpec(iv));
			byte[] data = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			byte[] out = ByteBuffer.allocate(iv.length + data.length).put(iv).put(data).array();
			return "{" + name + "}" + Base64.getEncoder().encodeToString(out);
		} catch (GeneralSecurityException e) {
			throw new WrappingRuntimeException("Cannot encrypt with " + name, e);
		}
	}

	/**
	 * Decrypts a value made by {@link #encryptString(String, String)}. Any other value (a plain
	 * password, null) is returned unchanged.
	 */
	public static String decryptString(String value) {
		Matcher m = value == null ? null : ENCRYPTED.matcher(value);
		if (m == null || !m.matches()) {
			return value;
		}
		String name = m.group(1);
		try {
			Cipher cipher = Cipher.getInstance(name + "/CBC/PKCS5Padding");
			byte[] in = Base64.getDecoder().decode(m.group(2));
			int ivLength = cipher.getBlockSize();
			cipher.init(Cipher.DECRYPT_MODE, key(name), new IvParameterSpec(in, 0, ivLength));
			return new String(cipher.doFinal(in, ivLength, in.length - ivLength), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new WrappingRuntimeException("Cannot decrypt value encrypted with " + name, e);
		}
	}

	/** Whether value has the form that encryptString produces. */
	public static boolean isEncrypted(String value) {
		return value != null && ENCRYPTED.matcher(value).matches();
	}

	private static SecretKeySpec key(String cipherName) throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(PASSPHRASE.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(digest, 0, 16, cipherName);
	}
}
