package de.rennotro.jdl;

public class DecklinkKeyer extends DecklinkInterface {
	
	DecklinkKeyer(Decklink decklink) {
		super(decklink);
	}
	
	/**
	 * The keyer uses set sub-commands 0 to 3 under KEYER. The status these calls return is not
	 * passed back to the caller.
	 */
	public void setAlphaBlendMode(int internal, int external) {
		set(decklink.getHandle(), new int[]{Decklink.KEYER, 0, internal, external});
	}

	public void setAlphaLevel(int level) {
		// The level is clamped to 0..255, so 300 becomes 255 and -5 becomes 0.
		if (level > 0xFF) level = 0xFF;
		else if (level < 0) level = 0x0;
		set(decklink.getHandle(), new int[]{Decklink.KEYER, 1, level});
	}

	public void setAlphaAutoBlendSettings(int blend, int init, int current, int depth) {
		set(decklink.getHandle(), new int[]{Decklink.KEYER, 2, blend, init, current, depth});
	}

	/**
	 * Any blend above zero is sent as 1; zero or below is sent as 0.
	 */
	public void alphaRamp( int blend, int msecs) {
		set(decklink.getHandle(), new int[]{Decklink.KEYER, 3, blend > 0 ? 1 : 0, msecs});
	}

	public int getKeyingSupport() {
		// The get sub-command 0 puts the keying support value in element 1 of the reply.
		return get(decklink.getHandle(), new int[]{Decklink.KEYER, 0})[1];
	}
}
