/*
 * Example: opens a Decklink card on a graph built through the dsj stand-in, uses each job of the
 * library once and prints what comes back.
 */
import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.jdl.Decklink;
import de.rennotro.jdl.DecklinkCaptureBanner;
import de.rennotro.jdl.DecklinkIOControl;
import de.rennotro.jdl.DecklinkKeyer;
import de.rennotro.jdl.DecklinkRawDeviceControl;
import de.rennotro.jdl.DecklinkStatus;

import java.awt.image.BufferedImage;
import java.util.Arrays;

public class DecklinkExample {

	public static void main(String[] args) {
		// The same media type connects the capture pin and later sets the layout toYUV packs into.
		DSMediaType uyvy = new DSMediaType(0x59565955, 720, 576, 16);
		// Only the capture filter's first pin gets a media type; the other filters stay
		// unconnected.
		DSFiltergraph graph = new DSFiltergraph(new DSFilter("Decklink Video Render"),
				new DSFilter("Decklink Audio Render"), new DSFilter("Decklink Video Capture").connect(uyvy),
				new DSFilter("Decklink Audio Capture"));
		// The event type travels as the event's old value; each branch casts the new value to what
		// that type carries.
		graph.addPropertyChangeListener(event -> {
			int type = DSJUtils.getEventType(event);
			if (type == Decklink.INPUT_STATUS_CHANGED)
				System.out.println("input status event: " + Arrays.toString((int[]) event.getNewValue()));
			else if (type == Decklink.RS422_ASYNC_REPLY)
				System.out.println("async deck reply event: " + hex((byte[]) event.getNewValue()));
		});

		Decklink decklink = new Decklink(graph);
		System.out.println("Decklink filters: 0x" + Integer.toHexString(decklink.getDecklinkFilters()));
		System.out.println("video capture filter: " + decklink.getFilter(Decklink.VIDEO_CAPTURE).getName());

		DecklinkIOControl io = (DecklinkIOControl) decklink.getInterface(Decklink.IO_CONTROL);
		DecklinkKeyer keyer = (DecklinkKeyer) decklink.getInterface(Decklink.KEYER);
		DecklinkRawDeviceControl deck = (DecklinkRawDeviceControl) decklink.getInterface(Decklink.DEV_CTRL);
		DecklinkStatus status = (DecklinkStatus) decklink.getInterface(Decklink.STATUS);
		DecklinkCaptureBanner banner = (DecklinkCaptureBanner) decklink.getInterface(Decklink.CAP_BANNER);
		for (Object view : new Object[] { io, keyer, deck, status, banner })
			System.out.println("interface: " + view.getClass().getSimpleName());

		int features = io.getIOFeatures();
		System.out.print("card features:");
		// Bit i of the feature mask matches featureStrings[i], so a mask of 0x5 prints entries 0
		// and 2.
		for (int bit = 0; bit < DecklinkIOControl.featureStrings.length; bit++)
			if ((features & (1 << bit)) != 0) System.out.print(" [" + DecklinkIOControl.featureStrings[bit] + "]");
		System.out.println();

		io.setVideoInput(DecklinkIOControl.V_IN_SDI, 1);
		// Read before registering, so this change of input fires no event; the HDMI change after
		// registration reaches the listener above.
		System.out.println("video input status: " + Arrays.toString(status.getVideoInputStatus()));
		status.registerVideoStatusChangeEvent();
		io.setVideoInput(DecklinkIOControl.V_IN_HDMI, 2);

		System.out.println("keying support: 0x" + Integer.toHexString(keyer.getKeyingSupport()));
		keyer.setAlphaBlendMode(1, 0);
		keyer.setAlphaLevel(300);
		keyer.setAlphaAutoBlendSettings(1, 0, 128, 255);
		keyer.alphaRamp(1, 500);

		// Sony 9-pin PLAY and STOP frames, each closed by its checksum
		System.out.println("deck reply: " + hex(deck.sendRawCommand(new byte[] { 0x20, 0x01, 0x21 })));
		// No reply is returned here; it reaches the listener as an async reply event.
		deck.sendRawCommandAsync(new byte[] { 0x20, 0x00, 0x20 });

		BufferedImage image = new BufferedImage(720, 576, BufferedImage.TYPE_INT_RGB);
		// The top 288 rows are white and the bottom 288 are blue.
		for (int y = 0; y < 576; y++)
			for (int x = 0; x < 720; x++) image.setRGB(x, y, y < 288 ? 0xFFFFFF : 0x0000FF);
		byte[] planar = banner.toYUV(image, uyvy);
		// The first four bytes are one Cb, Y, Cr, Y group covering the first two pixels.
		System.out.println("banner in UYVY: " + planar.length + " bytes, starting " + hex(Arrays.copyOf(planar, 4)));
		banner.setCaptureBanner(planar);
		System.out.println("capture banner set");

		// The views were taken before disposal, so this call shows the error they then throw.
		graph.dispose();
		try {
			io.getIOFeatures();
		} catch (DSJException e) {
			System.out.println("after dispose: " + e.getMessage() + " (" + e.getErrorCode() + ")");
		}
	}

	/**
	 * Each byte becomes two uppercase hex digits, a negative byte printed unsigned (-1 as FF),
	 * joined by spaces; trim drops the last space, and an empty array gives "".
	 */
	static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) text.append(String.format("%02X ", b));
		return text.toString().trim();
	}
}
