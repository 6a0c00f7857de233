/*
 * Reads and writes ziw files, which are zip archives stored either plain or inside an encrypted
 * container. The container starts with the four encryped_magic bytes. It then holds a
 * little-endian version 1, the length of the RSA-encrypted AES key, that key padded to 128 bytes
 * and 16 reserved zero bytes, 156 header bytes in all, followed by the AES-encrypted archive. Each
 * operation writes to a temp sibling and checks the magic bytes of its input and output.
 * Encrypting or decrypting needs a full WizCert and its password.
 */
package cn.lormeza.sdk.util;

import android.text.TextUtils;

import cn.lormeza.sdk.api.WizObject.WizCert;
import cn.lormeza.sdk.util.Encryption.WizCertAESUtil;
import cn.lormeza.sdk.util.Encryption.WizCertRSAUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ZiwUtil {

	/**
	 * Checking before and after means only files that look like ziw files are moved, and a bad
	 * result is reported.
	 */
	public static void renameZiwFile(File src, File desc) throws IOException {
		checkValidZiwFile(src);
		if (!src.renameTo(desc)) {
			throw new IOException(String.format("rename fail, from: %s, to: %s", src.getAbsolutePath(),
					desc.getAbsolutePath()));
		}
		checkValidZiwFile(desc);
	}

	/**
	 * Encrypts only when a non-empty password and a cert are both given; otherwise the plain
	 * archive is moved to desc. The .save temp is deleted in every case.
	 */
	public static void zipZiwFile(List<String> fileInListToZip, File desc, String baseFilePath, String password,
			WizCert cert) throws IOException {
		File tempFile = new File(desc.getAbsolutePath() + ".save");
		try {
			ZipUtil.zipData(fileInListToZip, tempFile, baseFilePath);
			if (!TextUtils.isEmpty(password) && cert != null) {
				encryptFile(tempFile, password, cert);
			}
			renameZiwFile(tempFile, desc);
		} finally {
			FileUtils.deleteQuietly(tempFile);
		}
	}

	public static void zipZiwFile(List<String> fileInListToZip, File desc, String baseFilePath) throws IOException {
		zipZiwFile(fileInListToZip, desc, baseFilePath, null, null);
	}

	/**
	 * The cert and password are used only when src is encrypted. The three-argument overload
	 * therefore opens plain files but fails on encrypted ones in checkCertPassword. baseFilePath
	 * becomes unZipData's destFileName, so a non-empty value names every extracted file.
	 */
	public static void unzipZiwFile(File src, File desc, String baseFilePath, String password, WizCert cert)
			throws IOException {
		File tempFile = new File(src.getAbsoluteFile() + ".decrypted");
		try {
			checkValidZiwFile(src);
			File dir = desc;
			if (!FileUtil.mkdirsSafely(dir)) {
				throw new IOException("failed to create dir: " + dir.getAbsolutePath());
			}
			if (isEncryptedZiw(src)) {
				decryptFile(src, tempFile, password, cert);
				// The decrypted temp copy is extracted instead, and finally deletes it.
				src = tempFile;
			}
			ZipUtil.unZipData(src, dir.getAbsolutePath(), baseFilePath);
		} finally {
			FileUtils.deleteQuietly(tempFile);
		}
	}

	public static void unzipZiwFile(File src, File desc, String baseFilePath) throws IOException {
		unzipZiwFile(src, desc, baseFilePath, null, null);
	}

	/**
	 * Decrypts in place by writing a .decrypted sibling and renaming it over src.
	 */
	public static void decryptFile(File src, String password, WizCert cert) throws IOException {
		File tempFile = new File(src.getAbsoluteFile() + ".decrypted");
		try {
			decryptFile(src, tempFile, password, cert);
			renameZiwFile(tempFile, src);
		} finally {
			FileUtils.deleteQuietly(tempFile);
		}
	}

	public static void decryptFile(File src, File desc, String password, WizCert cert) throws IOException {
		checkValidZiwFile(src);
		checkCertPassword(cert, password);
		// With equal paths, the forced delete below would remove the input.
		if (src.equals(desc)) {
			throw new IOException("src equals dest");
		}
		if (desc.exists()) {
			FileUtils.forceDelete(desc);
		}
		FileInputStream in = new FileInputStream(src);
		try {
			int version;
			byte[] data = new byte[4];
			// The header is read in order: magic (4), version (4), key length (4) and the 128-byte
			// key slot, which leaves the stream at the reserved bytes.
			in.read(data); // magic
			version = readIntFromStream(in);
			if (1 != version) {
				throw new IOException("error cert version:" + version);
			}
			String encriped_d = cert.encryptedD;
			String d = WizCertAESUtil.decryptD(password, encriped_d);
			int len = readIntFromStream(in);
			byte[] key_encrypted = new byte[key_encrypted_length];
			in.read(key_encrypted);
			WizCertRSAUtil rsa = new WizCertRSAUtil(cert.n, cert.e, d);
			// Only the first len bytes of the slot hold the encrypted key; encryptFile zero-pads
			// the rest.
			String key = rsa.decryptStream(key_encrypted, 0, len);

			// An empty key is treated as a wrong password, as is a failed stream decryption below.
			if (TextUtils.isEmpty(key)) {
				throw new WizInvalidPasswordException();
			}
			// data, after the reserved bytes
			WizCertAESUtil aes = new WizCertAESUtil(key, iv);
			boolean res = aes.decryptStream(in, desc, 16);
			if (!res) {
				throw new WizInvalidPasswordException();
			}
			checkValidZiwFile(desc);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Size of the key slot in the header; encryptFile rejects RSA output longer than this.
	 */
	private static final int key_encrypted_length = 128;
	private static final int reserved_length = 16;
	private static final String iv = "0123456789abcdef";
	private static final byte[] encryped_magic = new byte[] { (byte) 0x5A, 0x49, 0x57, 0x52 };
	private static final byte[] unencrypted_magic = new byte[] { (byte) 0x50, (byte) 0x4B };

	/**
	 * 根据密码信息对ziw文件加密。加密前后ziw文件路径不变
	 */
	public static void encryptFile(File src, String password, WizCert cert) throws IOException {
		File tempFile = new File(src.getAbsoluteFile() + ".encrypted");
		try {
			encryptFile(src, tempFile, password, cert);
			renameZiwFile(tempFile, src);
		} finally {
			FileUtils.deleteQuietly(tempFile);
		}
	}

	/**
	 * 根据密码信息对ziw文件加密
	 */
	public static void encryptFile(File src, File desc, String password, WizCert cert) throws IOException {
		checkValidZiwFile(src);
		checkCertPassword(cert, password);
		if (src.equals(desc)) {
			throw new IOException("src equals dest");
		}
		if (desc.exists()) {
			FileUtils.forceDelete(desc);
		}
		FileInputStream in = null;
		FileOutputStream os = null;
		try {
			String encriped_d = cert.encryptedD;
			String d = WizCertAESUtil.decryptD(password, encriped_d);
			// 获取AES密钥
			WizCertRSAUtil rsa = new WizCertRSAUtil(cert.n, cert.e, d);
			// Each encryption makes a new AES key from two joined GUIDs, so every file gets its
			// own key.
			String key = WizMisc.genGUID() + WizMisc.genGUID();
			byte[] encryptedKey = rsa.encryptStream(key);
			int keyLength = encryptedKey.length;
			// RSA output that does not fit the slot is reported as a password error.
			if (keyLength > key_encrypted_length) {
				throw new WizInvalidPasswordException();
			}
			byte[] bytes = new byte[key_encrypted_length];
			System.arraycopy(encryptedKey, 0, bytes, 0, keyLength);
			// 将ziw文件加密后输出
			os = new FileOutputStream(desc);
			os.write(encryped_magic);
			// Written little-endian: a key length of 128 becomes the bytes 128, 0, 0, 0.
			os.write(intToByteArray(1));
			os.write(intToByteArray(keyLength));
			os.write(bytes);
			os.write(new byte[reserved_length]);
			// data
			in = new FileInputStream(src);
			WizCertAESUtil aes = new WizCertAESUtil(key, iv);
			aes.encryptStream(in, os);
			checkValidZiwFile(desc);
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(os);
		}
	}

	/**
	 * Returns false instead of throwing when the file cannot be read.
	 */
	public static boolean isEncryptedZiwWithoutException(File file) {
		try {
			return isEncryptedZiw(file);
		} catch (IOException e) {
			return false;
		}
	}

	private static void checkValidZiwFile(File file) throws IOException {
		checkValidZiwFile(file, "empty");
	}

	/**
	 * openAction only appears in the exception messages. A file passes when it begins with either
	 * magic sequence.
	 */
	public static void checkValidZiwFile(File file, String openAction) throws IOException {
		if (!file.exists()) {
			throw new FileNotFoundException(String.format("ziwFile not exist: %s, detail: %s", file.getAbsolutePath(),
					openAction));
		}
		if (notZiwFile(file)) {
			throw new IOException(String.format("not valid ziw file: %s, detail: %s", file.getAbsolutePath(), openAction));
		}
	}

	/**
	 * A missing or partial cert, an empty password and a password the cert rejects all raise the
	 * same exception.
	 */
	private static void checkCertPassword(WizCert cert, String password) throws WizInvalidPasswordException {
		if (cert == null || !cert.isFullCert()) {
			throw new WizInvalidPasswordException();
		}
		if (TextUtils.isEmpty(password)) {
			throw new WizInvalidPasswordException();
		}
		if (!cert.checkPassword(password)) {
			throw new WizInvalidPasswordException();
		}
	}

	/**
	 * Compares the first two bytes with unencrypted_magic; isEncryptedZiw does the same with four
	 * bytes.
	 */
	private static boolean isZiw(File file) throws IOException {
		byte[] firstTwoBytes = new byte[2];
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			in.read(firstTwoBytes);
		} finally {
			IOUtils.closeQuietly(in);
		}
		return (firstTwoBytes[0] == unencrypted_magic[0]) && (firstTwoBytes[1] == unencrypted_magic[1]);
	}

	private static boolean isEncryptedZiw(File file) throws IOException {
		byte[] firstFourBytes = new byte[4];
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			in.read(firstFourBytes);
		} finally {
			IOUtils.closeQuietly(in);
		}
		return (firstFourBytes[0] == encryped_magic[0]) && (firstFourBytes[1] == encryped_magic[1])
				&& (firstFourBytes[2] == encryped_magic[2]) && (firstFourBytes[3] == encryped_magic[3]);
	}

	private static boolean notZiwFile(File file) throws IOException {
		return (!isZiw(file)) && (!isEncryptedZiw(file));
	}

	private static int readIntFromStream(InputStream in) throws IOException {
		byte[] bytes = new byte[4];
		in.read(bytes);
		return byteArrayToInt(bytes);
	}

	/**
	 * Little-endian decode matching intToByteArray: the bytes 0, 1, 0, 0 give 256. Masks and the
	 * unsigned shift drop the sign-extended bits of each byte; for the top byte the shift by 24
	 * already discards them.
	 */
	private static int byteArrayToInt(byte[] b) {
		return (b[0] & 0xff) | ((b[1] << 8) & 0xff00) | ((b[2] << 24) >>> 8) | (b[3] << 24);
	}

	private static byte[] intToByteArray(int a) {
		return new byte[] { (byte) ((a) & 0xff), (byte) ((a >> 8) & 0xff), (byte) ((a >> 16) & 0xff),
				(byte) ((a >> 24) & 0xff) };
	}

	/**
	 * Always carries the fixed message error password.
	 */
	public static class WizInvalidPasswordException extends WizMisc.WizInvalidPasswordException {
		private static final long serialVersionUID = 1L;

		public WizInvalidPasswordException() {
			super("error password");
		}
	}

}
