/*
 * Extracts and builds zip archives with the Apache ant zip classes. unZipData checks its input,
 * creates the destination and holds a WizFileLocker lock on the archive while unZipByApache writes
 * each entry under the destination, rejecting entries that resolve outside it. zipData locks the
 * target, writes the listed files and directories recursively into a .temp sibling, and renames
 * that file onto the target only after the stream is closed. If zipping fails, the target path is
 * left as it was.
 */
package cn.lormeza.sdk.util;

import android.text.TextUtils;

import cn.lormeza.sdk.api.WizKSXmlRpcServer.WizDownloadDataEvents;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

/**
 * 解压缩类
 * 
 */
@SuppressWarnings("unchecked")
public class ZipUtil {
	/**
	 * 对指定文件解压缩
	 * 
	 * @param srcFile
	 * @param destDirPath
	 * @param destFileName
	 * @throws IOException
	 */
	public static void unZipData(File srcFile, String destDirPath, String destFileName) throws IOException {
		if (!srcFile.exists()) {
			throw new FileNotFoundException("unzip:" + srcFile.getAbsolutePath());
		}
		File dir = new File(destDirPath);
		if (!FileUtil.mkdirsSafely(dir)) {
			throw new IOException("unzip: failed to make dirs:" + destDirPath);
		}

		// Unlocking in finally releases the lock even when extraction throws.
		WizFileLocker locker = WizFileLocker.lockFile(srcFile);
		try {
			ZipUtil.unZipByApache(srcFile, destDirPath, destFileName, null);
		} finally {
			locker.unlock();
		}

	}

	/**
	 * 解压文件
	 * 
	 * @param inputZip
	 * @param destDir
	 * @param destFileName
	 * @param progresser
	 * @throws IOException
	 */
	private static void unZipByApache(File inputZip, String destDir, String destFileName, WizDownloadDataEvents progresser)
			throws IOException {
		BufferedInputStream bufferedInput = null;
		BufferedOutputStream bufferedOutput = null;
		long zipSize = inputZip.length();
		long readed = 0;
		ZipFile zp = null;
		try {
			// Entry names are decoded as GBK.
			zp = new ZipFile(inputZip, "GBK");
			Enumeration entries = zp.getEntries();

			// An archive with no entries is reported as an error instead of extracting nothing.
			if (!entries.hasMoreElements()) {
				throw new IOException("unzip: zip is null");
			}
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				// a non-empty destFileName replaces every entry name
				String fileName = TextUtils.isEmpty(destFileName) ? entry.getName() : destFileName;
				String entryPath = destDir + "/" + fileName;
				// Runs before anything is written. For example, with destDir /data/x an entry
				// named ../y resolves to /data/y and is rejected.
				checkInsideDir(destDir, entryPath);
				if (entry.isDirectory()) {
					// 如果是文件夹，先创建
					File dir = new File(entryPath);
					FileUtil.mkdirsSafely(dir);
				} else {
					InputStream in = null;
					int len;
					FileOutputStream fos = null;
					try {
						{
							// entryPath always contains the slash added above, so posstart is
							// never -1, and the parent directory exists before the file is opened.
							int posstart = entryPath.lastIndexOf("/");
							String filePath = entryPath.substring(0, posstart);
							File diff = new File(filePath);
							FileUtil.mkdirsSafely(diff);
						}

						fos = new FileOutputStream(entryPath);
						bufferedOutput = new BufferedOutputStream(fos);
						// 获取文件节点的输入流
						in = zp.getInputStream(entry);
						bufferedInput = new BufferedInputStream(in);

						byte[] buf = new byte[2048];
						while ((len = bufferedInput.read(buf)) != -1) {
							bufferedOutput.write(buf, 0, len);
							if (progresser != null) {
								readed += len;
								// Uncompressed bytes written are compared with the compressed
								// archive length, so the raw value can pass 100: 3 MB written from
								// a 2 MB archive gives 150, which is clamped to 100.
								int progress = (int) (readed * 100f / zipSize);
								if (progress < 0)
									progress = 0;
								if (progress > 100)
									progress = 100;
								progresser.onProgress(progress);
							}
						}
						// The explicit close flushes and surfaces write errors; the quiet close in
						// finally matters only when an exception skipped this line.
						bufferedOutput.close();
					} finally {
						IOUtils.closeQuietly(bufferedOutput);
						IOUtils.closeQuietly(bufferedInput);
					}
				}
			}
		} finally {
			if (zp != null)
				zp.close();
		}
	}

	/**
	 * Canonical paths resolve .. segments and symbolic links. Appending the separator stops a
	 * sibling such as /data/xy from passing for base /data/x, while the base itself is still
	 * allowed.
	 */
	private static void checkInsideDir(String destDir, String entryPath) throws IOException {
		String base = new File(destDir).getCanonicalPath();
		String target = new File(entryPath).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new IOException("unzip: entry outside of dest dir:" + entryPath);
		}
	}

	/**
	 * 对文件/文件夹进行压缩
	 * 
	 * @param fileList
	 *            文件/文件夹路径
	 * @param zipFile
	 *            压缩包路径
	 * @param baseFilePath
	 * @throws IOException
	 */
	public static void zipData(List<String> fileList, File zipFile, String baseFilePath) throws IOException {
		if (WizMisc.isEmptyArray(fileList)) {
			throw new IOException("压缩失败，压缩列表为空");
		}
		// The finally block deletes this temp file, which no longer exists after a successful
		// rename.
		File saveFile = new File(zipFile.getAbsolutePath() + ".temp");
		CheckedOutputStream cos = null;
		ZipOutputStream out = null;
		WizFileLocker locker = WizFileLocker.lockFile(zipFile);
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(saveFile);
			cos = new CheckedOutputStream(fileOutputStream, new CRC32());
			out = new ZipOutputStream(cos);
			for (String filePath : fileList) {
				File file = new File(filePath);
				zipByApache(file, out, baseFilePath);
			}
			// Closing completes the archive before the rename. Setting out to null keeps finally
			// from closing it again.
			out.close();
			out = null;
			if (!saveFile.renameTo(zipFile)) {
				throw new IOException("重命名文件失败，src:" + saveFile.getAbsolutePath() + " dest:" + zipFile.getAbsolutePath());
			}
		} finally {
			IOUtils.closeQuietly(out);
			locker.unlock();
			FileUtil.deleteFileOrDirectory(saveFile);
		}

	}

	/**
	 * 压缩文件
	 * 
	 * @param baseFile
	 *            表示需要压缩的文件
	 * @param out
	 *            表示当前压缩输出流对象
	 * @param basePath
	 *            条目名称中去掉的前缀路径
	 */
	private static void zipByApache(File baseFile, ZipOutputStream out, String basePath) throws IOException {
		// Each entry name is the absolute path with every occurrence of the normalized base
		// removed. With a normalized base of /data/note/, the file /data/note/a/b.txt becomes
		// a/b.txt.
		basePath = FileUtil.pathAddBackslash(basePath);
		String tzipEntryName = baseFile.getAbsolutePath().replace(basePath, "");
		// Directories add no entry of their own, so an empty directory is left out of the archive.
		if (baseFile.isDirectory()) {
			String[] list = baseFile.list();
			for (String tpathChild : list) {
				File tfileChild = new File(baseFile, tpathChild);
				zipByApache(tfileChild, out, basePath);
			}
			return;
		}

		byte buff[] = new byte[4096];
		int rc = 0;
		ZipEntry zipEntry = new ZipEntry(tzipEntryName);
		FileInputStream fis = null;
		try {
			try {
				zipEntry.setSize(baseFile.length());
				zipEntry.setTime(baseFile.lastModified());
				out.putNextEntry(zipEntry);
				fis = new FileInputStream(baseFile);
				while ((rc = fis.read(buff, 0, 4096)) != -1) {
					out.write(buff, 0, rc);
				}
			} catch (IOException e) {
				// The new exception keeps only the original message, not its cause.
				throw new IOException("写入压缩文件出现异常:" + e.getMessage());
			}
		} finally {
			IOUtils.closeQuietly(fis);
		}
	}
}
