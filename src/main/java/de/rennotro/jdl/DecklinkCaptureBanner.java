/*
 * Sets a capture banner image on the native side. It fills a 40-byte bitmap info header from the
 * capture pin's current media type, checks that the pixel buffer size matches that header, and
 * passes both to nativeSetCaptureBanner. toYUV prepares such a buffer from a BufferedImage by
 * converting RGB pixels to packed 4:2:2 bytes in Cb Y Cr Y order.
 */
package de.rennotro.jdl;

import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;

public class DecklinkCaptureBanner extends DecklinkInterface {
	
	// 40 byte BITMAPINFOHEADER describing the banner image
	private byte[] bmInfoHeader = new byte[40];
	
	DecklinkCaptureBanner(Decklink decklink) {
		super(decklink);
	}
	
	public void setCaptureBanner(byte[] planar) {
		if (planar == null) throw new DSJException("setCaptureBanner no parameter may be null!", -39);
		// Width, height, bit depth and subtype come from the live connection of the capture
		// filter's first pin, so the banner has to match the current capture format.
		DSMediaType mType = this.decklink.getFilter(Decklink.VIDEO_CAPTURE).getPin(0, 0).getConnectionMediaType();
		int w = mType.getWidth();
		int h = mType.getHeight();
		
		// The offsets are: header size at 0, width at 4, height at 8, bit count at 14, subtype as
		// compression at 16 and image size at 20. The array is reused across calls, so any field
		// not written here keeps its earlier contents.
		DSJUtils.writeInt_LE(40, bmInfoHeader, 0);
		DSJUtils.writeInt_LE(w, bmInfoHeader, 4);
		DSJUtils.writeInt_LE(h, bmInfoHeader, 8);
		DSJUtils.writeShort_LE((short)mType.getBitDepth(), bmInfoHeader, 14);
		DSJUtils.writeInt_LE(mType.getSubType(), bmInfoHeader, 16);
		DSJUtils.writeInt_LE(w*h*(mType.getBitDepth()/8), bmInfoHeader, 20);
		
		// For example, 720x486 at 16 bits needs 720*486*2 = 699840 bytes.
		if (planar.length !=  w*h*(mType.getBitDepth()/8)) throw new DSJException("setCaptureBanner invalid array length", -39);
		
		long stat = nativeSetCaptureBanner(decklink.getHandle(), bmInfoHeader, planar, planar.length);
		// Only a negative status counts as failure; zero and positive values are accepted.
		if (stat < 0) throw new DSJException("setCaptureBanner failed: "+DSJException.hresultToHexString((int)stat), (int)stat);
	}
		
	public byte[] toYUV(BufferedImage bImage, DSMediaType mediaType) {
		// FourCCs HDYC and UYVY
		if (mediaType.getSubType() != 1129923656 && mediaType.getSubType() != 1498831189) {
			throw new DSJException("Unsuppported YUV type", -4);
		}
		int cnt = 0;
		int outCnt = 0;
		// The output size is width*height*bitDepth/8, and both loops write two bytes per pixel.
		byte[] planar = new byte[bImage.getWidth()*bImage.getHeight()*(mediaType.getBitDepth()/8)];
		double y, cb, cr;
		
		switch (bImage.getType()) {
		
		case BufferedImage.TYPE_INT_RGB:
		case BufferedImage.TYPE_INT_ARGB:
			
			DataBufferInt intBuf =  (DataBufferInt)bImage.getWritableTile(bImage.getWidth(), bImage.getHeight()).getDataBuffer();
			int[] ibuf = intBuf.getData();
			for (int i = 0; i < ibuf.length; i++) {
				// These are BT.601 weights applied to red, green and blue from bits 23-16, 15-8
				// and 7-0; alpha is ignored. Chroma is offset by 128, so black gives y 0, cb 128
				// and cr 128.
				y = ((ibuf[i] >> 16) & 0xFF) *  .299 + ((ibuf[i] >> 8) & 0xFF) *  .587 + (ibuf[i] & 0xFF) *  .114;
				cb= ((ibuf[i] >> 16) & 0xFF) *-.168736 + ((ibuf[i] >> 8) & 0xFF) *-.331264 + (ibuf[i] & 0xFF) *  .5 + 128.0;
				cr= ((ibuf[i] >> 16) & 0xFF) *  .5 + ((ibuf[i] >> 8) & 0xFF) *-.418688 + (ibuf[i] & 0xFF) *-.081312 + 128.0;

				// Even pixels emit Cb then Y, and odd pixels emit Cr then Y. Each pixel computes
				// both chroma values but keeps one. The cast to byte drops the fraction.
				if (cnt++%2 == 0) {
					planar[outCnt++] = (byte)cb;
					planar[outCnt++] = (byte)y;
				} else {
					planar[outCnt++] = (byte)cr;
					planar[outCnt++] = (byte)y;
				}
			}
			break;
		
		case BufferedImage.TYPE_3BYTE_BGR:
		case BufferedImage.TYPE_4BYTE_ABGR:
		case BufferedImage.TYPE_4BYTE_ABGR_PRE:
					
			DataBufferByte byteBuf = (DataBufferByte)bImage.getWritableTile(bImage.getWidth(), bImage.getHeight()).getDataBuffer();
			byte[] bBuf = byteBuf.getData();
			// TYPE_3BYTE_BGR stores B, G, R per pixel, while the ABGR types put A first. An offset
			// of 1 skips alpha, and the stride grows to 4, so i+off is blue and i+2+off is red.
			int off = (bImage.getType() == BufferedImage.TYPE_3BYTE_BGR) ? 0 : 1; 
			int inc = (off==1) ? 4 : 3;
			// The bound keeps a whole pixel of inc bytes inside the buffer.
			for (int i = 0; i <= bBuf.length-inc; i+=inc) {
				y = ((bBuf[i+2+off] & 0xFF) *  .299 + (bBuf[i+1+off] & 0xFF) *  .587 + (bBuf[i+off] & 0xFF) *  .114);
				cb= ((bBuf[i+2+off] & 0xFF) *-.168736 + (bBuf[i+1+off] & 0xFF) *-.331264 + (bBuf[i+off] & 0xFF) *  .5 + 128.0);
				cr= ((bBuf[i+2+off] & 0xFF) *  .5 + (bBuf[i+1+off] & 0xFF) *-.418688 + (bBuf[i+off] & 0xFF) *-.081312 + 128.0);

				if (cnt++%2 == 0) {
					planar[outCnt++] = (byte)cb;
					planar[outCnt++] = (byte)y;
				} else {
					planar[outCnt++] = (byte)cr;
					planar[outCnt++] = (byte)y;
				}			
			}
			break;
		
		// Other image types, such as indexed or 16-bit RGB, are rejected with code -4.
		default: throw new DSJException("Unsuppported RGB type", -4);
		}
		
		return planar;
	}	
}
