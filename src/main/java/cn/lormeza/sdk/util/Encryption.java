package cn.lormeza.sdk.util;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * The certificate crypto behind encrypted notes (see ZiwUtil for the file layout).
 * <p>
 * A certificate (WizObject.WizCert) is an RSA key pair with a 1024-bit modulus: the encrypted
 * ziw header has room for 128 bytes of RSA output. n, e and d are lowercase hex text
 * (BigInteger.toString(16)). d is never stored in clear: encryptedD = WizCertAESUtil.encryptD(d,
 * password) = Base64(NO_WRAP) of salt(16) | iv(12) | AES-256-GCM(d as UTF-8), the AES key being
 * PBKDF2WithHmacSHA1(password, salt, 10000 rounds, 256 bits). WizCertAESUtil.decryptD(password,
 * encryptedD) gives d back, or null when the password is wrong (the GCM tag does not verify).
 * <p>
 * The data of a note is encrypted with AES-256-CBC/PKCS5, the key being SHA-256 of a random
 * key text; that key text is encrypted with RSA/ECB/PKCS1Padding under the certificate.
 */
public class Encryption {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static class WizCertAESUtil {
		private static final int SALT_LENGTH = 16;
		private static final int GCM_IV_LENGTH = 12;
		private static final int PBKDF2_ROUNDS = 10000;

		private final SecretKeySpec key;
		private final IvParameterSpec iv;

		/**
		 * @param key any text; the AES key is its SHA-256
		 * @param iv 16 characters
		 */
		public WizCertAESUtil(String key, String iv) {
			try {
				byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF8));
				this.key = new SecretKeySpec(keyBytes, "AES");
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
			byte[] ivBytes = new byte[16];
			byte[] given = iv.getBytes(UTF8);
			System.arraycopy(given, 0, ivBytes, 0, Math.min(given.length, ivBytes.length));
			this.iv = new IvParameterSpec(ivBytes);
		}

		/** Writes the encryption of everything left in in to out; closes neither. */
		public void encryptStream(FileInputStream in, FileOutputStream out) throws IOException {
			try {
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, key, iv);
				copy(cipher, in, out);
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}

		/**
		 * Skips skipBytes bytes of in, then decrypts the rest into desc. Returns false, and leaves
		 * no desc, when the data does not decrypt with this key.
		 */
		public boolean decryptStream(FileInputStream in, File desc, int skipBytes) throws IOException {
			IOUtils.skipFully(in, skipBytes);
			FileOutputStream out = new FileOutputStream(desc);
			boolean ok = false;
			try {
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, key, iv);
				copy(cipher, in, out);
				ok = true;
			} catch (BadPaddingException e) {
				return false;
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			} finally {
				IOUtils.closeQuietly(out);
				if (!ok) {
					FileUtils.deleteQuietly(desc);
				}
			}
			return true;
		}

		private static void copy(Cipher cipher, FileInputStream in, OutputStream out)
				throws IOException, GeneralSecurityException {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				byte[] part = cipher.update(buf, 0, len);
				if (part != null) {
					out.write(part);
				}
			}
			out.write(cipher.doFinal());
		}

		/** Encrypts d (hex text) under password; the result is a WizCert's encryptedD. */
		public static String encryptD(String d, String password) {
			try {
				SecureRandom random = new SecureRandom();
				byte[] salt = new byte[SALT_LENGTH];
				byte[] gcmIv = new byte[GCM_IV_LENGTH];
				random.nextBytes(salt);
				random.nextBytes(gcmIv);
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, passwordKey(password, salt), new GCMParameterSpec(128, gcmIv));
				byte[] sealed = cipher.doFinal(d.getBytes(UTF8));
				byte[] all = new byte[SALT_LENGTH + GCM_IV_LENGTH + sealed.length];
				System.arraycopy(salt, 0, all, 0, SALT_LENGTH);
				System.arraycopy(gcmIv, 0, all, SALT_LENGTH, GCM_IV_LENGTH);
				System.arraycopy(sealed, 0, all, SALT_LENGTH + GCM_IV_LENGTH, sealed.length);
				return Base64.encodeToString(all, Base64.NO_WRAP);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		/** Returns d, or null when password is wrong or encryptedD is not an encrypted d. */
		public static String decryptD(String password, String encryptedD) {
			if (password == null || encryptedD == null) {
				return null;
			}
			try {
				byte[] all = Base64.decode(encryptedD, Base64.NO_WRAP);
				if (all.length <= SALT_LENGTH + GCM_IV_LENGTH) {
					return null;
				}
				byte[] salt = new byte[SALT_LENGTH];
				System.arraycopy(all, 0, salt, 0, SALT_LENGTH);
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, passwordKey(password, salt),
						new GCMParameterSpec(128, all, SALT_LENGTH, GCM_IV_LENGTH));
				int offset = SALT_LENGTH + GCM_IV_LENGTH;
				return new String(cipher.doFinal(all, offset, all.length - offset), UTF8);
			} catch (IllegalArgumentException e) {
				return null; // not base64
			} catch (GeneralSecurityException e) {
				return null;
			}
		}

		private static SecretKeySpec passwordKey(String password, byte[] salt) throws GeneralSecurityException {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ROUNDS, 256);
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
			return new SecretKeySpec(key, "AES");
		}
	}

	public static class WizCertRSAUtil {
		private final BigInteger n;
		private final BigInteger e;
		private final BigInteger d;

		/**
		 * n, e and d in hex; d may be null (then only encryptStream works).
		 */
		public WizCertRSAUtil(String n, String e, String d) {
			this.n = new BigInteger(n, 16);
			this.e = new BigInteger(e, 16);
			this.d = d == null ? null : new BigInteger(d, 16);
		}

		/** RSA-encrypts the UTF-8 bytes of text with the public key (n, e). */
		public byte[] encryptStream(String text) throws IOException {
			try {
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e)));
				return cipher.doFinal(text.getBytes(UTF8));
			} catch (GeneralSecurityException ex) {
				throw new IOException(ex);
			}
		}

		/** Decrypts data[offset, offset + length) with (n, d); null when it does not decrypt. */
		public String decryptStream(byte[] data, int offset, int length) {
			if (d == null || offset < 0 || length <= 0 || offset + length > data.length) {
				return null;
			}
			try {
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(n, d)));
				return new String(cipher.doFinal(data, offset, length), UTF8);
			} catch (GeneralSecurityException ex) {
				return null;
			}
		}
	}
}
