/*
 * Listener contract for fader movement: each event carries a channel number and a meldeto Level
 * value.
 */
package meldeto.realtime;

import java.util.EventListener;
import java.util.EventObject;

import meldeto.util.Level;

public interface HardwareFaderProcessor extends EventListener
{
	public void hardwareFaderChanged (HardwareFaderEvent e);

	/**
	 * Level here is meldeto.util.Level, not the logging Level.
	 */
	static public class HardwareFaderEvent extends EventObject {
		
		public HardwareFaderEvent (int channel, Level level) {
			super(s_Source);
			this.channel = channel;
			this.level = level;
		}
		
		/**
		 * All fader events report this one object as their source, so getSource cannot identify
		 * the sender.
		 */
		private static final Object s_Source = new Object();
		private final int channel;
		private final Level level;
		
		public int getChannel () { return channel; }
		public Level getLevel () { return level; }
	}
}
