/*
 * Stand-in for the DirectShow filter graph wrapper: a named filter whose first pin may be
 * connected with a media type. It runs no DirectShow.
 */
package de.rennotro.dsj;

public class DSFilter {

	private final String name;
	private final DSPin firstPin = new DSPin();

	public DSFilter(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Connects the first pin with this media type. */
	public DSFilter connect(DSMediaType mediaType) {
		firstPin.mediaType = mediaType;
		return this;
	}

	/** The filter has one pin, index 0, whatever the direction; null for any other index. */
	public DSPin getPin(int direction, int index) {
		return index == 0 ? firstPin : null;
	}

	public static class DSPin {

		private DSMediaType mediaType;

		/** null while the pin is not connected. */
		public DSMediaType getConnectionMediaType() {
			return mediaType;
		}
	}
}
