/*
 * Stand-in for the DirectShow filter graph wrapper: its helpers for graph events and
 * little-endian bytes.
 */
package de.rennotro.dsj;

import java.beans.PropertyChangeEvent;

public class DSJUtils {

	/** The type of an event handed on by DSFiltergraph.fireGraphEvent. */
	public static int getEventType(PropertyChangeEvent event) {
		return (Integer) event.getOldValue();
	}

	public static void writeInt_LE(int value, byte[] data, int offset) {
		for (int i = 0; i < 4; i++) data[offset + i] = (byte) (value >> (8 * i));
	}

	public static void writeShort_LE(short value, byte[] data, int offset) {
		data[offset] = (byte) value;
		data[offset + 1] = (byte) (value >> 8);
	}
}
