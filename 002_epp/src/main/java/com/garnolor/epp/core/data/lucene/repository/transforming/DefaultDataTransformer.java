package com.garnolor.epp.core.data.lucene.repository.transforming;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in counter mode over whole files. Every file starts with a random header of
 * {@link #HEADER_LENGTH} bytes; content byte p is XORed with byte p % 16 of the AES encryption of
 * the header whose last 8 bytes are XORed with p / 16. The same call therefore encrypts and
 * decrypts, and any position can be read without the bytes before it.
 * <p>
 * The key is built in, so the index is unreadable to tools that do not know it, not to anyone
 * holding this class.
 */
public class DefaultDataTransformer {

	public static final int HEADER_LENGTH = 16;

	private static final int BLOCK = 16;

	private final SecretKeySpec key;

	private final SecureRandom random = new SecureRandom();

	/** Cipher objects are not thread safe, so each thread gets its own. */
	private final ThreadLocal<Cipher> ciphers = ThreadLocal.withInitial(this::createCipher);

	public DefaultDataTransformer() {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest("dqit-index-data".getBytes(StandardCharsets.UTF_8));
			key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES key cannot be built: " + e, e);
		}
	}

	/**
	 * Returns a new random header for a file about to be written.
	 */
	public byte[] createHeader() {
		byte[] header = new byte[HEADER_LENGTH];
		random.nextBytes(header);
		return header;
	}

	/**
	 * Transforms len bytes of buf in place; buf[off] is the content byte at position pos of the
	 * file with the given header.
	 */
	public void transform(byte[] header, long pos, byte[] buf, int off, int len) {
		Cipher cipher = ciphers.get();
		ByteBuffer counter = ByteBuffer.wrap(header.clone());
		long nonce = counter.getLong(8);
		byte[] stream = null;
		long block = -1;
		try {
			for (int i = 0; i < len; i++, pos++) {
				if (pos / BLOCK != block) {
					block = pos / BLOCK;
					counter.putLong(8, nonce ^ block);
					stream = cipher.doFinal(counter.array());
				}
				buf[off + i] ^= stream[(int) (pos % BLOCK)];
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Index data transformation failed: " + e, e);
		}
	}

	private Cipher createCipher() {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES cipher not available: " + e, e);
		}
	}
}
