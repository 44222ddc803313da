package meldeto.controls;

import java.awt.Color;

import javax.swing.JProgressBar;
import javax.swing.plaf.basic.BasicProgressBarUI;

public class HorizontalProgressBar extends JProgressBar {

	private static class HorizontalUI extends BasicProgressBarUI {
		
		public HorizontalUI() {
			// This draws the bar as 2-pixel segments with 1-pixel gaps.
			this.setCellSpacing(1);
			this.setCellLength(2);
		}

		@Override
		protected void installDefaults() {
			// Don't call super: the look-and-feel defaults are not installed.
		}
		
	}
	
	public HorizontalProgressBar() {
		// A range of 0 to 100.
		super(HORIZONTAL, 0, 100);
		super.setUI(new HorizontalUI());
		super.setForeground(new Color(74, 234, 17));
	}

}
