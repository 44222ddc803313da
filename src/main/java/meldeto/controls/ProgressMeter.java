/*
 * Paints a vertical bar as segments two pixels high and one pixel apart, lit in the foreground
 * colour from the bottom up to the filled amount and in the unlit style colour above it.
 */
package meldeto.controls;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.plaf.basic.BasicProgressBarUI;

import meldeto.styles.Styles;

/**
 * Vertical segmented meter for a percentage (0 to 100). Lit segments fill from the bottom.
 */
public class ProgressMeter extends JProgressBar {

	private static class MeterUI extends BasicProgressBarUI {

		public MeterUI() {
			this.setCellSpacing(1);
			this.setCellLength(2);
		}

		@Override
		protected void installDefaults() {
			// Don't call super: the look-and-feel defaults are not installed.
		}

		@Override
		protected void paintDeterminate(Graphics g, JComponent c) {
			Insets b = progressBar.getInsets();
			int width = progressBar.getWidth() - (b.left + b.right);
			int height = progressBar.getHeight() - (b.top + b.bottom);
			int lit = getAmountFull(b, width, height);
			int cell = getCellLength();
			int step = cell + getCellSpacing();
			// A segment starting y pixels above the bottom is lit when y is below the filled
			// height: with height 30 and 15 pixels full, segments start at 0, 3, ..., 27 and the
			// five below 15 are lit.
			for (int y = 0; y + cell <= height; y += step) {
				g.setColor(y < lit ? progressBar.getForeground() : Styles.progressUnlit);
				g.fillRect(b.left, b.top + height - y - cell, width, cell);
			}
		}
	}

	public ProgressMeter() {
		super(VERTICAL, 0, 100);
		super.setUI(new MeterUI());
		super.setForeground(Styles.progressHighlight);
	}
}
