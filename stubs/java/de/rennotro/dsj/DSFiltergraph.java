/*
 * Stand-in for the DirectShow filter graph wrapper: a graph of named filters that hands graph
 * events to its listeners. It runs no DirectShow.
 */
package de.rennotro.dsj;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

public class DSFiltergraph {

	/** Live graphs by ID; a disposed graph leaves null behind, so IDs stay unique. */
	private static final List<DSFiltergraph> graphs = new ArrayList<>();

	private int id;
	private final DSFilter[] filters;
	private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);

	public DSFiltergraph(DSFilter... filters) {
		this.filters = filters;
		synchronized (graphs) {
			id = graphs.size();
			graphs.add(this);
		}
	}

	/** The live graph with this ID, or null. The native stand-in finds its graph here. */
	public static DSFiltergraph getGraph(int id) {
		synchronized (graphs) {
			return id >= 0 && id < graphs.size() ? graphs.get(id) : null;
		}
	}

	/** 0 or more while the graph is live, -1 once it is disposed. */
	public int getID() {
		return id;
	}

	public DSFilter findFilterByName(String name) {
		for (DSFilter filter : filters) if (filter.getName().equals(name)) return filter;
		return null;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		listeners.addPropertyChangeListener(listener);
	}

	/** Hands a graph event to the listeners: its type as the old value, what it carries as the new. */
	public void fireGraphEvent(int type, Object value) {
		listeners.firePropertyChange(new PropertyChangeEvent(this, "graphEvent", type, value));
	}

	/** Shuts the graph down: its listeners get event type 22 and its ID becomes -1. */
	public void dispose() {
		synchronized (graphs) {
			if (id < 0) return;
			graphs.set(id, null);
			id = -1;
		}
		fireGraphEvent(22, null);
	}
}
