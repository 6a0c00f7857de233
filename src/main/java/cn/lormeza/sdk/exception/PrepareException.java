/*
 * Checked exception whose message comes only from an ErrorType constant, and each constant maps to
 * one of the fixed short strings declared above it.
 */
package cn.lormeza.sdk.exception;

/** 云笔记初始化异常 */
public class PrepareException extends Exception {

	private static final String CERT = "cert password";
	private static final String DOC = "doc error";
	private static final String INJECT = "inject error";
	private static final String JS = "js error";
	private static final String UNZIP = "unzip error";
	private static final String ZIW = "ziw error";
	private static final long serialVersionUID = -5908029052419102775L;

	/** 
	 * @param type 错误类型
	 */
	public PrepareException(ErrorType type) {
		// The type is dereferenced before super runs, so a null type throws NullPointerException
		// instead of building the exception.
		super(type.getMsg());
	}

	public enum ErrorType {
		DOC_ERROR(DOC),
		JS_ERROR(JS),
		INJECT_ERROR(INJECT),
		ZIW_ERROR(ZIW),
		UNZIP_ERROR(UNZIP),
		CERT_ERROR(CERT);
		
		private String msg;
		ErrorType(String msg) {
			this.msg = msg;
		}
		
		public String getMsg() {
			return msg;
		}
	}
	
}
