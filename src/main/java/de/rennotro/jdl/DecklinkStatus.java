/*
 * Uses sub-command 0 both to register for video status change events and to read input status.
 */
package de.rennotro.jdl;

public class DecklinkStatus extends DecklinkInterface {

	DecklinkStatus(Decklink decklink) {
		super(decklink);
	}
	
	public void registerVideoStatusChangeEvent() {
		set(decklink.getHandle(), new int[]{Decklink.STATUS, 0});
	}
	
	public int[] getVideoInputStatus() {
		int[] inputStatus = new int[2];
		// This returns elements 1 and 2 of the native reply.
		System.arraycopy(get(decklink.getHandle(), new int[]{Decklink.STATUS, 0}), 1, inputStatus, 0, 2);
		return inputStatus;
	}
	
}
