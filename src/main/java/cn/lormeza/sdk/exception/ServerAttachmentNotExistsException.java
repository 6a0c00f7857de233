package cn.lormeza.sdk.exception;

import java.io.IOException;

/** 服务器上的附件不存在（已被删除） */
public class ServerAttachmentNotExistsException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param attachmentGuid the guid of the attachment that the server does not have
	 */
	public ServerAttachmentNotExistsException(String attachmentGuid) {
		super("attachment not exists on server: " + attachmentGuid);
	}

}
