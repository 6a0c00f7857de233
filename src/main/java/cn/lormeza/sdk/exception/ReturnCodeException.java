/*
 * IOException that carries a numeric return code, a message and an extra code string, and reports
 * these stored values through its own getters and toString.
 */
package cn.lormeza.sdk.exception;

import java.io.IOException;

public class ReturnCodeException extends IOException {
	private int returnCode;
	private String returnMessage;
	private String externCode;

	public ReturnCodeException(String message, int code) {
		// Without an explicit extern code, the placeholder "noExternCode" is stored.
		this(message, code, "noExternCode");
	}


	/**
	 * The superclass message is never set, which is why getMessage is overridden to return
	 * returnMessage.
	 */
	public ReturnCodeException(String message, int code, String externCode) {
		this.returnCode = code;
		this.returnMessage = message;
		this.externCode = externCode;
	}

	@Override
	public String getMessage() {
		return returnMessage;
	}

	public int getCode() {
		return returnCode;
	}

	public String getExternCode() {
		return externCode;
	}

	@Override
	public String toString() {
		return String.format("code: %s, externCode: %s, message: %s", returnCode, externCode, returnMessage);
	}

}
