/*
 * Wraps the native IO control calls. Each setter sends IO_CONTROL, a sub-command number and its
 * arguments through DecklinkInterface.set, and any non-zero status becomes a DSJException with
 * that status as its code. getIOFeatures reads a bitmask of card capabilities, and featureStrings
 * gives a readable label for each bit, so callers can list what a card offers.
 */
package de.rennotro.jdl;

import de.rennotro.dsj.DSJException;

public class DecklinkIOControl extends DecklinkInterface {

	/**
	 * These are single-bit capability flags tested with & against getIOFeatures. For example, a
	 * mask of 0x2040 means HD support plus a digital video output.
	 */
	public static final int IOF_SUPPORTSRGB10BITCAPTURE		 	= 0x00001,
			IOF_SUPPORTSRGB10BITPLAYBACK		 			= 0x00002,
			IOF_SUPPORTSINTERNALKEY				            = 0x00004,
			IOF_SUPPORTSEXTERNALKEY				            = 0x00008,
			IOF_HASCOMPONENTVIDEOOUTPUT			            = 0x00010,
			IOF_HASCOMPOSITEVIDEOOUTPUT			            = 0x00020,
			IOF_HASDIGITALVIDEOOUTPUT			            = 0x00040,
			IOF_HASDVIVIDEOOUTPUT			         		= 0x00080,
			IOF_HASCOMPONENTVIDEOINPUT			            = 0x00100,
			IOF_HASCOMPOSITEVIDEOINPUT			            = 0x00200,
			IOF_HASDIGITALVIDEOINPUT			            = 0x00400,
			IOF_HASDUALLINKOUTPUT			            	= 0x00800,
			IOF_HASDUALLINKINPUT			            	= 0x01000,
			IOF_SUPPORTSHD				            		= 0x02000,
			IOF_SUPPORTS2KOUTPUT				            = 0x04000,
			IOF_SUPPORTSHDDOWNCONVERSION			         = 0x08000,
			IOF_HASAESAUDIOINPUT				            = 0x10000,
			IOF_HASANALOGUEAUDIOINPUT			            = 0x20000,
			IOF_HASSVIDEOINPUT                              = 0x40000,
			IOF_HASSVIDEOOUTPUT                             = 0x80000,
			IOF_SUPPORTSMULTICAMERAINPUT					= 0x100000;

	/**
	 * Index n labels the flag 1<<n; for example, index 13 is "HD" for 0x2000. There are 21 labels
	 * for the 21 flags, so the order must stay in step with the constants above.
	 */
	public static final String[] featureStrings = { 	"10-bit RGB capture",
			"10-bit RGB playback",
			"internal keying",
			"external keying",
			"component video output",
			"composite video output",
			"digital video output",
			"DVI video output",
			"component video input",
			"composite video input",
			"digital video input",
			"dual link output",
			"dual link input",
			"HD",
			"2K output",
			"HD downconversion",
			"S/PDIF audio input",
			"analogue audio input",
			"S-video input",
			"S-video output",
			"multicamera video input",
	};

	public static final int V_IN_SDI = 0,
			V_IN_COMPONENT = 1,
			V_IN_COMPOSITE = 2,
			V_IN_SVHS = 3,
			V_IN_HDMI = 4;

	DecklinkIOControl(Decklink decklink) {
		super(decklink);
	}

	public int getIOFeatures() {
		// The get sub-command 0 puts the feature mask in element 1 of the reply.
		return get(decklink.getHandle(), new int[]{Decklink.IO_CONTROL, 0})[1];
	}

	public void setAnalogueOutput(int formatA, int formatB) {
		// This is set sub-command 0. Get and set number their sub-commands separately. This
		// message shows the status in decimal, while the other setters format it as hex.
		long stat = set(decklink.getHandle(), new int[]{Decklink.IO_CONTROL, 0, formatA, formatB});
		if (stat != 0) throw new DSJException("set output failed: "+stat, (int)stat);
	}

	public void setVideoInput(int mode, int format) {
		// This is sub-command 1. Mode and format pass to native code unchecked, so invalid values
		// surface only as a non-zero status.
		long stat = set(decklink.getHandle(), new int[]{Decklink.IO_CONTROL, 1, mode, format});
		if (stat != 0) throw new DSJException("set video input failed: "+DSJException.hresultToHexString((int)stat), (int)stat);
	}

	public void setAudioInputSource(int source) {
		// Sub-commands 2 to 5 each carry one or two plain int arguments after the sub-command
		// number.
		long stat = set(decklink.getHandle(), new int[]{Decklink.IO_CONTROL, 2, source});
		if (stat != 0) throw new DSJException("set audio input failed: "+DSJException.hresultToHexString((int)stat), (int)stat);
	}

	public void setHDTVPulldownOnOutput(int mode) {
		long stat = set(decklink.getHandle(), new int[]{Decklink.IO_CONTROL, 3, mode});
		if (stat != 0) throw new DSJException("set HDTVPulldown failed: "+DSJException.hresultToHexString((int)stat), (int)stat);
	}

	public void setVideoOutputDownconversionMode2(int component, int mode ) {
		long stat = set(decklink.getHandle(), new int[]{Decklink.IO_CONTROL, 4, component, mode});
		if (stat != 0) throw new DSJException("set downconversion failed: "+DSJException.hresultToHexString((int)stat), (int)stat);
	}

	public void setCaptureTimecodeSource(int source) {
		long stat = set(decklink.getHandle(), new int[]{Decklink.IO_CONTROL, 5, source});
		if (stat != 0) throw new DSJException("set timecode source failed: "+DSJException.hresultToHexString((int)stat), (int)stat);
	}

	public void setDualLinkOutput(boolean enable) {
		// The param array is int-only, so booleans are sent as 1 or 0.
		long stat = set(decklink.getHandle(), new int[]{Decklink.IO_CONTROL, 6, enable ? 1 : 0});
		if (stat != 0) throw new DSJException("setDualLinkOutput failed: "+DSJException.hresultToHexString((int)stat), (int)stat);
	}

	public void setSingleFieldOutputForSynchronousFrames(boolean enable) {
		long stat = set(decklink.getHandle(), new int[]{Decklink.IO_CONTROL, 7, enable ? 1 : 0});
		if (stat != 0) throw new DSJException("setSingleFieldOutputForSynchronousFrames failed: "+DSJException.hresultToHexString((int)stat), (int)stat);

	}

	public void setBlackToDeckInCapture(int enable) {
		// Unlike the boolean setters, this passes enable through as the given int with no mapping
		// to 0 or 1.
		long stat = set(decklink.getHandle(), new int[]{Decklink.IO_CONTROL, 8, enable});
		if (stat != 0) throw new DSJException("setBlackToDeckInCapture failed: "+DSJException.hresultToHexString((int)stat), (int)stat);

	}

	public void setAFrameReference(int ref) {
		long stat = set(decklink.getHandle(), new int[]{Decklink.IO_CONTROL, 9, ref});
		if (stat != 0) throw new DSJException("setAFrameReference: "+DSJException.hresultToHexString((int)stat), (int)stat);

	}

	public void setCaptureVANCLines(int width, int startline, int count) {
		// The three values follow the sub-command in this order, making a five-element array.
		long stat = set(decklink.getHandle(), new int[]{Decklink.IO_CONTROL, 10, width, startline, count});
		if (stat != 0) throw new DSJException("setCaptureVANCLines failed: "+DSJException.hresultToHexString((int)stat), (int)stat);

	}

	public void setGenlockTiming(int hoffset) {
		long stat = set(decklink.getHandle(), new int[]{Decklink.IO_CONTROL, 11, hoffset});
		if (stat != 0) throw new DSJException("setGenlockTiming: "+DSJException.hresultToHexString((int)stat), (int)stat);

	}

}
