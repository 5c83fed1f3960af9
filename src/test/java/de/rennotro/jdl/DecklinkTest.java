/*
 * Exercises Decklink and its interface views on graphs built from named filters, each connected
 * with the same UYVY 720x576 media type. Helpers build a graph or a Decklink from filter names,
 * turn an expected DSJException into its error code, and gather every event a graph fires into a
 * list, so tests can check whether an event came and what it carried. Tests cover opening, filter
 * lookup, interface gating, the calls of each view and their refusals, deck replies and
 * input-status events, UYVY packing, banner size, and failure once the graph is disposed.
 */
package de.rennotro.jdl;

import static org.junit.jupiter.api.Assertions.*;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class DecklinkTest {

	/**
	 * findFilterByName compares with equals, so these names must match exactly for a filter to
	 * count as a Decklink filter.
	 */
	static final String VR = "Decklink Video Render", AR = "Decklink Audio Render", VC = "Decklink Video Capture",
			AC = "Decklink Audio Capture";
	/**
	 * Per the DSMediaType comment, 0x59565955 is UYVY as a little-endian FourCC; at 16 bits per
	 * pixel a 720x576 frame is 720*576*2 = 829,440 bytes.
	 */
	static final DSMediaType UYVY = new DSMediaType(0x59565955, 720, 576, 16);
	/**
	 * 0x80070057 has its top bit set, so as an int it is negative; getErrorCode must return
	 * exactly this int to match.
	 */
	static final int E_INVALIDARG = 0x80070057, NOT_IMPLEMENTED = -2147221502;
	/**
	 * Each frame ends with the low byte of the sum of the bytes before it: 0x20 + 0x01 = 0x21 and
	 * 0x10 + 0x01 = 0x11.
	 */
	static final byte[] PLAY = { 0x20, 0x01, 0x21 }, ACK = { 0x10, 0x01, 0x11 };

	static DSFiltergraph graph(String... names) {
		DSFilter[] filters = new DSFilter[names.length];
		// Every filter, "Other" included, gets its first pin connected, so pin 0 reports UYVY
		// rather than null.
		for (int i = 0; i < names.length; i++) filters[i] = new DSFilter(names[i]).connect(UYVY);
		return new DSFiltergraph(filters);
	}

	static Decklink open(String... names) {
		return new Decklink(graph(names));
	}

	/**
	 * Fails the test if the call returns normally or throws something other than a DSJException or
	 * a subclass.
	 */
	static int code(Executable call) {
		return assertThrows(DSJException.class, call).getErrorCode();
	}

	/**
	 * The listener sees only events fired after it is added, so tests call this before the step
	 * whose events they count.
	 */
	static List<PropertyChangeEvent> events(DSFiltergraph graph) {
		List<PropertyChangeEvent> events = new ArrayList<>();
		graph.addPropertyChangeListener(events::add);
		return events;
	}

	@Test
	void opensOnAGraphAndRejectsNullDisposedAndEmptyGraphs() {
		// One bit per Decklink filter name, four names giving 0x0F; the next line shows a filter
		// with another name adds no bit.
		assertEquals(0x0F, open(VR, AR, VC, AC).getDecklinkFilters());
		assertEquals(Decklink.VIDEO_CAPTURE, open("Other", VC).getDecklinkFilters());
		DSFiltergraph disposed = graph(VR);
		disposed.dispose();
		// Null and disposed graphs both give -39, while a live graph with no Decklink filter gives
		// -10.
		assertEquals(-39, code(() -> new Decklink(null)));
		assertEquals(-39, code(() -> new Decklink(disposed)));
		assertEquals(-10, code(() -> open("Other")));
	}

	@Test
	void getFilterReturnsTheFirstMatchInBitOrderOrNull() {
		// The filters are listed in reverse bit order, yet the renderer wins over the capture
		// filter, so the graph's own order does not decide the match.
		Decklink all = open(AC, VC, AR, VR);
		assertEquals(VR, all.getFilter(Decklink.VIDEO_RENDERER | Decklink.VIDEO_CAPTURE).getName());
		assertEquals(AC, all.getFilter(Decklink.AUDIO_CAPTURE).getName());
		Decklink capture = open(VC);
		assertEquals(VC, capture.getFilter(Decklink.VIDEO_RENDERER | Decklink.VIDEO_CAPTURE).getName());
		// When no filter matches the mask, null comes back instead of an exception.
		assertNull(capture.getFilter(Decklink.VIDEO_RENDERER | Decklink.AUDIO_CAPTURE));
	}

	@Test
	void interfacesAreGatedByRendererAndCapture() {
		Decklink all = open(VR, VC);
		assertInstanceOf(DecklinkIOControl.class, all.getInterface(Decklink.IO_CONTROL));
		assertInstanceOf(DecklinkKeyer.class, all.getInterface(Decklink.KEYER));
		assertInstanceOf(DecklinkRawDeviceControl.class, all.getInterface(Decklink.DEV_CTRL));
		assertInstanceOf(DecklinkStatus.class, all.getInterface(Decklink.STATUS));
		assertInstanceOf(DecklinkCaptureBanner.class, all.getInterface(Decklink.CAP_BANNER));
		// Keyer and deck control need the renderer, status and banner need the capture filter, and
		// IO control opens with either.
		Decklink renderer = open(VR), capture = open(VC);
		assertEquals(NOT_IMPLEMENTED, code(() -> capture.getInterface(Decklink.KEYER)));
		assertEquals(NOT_IMPLEMENTED, code(() -> capture.getInterface(Decklink.DEV_CTRL)));
		assertEquals(NOT_IMPLEMENTED, code(() -> renderer.getInterface(Decklink.STATUS)));
		assertEquals(NOT_IMPLEMENTED, code(() -> renderer.getInterface(Decklink.CAP_BANNER)));
		assertEquals(NOT_IMPLEMENTED, code(() -> all.getInterface(5)));
		assertInstanceOf(DecklinkIOControl.class, capture.getInterface(Decklink.IO_CONTROL));
	}

	@Test
	void readsTheCardsFeatures() {
		int features = ((DecklinkIOControl) open(VR).getInterface(Decklink.IO_CONTROL)).getIOFeatures();
		int sdiAndHD = DecklinkIOControl.IOF_HASDIGITALVIDEOINPUT | DecklinkIOControl.IOF_HASDIGITALVIDEOOUTPUT
				| DecklinkIOControl.IOF_SUPPORTSHD;
		// Only these three bits are checked; any other feature bits may be set or clear.
		assertEquals(sdiAndHD, features & sdiAndHD);
	}

	@Test
	void setsTheCardsIOAndThrowsTheRefusedHresultInHex() {
		DecklinkIOControl io = (DecklinkIOControl) open(VR).getInterface(Decklink.IO_CONTROL);
		io.setAnalogueOutput(1, 2);
		io.setVideoInput(DecklinkIOControl.V_IN_HDMI, 3);
		io.setAudioInputSource(1);
		io.setHDTVPulldownOnOutput(1);
		io.setVideoOutputDownconversionMode2(1, 2);
		io.setCaptureTimecodeSource(1);
		io.setDualLinkOutput(true);
		io.setSingleFieldOutputForSynchronousFrames(false);
		io.setBlackToDeckInCapture(1);
		io.setAFrameReference(2);
		io.setCaptureVANCLines(720, 1, 20);
		// A negative genlock timing is taken without an exception.
		io.setGenlockTiming(-5);
		// One past V_IN_HDMI is refused; the message ends in the code formatted as 0x%08X.
		DSJException refused = assertThrows(DSJException.class, () -> io.setVideoInput(DecklinkIOControl.V_IN_HDMI + 1, 0));
		assertEquals(E_INVALIDARG, refused.getErrorCode());
		assertEquals("set video input failed: 0x80070057", refused.getMessage());
	}

	@Test
	void keyerReportsSupportAndTakesItsSettings() {
		DecklinkKeyer keyer = (DecklinkKeyer) open(VR).getInterface(Decklink.KEYER);
		assertEquals(DecklinkIOControl.IOF_SUPPORTSINTERNALKEY | DecklinkIOControl.IOF_SUPPORTSEXTERNALKEY,
				keyer.getKeyingSupport());
		keyer.setAlphaBlendMode(1, 0);
		keyer.setAlphaLevel(300);
		keyer.setAlphaAutoBlendSettings(1, 0, 128, 255);
		keyer.alphaRamp(1, 500);
	}

	@Test
	void deckRepliesSyncAsAnEventAsyncAndThrowsOnAnErrorReply() {
		DSFiltergraph graph = graph(VR);
		DecklinkRawDeviceControl deck = (DecklinkRawDeviceControl) new Decklink(graph).getInterface(Decklink.DEV_CTRL);
		// Added after the Decklink is made, so only events from the deck calls below are
		// collected.
		List<PropertyChangeEvent> events = events(graph);
		assertArrayEquals(ACK, deck.sendRawCommand(PLAY));
		// A synchronous reply comes back as the return value and fires no event.
		assertTrue(events.isEmpty());
		deck.sendRawCommandAsync(PLAY);
		// The async reply is already in the list when sendRawCommandAsync returns, so it is
		// delivered during that call.
		assertEquals(Decklink.RS422_ASYNC_REPLY, DSJUtils.getEventType(events.get(0)));
		assertArrayEquals(ACK, (byte[]) events.get(0).getNewValue());
		// 0x22 breaks the checksum (0x20 + 0x01 = 0x21), so the reply counts as an error.
		DSJException error = assertThrows(DSJException.class, () -> deck.sendRawCommand(new byte[] { 0x20, 0x01, 0x22 }));
		assertEquals(E_INVALIDARG, error.getErrorCode());
		assertEquals("sendRawCommand failed: 0x80070057", error.getMessage());
		assertEquals(E_INVALIDARG, code(() -> deck.sendRawCommandAsync(null)));
		// Neither refused call fired an event, so the list still holds only the async reply.
		assertEquals(1, events.size());
	}

	@Test
	void reportsTheVideoInputAndItsChangesOnceRegistered() {
		DSFiltergraph graph = graph(VR, VC);
		Decklink decklink = new Decklink(graph);
		DecklinkIOControl io = (DecklinkIOControl) decklink.getInterface(Decklink.IO_CONTROL);
		DecklinkStatus status = (DecklinkStatus) decklink.getInterface(Decklink.STATUS);
		List<PropertyChangeEvent> events = events(graph);
		io.setVideoInput(DecklinkIOControl.V_IN_COMPONENT, 7);
		assertArrayEquals(new int[] { DecklinkIOControl.V_IN_COMPONENT, 7 }, status.getVideoInputStatus());
		// Before registration a change of input alters the reported status but fires no event.
		assertTrue(events.isEmpty());
		status.registerVideoStatusChangeEvent();
		io.setVideoInput(DecklinkIOControl.V_IN_SDI, 9);
		assertEquals(Decklink.INPUT_STATUS_CHANGED, DSJUtils.getEventType(events.get(0)));
		assertArrayEquals(new int[] { DecklinkIOControl.V_IN_SDI, 9 }, (int[]) events.get(0).getNewValue());
	}

	@Test
	void toYUVPacksEachPixelLayoutAsCbYCrY() {
		DecklinkCaptureBanner banner = (DecklinkCaptureBanner) open(VC).getInterface(Decklink.CAP_BANNER);
		// red then blue: Cb of red, Y of red, Cr of blue, Y of blue
		byte[] expected = { 84, 76, 107, 29 };
		// The same four bytes are expected from int, 3-byte and 4-byte layouts, so the result must
		// not depend on how the raster stores channels.
		for (int type : new int[] { BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_3BYTE_BGR, BufferedImage.TYPE_4BYTE_ABGR }) {
			BufferedImage image = new BufferedImage(2, 1, type);
			image.setRGB(0, 0, 0xFFFF0000);
			image.setRGB(1, 0, 0xFF0000FF);
			assertArrayEquals(expected, banner.toYUV(image, UYVY), "image type " + type);
		}
		BufferedImage white = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		white.setRGB(0, 0, 0xFFFFFFFF);
		white.setRGB(1, 0, 0xFFFFFFFF);
		// White gives neutral chroma 128 with full luma 255, and this second subtype keeps the Cb,
		// Y, Cr, Y order.
		assertArrayEquals(new byte[] { (byte) 128, (byte) 255, (byte) 128, (byte) 255 },
				banner.toYUV(white, new DSMediaType(0x43594448, 2, 1, 16)));
		// A subtype outside the accepted ones, or a grayscale image, is refused with -4.
		assertEquals(-4, code(() -> banner.toYUV(white, new DSMediaType(0x32595559, 2, 1, 16))));
		assertEquals(-4, code(() -> banner.toYUV(new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_GRAY), UYVY)));
	}

	@Test
	void setsTheCaptureBannerOnlyAtThePinsSize() {
		DecklinkCaptureBanner banner = (DecklinkCaptureBanner) open(VC).getInterface(Decklink.CAP_BANNER);
		banner.setCaptureBanner(banner.toYUV(new BufferedImage(720, 576, BufferedImage.TYPE_INT_RGB), UYVY));
		// Only the full 829,440 bytes of the pin's frame are accepted; one byte short or null
		// gives -39.
		assertEquals(-39, code(() -> banner.setCaptureBanner(new byte[720 * 576 * 2 - 1])));
		assertEquals(-39, code(() -> banner.setCaptureBanner(null)));
	}

	@Test
	void everyGetAndSetFailsOnceTheGraphIsDisposed() {
		DSFiltergraph graph = graph(VR, VC);
		Decklink decklink = new Decklink(graph);
		DecklinkIOControl io = (DecklinkIOControl) decklink.getInterface(Decklink.IO_CONTROL);
		DecklinkKeyer keyer = (DecklinkKeyer) decklink.getInterface(Decklink.KEYER);
		DecklinkStatus status = (DecklinkStatus) decklink.getInterface(Decklink.STATUS);
		// Disposal sets the graph ID to -1; views taken earlier and new getInterface calls then
		// all throw -2.
		graph.dispose();
		for (Executable call : new Executable[] { () -> decklink.getInterface(Decklink.IO_CONTROL), io::getIOFeatures,
				() -> io.setVideoInput(0, 0), () -> io.setGenlockTiming(1), keyer::getKeyingSupport,
				() -> keyer.setAlphaLevel(1), status::getVideoInputStatus, status::registerVideoStatusChangeEvent })
			assertEquals(-2, code(call));
	}
}
