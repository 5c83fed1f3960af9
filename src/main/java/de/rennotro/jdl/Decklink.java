/*
 * Binds a DirectShow filter graph to the native Decklink library and hands out typed control
 * objects. The constructor gets a native handle, asks the native side which Decklink filters the
 * graph holds and keeps that bitmask. getInterface checks both native support and the mask before
 * it creates a DecklinkInterface subclass. Every wrapper shares this object's handle and its
 * graphInactive flag. A graph listener sets that flag when the graph reports event 22.
 */
package de.rennotro.jdl;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class Decklink {

	static {
		// The native methods here and in DecklinkInterface resolve against this library, so it
		// loads once at class initialisation. If the library is missing, initialisation fails with
		// an UnsatisfiedLinkError.
		System.loadLibrary("jdl");
	}

	/**
	 * These are single-bit flags combined in the mask that connectToCard returns and tested with
	 * &. For example, a mask of 0x05 means a video renderer and a video capture filter are
	 * present.
	 */
	public static final int VIDEO_RENDERER	= 0x01,
							AUDIO_RENDERER	= 0x02,
							VIDEO_CAPTURE	= 0x04,
							AUDIO_CAPTURE	= 0x08;

	/**
	 * Each id goes as element 0 of the int arrays passed to native get and set, and it selects the
	 * case in getInterface.
	 */
	public static final int IO_CONTROL		= 0,
							KEYER			= 1,
							DEV_CTRL		= 2,
							STATUS			= 3,
							CAP_BANNER		= 4;

	public static final int INPUT_STATUS_CHANGED = 0x11001,
							RS422_ASYNC_REPLY = 0x11002;
	
	private long handle;
	private DSFiltergraph graph;
	
	private int decklinkFilters;
	private DecklinkInterface	baseInterface;
	/**
	 * The flag is package-private so DecklinkInterface.get and set can refuse native calls while
	 * it is true. It is set from the handle here and switched on by the graph listener.
	 */
	boolean graphInactive = true;
	
	public Decklink (DSFiltergraph graph) {
		this.graph = graph;
		// A null graph or a negative graph ID is rejected with code -39 before any native call.
		if (this.graph != null && this.graph.getID() >= 0) {
			handle = initDecklinkInstance();
			// A handle of -1 marks native initialisation as failed, so later get or set calls
			// throw "Graph not active".
			graphInactive = (handle == -1);
			decklinkFilters = connectToCard(handle, graph.getID());
			// A mask of zero or less throws -10, so baseInterface exists only when at least one
			// Decklink filter was found.
			if (decklinkFilters > 0) {
				baseInterface = new DecklinkInterface(this);
				graph.addPropertyChangeListener(new PropertyChangeListener() {
					public final void propertyChange(PropertyChangeEvent event) {
						// event type 22 marks the graph as no longer usable
						if (DSJUtils.getEventType(event) == 22) graphInactive = true;
					}
				});
				
			} else throw new DSJException("no Decklink filters in graph", -10);
		} else throw new DSJException("Invalid filtergraph", -39);
	}
	
	public DecklinkInterface getInterface(int interfaceId) {
		if (graphInactive) throw new DSJException("Graph not active", -2);
		// The probe sends -1 as element 0. A non-negative element 1 in the reply means the native
		// side supports interfaceId.
		int[]doesSupport = baseInterface.nativeGet(handle, new int[]{-1, interfaceId});
		if (doesSupport[1] >= 0) {
			switch (interfaceId) {
				case IO_CONTROL: return new DecklinkIOControl(this);
				// The keyer and device control need a video renderer, while status and capture
				// banner need video capture. IO control needs only the probe. A failed check
				// breaks out to the exception below.
				case KEYER: if ((decklinkFilters & VIDEO_RENDERER) != 0) return new DecklinkKeyer(this);
					else break;
				case DEV_CTRL: if ((decklinkFilters & VIDEO_RENDERER) != 0) return new DecklinkRawDeviceControl(this);
					else break;
				case STATUS: if ((decklinkFilters & VIDEO_CAPTURE) != 0) return new DecklinkStatus(this);
					else break;
				case CAP_BANNER: if ((decklinkFilters & VIDEO_CAPTURE) != 0) return new DecklinkCaptureBanner(this);
					else break;
			}
		}
		// This is reached for an unknown id, a failed probe or a missing filter.
		throw new DSJException("Interface not implemented", -2147221502);
	}
	
	public int getDecklinkFilters() {
		return decklinkFilters;
	}
	
	/**
	 * The checks run in a fixed order, and the first bit present in both component and the mask
	 * wins. For example, component 0x05 with mask 0x05 returns only the video renderer. The result
	 * is null when nothing matches.
	 */
	public DSFilter getFilter(int component) {
		if ((component & VIDEO_RENDERER) != 0 && (decklinkFilters & VIDEO_RENDERER) != 0)
			return graph.findFilterByName("Decklink Video Render");
		else if ((component & AUDIO_RENDERER) != 0 && (decklinkFilters & AUDIO_RENDERER) != 0) 
			return graph.findFilterByName("Decklink Audio Render");
		else if ((component & VIDEO_CAPTURE) != 0 && (decklinkFilters & VIDEO_CAPTURE) != 0) 
			return graph.findFilterByName("Decklink Video Capture");
		else if ((component & AUDIO_CAPTURE) != 0 && (decklinkFilters & AUDIO_CAPTURE) != 0) 
			return graph.findFilterByName("Decklink Audio Capture");
		return null;
	}
	
	final long getHandle() {
		return handle;
	}
	
	native long initDecklinkInstance();
	native int	connectToCard(long handle, long filterGraph);
	
}
