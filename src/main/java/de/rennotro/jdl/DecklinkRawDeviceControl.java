/*
 * Sends raw device-control bytes through nativeDoCommand under DEV_CTRL, with 0 to wait for a
 * reply and 1 for an asynchronous send. An error-shaped reply becomes a DSJException.
 */
package de.rennotro.jdl;

import de.rennotro.dsj.DSJException;

public class DecklinkRawDeviceControl extends DecklinkInterface {
	
	DecklinkRawDeviceControl(Decklink decklink) {
		super(decklink);
	}
	
	public byte[] sendRawCommand(byte[] command) {
		byte[] response = nativeDoCommand(decklink.getHandle(), Decklink.DEV_CTRL, 0, command);
		// a 5 byte reply starting with 0xFF carries an HRESULT error code
		if (response != null && response.length == 5 && (response[0] & 0xFF) == 0xFF) {
			// Bytes 1 to 4 form a big-endian int; for example, FF 12 34 56 78 gives 0x12345678,
			// which serves as both the hex message and the exception code.
			int stat = ((response[1] & 0xFF)<<24) | ((response[2] & 0xFF)<<16) | ((response[3] & 0xFF)<<8) | (response[4] & 0xFF);
			throw new DSJException("sendRawCommand failed: "+DSJException.hresultToHexString(stat), stat);
		}
		// A null reply or a reply of any other shape is returned as is.
		return response;
	}

	public void sendRawCommandAsync(byte[] command) {
		byte[] response = nativeDoCommand(decklink.getHandle(), Decklink.DEV_CTRL, 1, command);
		if (response != null && response.length == 5 && (response[0] & 0xFF) == 0xFF) {
			int stat = ((response[1] & 0xFF)<<24) | ((response[2] & 0xFF)<<16) | ((response[3] & 0xFF)<<8) | (response[4] & 0xFF);
			throw new DSJException("sendRawCommand failed: "+DSJException.hresultToHexString(stat), stat);
		}
	}
		
}
