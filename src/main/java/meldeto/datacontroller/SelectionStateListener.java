/*
 * Callback contract used by SelectionState: before and after calls for each fixture selection and
 * active type change, and one completion call after each batch. The before-calls receive an event
 * that a listener can cancel, which makes SelectionState skip the change and stop notifying later
 * listeners. The after-calls are made only for changes that went through. Both event classes carry
 * the sender and their payload, using event id 0.
 */
package meldeto.datacontroller;

import java.awt.Event;

import meldeto.datamodel.FixtureState;
import meldeto.datamodel.FixtureTypeState;

public interface SelectionStateListener
{

	void fixtureSelecting(FixtureSelectionEvent event);

	void fixtureSelected(FixtureSelectionEvent event);

	void fixtureDeselecting(FixtureSelectionEvent event);

	void fixtureDeselected(FixtureSelectionEvent event);

	void fixtureTypeChanging(FixtureTypeEvent event);

	void fixtureTypeChanged(FixtureTypeEvent event);

	/**
	 * SelectionState calls this after batch operations, including ones where nothing changed or a
	 * type change was cancelled.
	 */
	void fixtureSelectionStateComplete();

	/**
	 * Event sent when fixture selection changes.
	 */
	public static class FixtureSelectionEvent extends Event
	{
		public FixtureSelectionEvent(Object sender, FixtureState fixture, boolean newSelectionState)
		{
			super(sender, 0, null);
			this.newSelectionState = newSelectionState;
			this.fixture = fixture;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		/**
		 * Cancelling cannot be undone; the flag stays set for the rest of that dispatch.
		 */
		public void setCancelled()
		{
			cancelled = true;
		}
		private boolean cancelled;
		private final FixtureState fixture;
		private final boolean newSelectionState;

		public FixtureState getFixture()
		{
			return fixture;
		}

		/**
		 * For the after-calls this is the same event object, so it still holds the requested
		 * state.
		 */
		public boolean newSelectionState()
		{
			return newSelectionState;
		}
	}

	/**
	 * Event sent when the active fixture type changes.
	 */
	public static class FixtureTypeEvent extends Event
	{
		public FixtureTypeEvent(Object sender, FixtureTypeState fixtureType)
		{
			super(sender, 0, null);
			this.fixtureType = fixtureType;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public void setCancelled()
		{
			cancelled = true;
		}
		private boolean cancelled;
		private final FixtureTypeState fixtureType;

		public FixtureTypeState getFixtureType()
		{
			return fixtureType;
		}
	}
}
