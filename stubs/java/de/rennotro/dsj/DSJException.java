/*
 * Stand-in for the DirectShow filter graph wrapper: its error, carrying an error code.
 */
package de.rennotro.dsj;

public class DSJException extends RuntimeException {

	private final int errorCode;

	public DSJException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/** 0x80070057 gives "0x80070057". */
	public static String hresultToHexString(int hresult) {
		return String.format("0x%08X", hresult);
	}
}
