/*
 * Checked exception for an unavailable storage medium; the file constructor puts that file's
 * absolute path into the message.
 */
package cn.lormeza.sdk.exception;

import java.io.File;

/** 存储介质不可用异常 */
public class ExternalStorageNotAvailableException extends Exception {

	public ExternalStorageNotAvailableException(File file) {
		super("The storage is not available, file : " + file.getAbsolutePath());
	}
	public ExternalStorageNotAvailableException() {
	}

	private static final long serialVersionUID = 2565495154112411287L;

}
