/*
 * Base class for every typed interface. get and set check the owner's shared graphInactive flag,
 * then call native code with an int array whose element 0 names the interface and element 1 the
 * sub-command.
 */
package de.rennotro.jdl;

import de.rennotro.dsj.DSJException;

public class DecklinkInterface {
	
	Decklink decklink;
	
	DecklinkInterface(Decklink decklink) {
		this.decklink = decklink;
	}
	
	final int[] get(long baseNativeRef, int[] param) {
		if (decklink.graphInactive) throw new DSJException("Graph not active", -2);
		return nativeGet(baseNativeRef, param);
	}
	
	final long set(long baseNativeRef, int[] param) {
		if (decklink.graphInactive) throw new DSJException("Graph not active", -2);
		return nativeSet(baseNativeRef, param);
	}

	native int[] nativeGet(long handle, int[] param);
	native long nativeSet(long handle, int[] param);
	native byte[] nativeDoCommand(long handle, int cmd, int param, byte[] data);
	native long nativeSetCaptureBanner(long handle, byte[] bmInfoHeader, byte[] planar, int length);
}
