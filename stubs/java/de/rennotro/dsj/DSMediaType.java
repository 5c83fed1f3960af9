/*
 * Stand-in for the DirectShow filter graph wrapper: the video format of a pin connection.
 */
package de.rennotro.dsj;

public class DSMediaType {

	private final int subType, width, height, bitDepth;

	/** subType is the FourCC as a little-endian int, so UYVY is 0x59565955. */
	public DSMediaType(int subType, int width, int height, int bitDepth) {
		this.subType = subType;
		this.width = width;
		this.height = height;
		this.bitDepth = bitDepth;
	}

	public int getSubType() {
		return subType;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getBitDepth() {
		return bitDepth;
	}
}
