/*
 * Encrypts and decrypts secret values kept in a Properties object, using a 32-byte AES master key
 * that is never applied to the data directly. For each PID and key a 16-byte AES key is derived.
 * Values are sealed with AES-GCM and stored as {AES-GCM,<Base64 IV>}<Base64 ciphertext with tag>.
 * CoreServiceImpl builds one instance at startup and calls decrypt for prop secrets, and encrypt
 * only updates the Properties object in memory.
 */
package org.evdevia.svc.runner;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecretsStore {
	private final byte[] masterKey;
	private final String kvc;
	private final Properties properties;

	private static final int GCM_IV_LENGTH = 12;
	private static final int GCM_TAG_LENGTH = 16;

	private static final String AES_GCM_ALGO = "AES-GCM";

	private static final SecureRandom secureRandom = new SecureRandom();

	/**
	 * Encrypts one 16-byte block of zero bytes with the key and keeps the first 3 output bytes as
	 * 6 uppercase hex characters. CoreServiceImpl logs this value at startup to identify which
	 * master key is loaded.
	 */
	private static String calcKVC(byte[] mk) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			SecretKeySpec cryptor = new SecretKeySpec(mk, "AES");
			cipher.init(Cipher.ENCRYPT_MODE, cryptor);
			byte[] enc = cipher.doFinal(new byte[16]);
			return HexFormat.of().withUpperCase().formatHex(enc, 0, 3);
		}
		catch (Exception e) {
			throw new IllegalArgumentException("Secrets store is unable to calculate KVC of 32 byte AES-256 master key.", e);
		}
	}

	public SecretsStore(Properties properties, String masterKey) {
		Base64.Decoder dec = Base64.getDecoder();
		// The Base64 decoder rejects malformed input with IllegalArgumentException. A valid string
		// must decode to exactly 32 bytes, which is 44 Base64 characters with padding.
		byte[] mk = dec.decode(masterKey);
		if (mk.length != 32) {
			throw new IllegalArgumentException("Secrets store must be initialized with a 32 byte AES-256 master key.");
		}
		this.properties = properties;
		this.masterKey = mk;
		this.kvc = calcKVC(mk);
	}

	public Properties getProperties() {
		return properties;
	}

	public String getKvc() {
		return kvc;
	}

	/**
	 * Create a unique key for encrypting given secret key.
	 *
	 * @param pid Configuration Pid to create diversifier for.
	 * @param key Secret key within the configuration.
	 * @return 16 byte diversifier of the master key.
	 * @throws Exception Iff an encyryption error occurred
	 */
	public byte[] diversifyMasterKey(String pid, String key) throws Exception {
		// A newline follows each part of the hash input, so pairs such as ab with c and a with bc
		// hash different bytes.
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(pid.getBytes("UTF-8"));
		md.update((byte)'\n');
		md.update(key.getBytes("UTF-8"));
		md.update((byte)'\n');
		byte[] diversifier = md.digest();
		// use upper 16 bytes to modify the lower 16 bytes.
		for (int i = 0; i < 16; i++) {
			diversifier[i] ^= diversifier[i + 16];
		}
		// The folded 16-byte block is encrypted once with the AES-256 master key, and the output
		// serves as an AES-128 key, so deriving it again requires the master key.
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		SecretKeySpec mk = new SecretKeySpec(masterKey, "AES");
		cipher.init(Cipher.ENCRYPT_MODE, mk);
		return cipher.doFinal(diversifier, 0, 16);
	}

	/**
	 * A fresh random 12-byte IV is drawn on every call and stored with the value, and GCM appends
	 * the 16-byte tag to the ciphertext. The value is stored under the key alone, so the PID
	 * enters only through the derived key.
	 */
	public void encrypt(String pid, String key, String value) throws Exception {
		byte[] diversified = diversifyMasterKey(pid, key);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		final SecretKeySpec cryptor = new SecretKeySpec(diversified, "AES");

		byte[] iv = new byte[GCM_IV_LENGTH];
		secureRandom.nextBytes(iv);
		final GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(GCM_TAG_LENGTH * Byte.SIZE, iv);
		cipher.init(Cipher.ENCRYPT_MODE, cryptor, gcmParameterSpec);
		byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));

		Base64.Encoder b64Enc = Base64.getEncoder();
		String encryptedValue = "{" + AES_GCM_ALGO + ',' + b64Enc.encodeToString(iv) + "}"
				+ b64Enc.encodeToString(encrypted);
		properties.setProperty(key, encryptedValue);
	}

	/**
	 * Checks the stored value in order: it must exist, start with a brace, have a closing brace,
	 * name the expected algorithm and carry exactly two tag fields. A wrong PID, altered IV or
	 * altered ciphertext makes doFinal fail the GCM tag check with an AEADBadTagException.
	 */
	public String decrypt(String pid, String key) throws Exception {
		String encryptedValue = properties.getProperty(key);
		if (encryptedValue == null) {
			throw new IllegalArgumentException("There no value with key [" + key + "].");
		}
		if (!encryptedValue.startsWith("{")) {
			throw new IllegalArgumentException("Encyrpted value does not contain an encryption tag.");
		}
		int endOfTags = encryptedValue.indexOf('}', 1);
		if (endOfTags < 0) {
			throw new IllegalArgumentException("Encyrpted value does not contain the end of an encryption tag.");
		}
		String[] tags = encryptedValue.substring(1, endOfTags).split(",");
		String algo = tags[0];
		if (!AES_GCM_ALGO.equals(algo)) {
			throw new IllegalArgumentException("Encyrpted value contains encryption tag with unknown algorithm [" + algo + "].");
		}
		if (tags.length != 2) {
			throw new IllegalArgumentException("Encyrpted value contains encryption tag for algorithm [" + algo + "] with wrong number of arguments.");
		}
		Base64.Decoder b64Dec = Base64.getDecoder();
		byte[] iv = b64Dec.decode(tags[1]);
		byte[] encrypted = b64Dec.decode(encryptedValue.substring(endOfTags + 1));

		byte[] diversified = diversifyMasterKey(pid, key);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		final SecretKeySpec cryptor = new SecretKeySpec(diversified, "AES");
		final GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(GCM_TAG_LENGTH * Byte.SIZE, iv);
		cipher.init(Cipher.DECRYPT_MODE, cryptor, gcmParameterSpec);
		byte[] decrypted = cipher.doFinal(encrypted);
		return new String(decrypted, "UTF-8");
	}
}
