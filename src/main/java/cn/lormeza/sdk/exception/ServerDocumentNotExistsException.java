package cn.lormeza.sdk.exception;

import java.io.IOException;

/** 服务器上的笔记不存在（已被删除） */
public class ServerDocumentNotExistsException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param documentGuid the guid of the note that the server does not have
	 */
	public ServerDocumentNotExistsException(String documentGuid) {
		super("document not exists on server: " + documentGuid);
	}

}
