package meldeto.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * List for event listeners. Iteration works on a snapshot, so listeners may add or remove
 * listeners while they are being called.
 */
public class ListenerList<T> extends CopyOnWriteArrayList<T> {
}
