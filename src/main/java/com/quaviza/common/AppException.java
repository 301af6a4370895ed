package com.quaviza.common;

/**
 * A checked failure carrying its ErrorCode and a detail text for the host's error log.
 */
public class AppException extends Exception {
	public ErrorCode code;
	public String detail;

	public AppException(ErrorCode code, String detail) {
		super(code + ": " + detail);
		this.code = code;
		this.detail = detail;
	}

	public AppException(ErrorCode code, String detail, Throwable cause) {
		super(code + ": " + detail, cause);
		this.code = code;
		this.detail = detail;
	}
}
