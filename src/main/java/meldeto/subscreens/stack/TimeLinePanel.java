/*
 * Timeline area in a fixed absolute layout: a scrollable TimingPane on the left and a legend made
 * of two images on the right. drawCueListGraphic hands a cue list item to TimingPane.bindData,
 * which is the panel's only path for data.
 */
package meldeto.subscreens.stack;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import meldeto.application.ResourceManager;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

/**
 * @WBP.parent = org.netbeans.lib.awtextra.AbsoluteLayout
 */
public class TimeLinePanel extends JPanel
{

    public TimeLinePanel()
    {
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        JPanel legendPanel = new JPanel();
        JLabel nextCueIcon = new JLabel();
        JLabel legendIcon = new JLabel();
        timingScrollPane = new JScrollPane();
        timingPane = new TimingPane();

        setBackground(new Color(255, 255, 255));
        // 770 pixels wide: 620 for the timing scroll pane at x 0, plus 150 for the legend panel at
        // x 620.
        setPreferredSize(new Dimension(770, 155));
        setLayout(new AbsoluteLayout());

        legendPanel.setBackground(new Color(255, 255, 255));
        legendPanel.setPreferredSize(new Dimension(150, 150));
        legendPanel.setLayout(new AbsoluteLayout());

        nextCueIcon.setIcon(new ImageIcon(ResourceManager.getResource("images/next_cue.png"))); // NOI18N
        nextCueIcon.setPreferredSize(new Dimension(34, 150));
        legendPanel.add(nextCueIcon, new AbsoluteConstraints(0, 0, -1, 100));

        legendIcon.setIcon(new ImageIcon(ResourceManager.getResource("images/timeline_menu.png"))); // NOI18N
        legendIcon.setPreferredSize(new Dimension(130, 150));
        // Starts at x 25, so it overlaps the 34-pixel-wide next-cue icon by 9 pixels.
        legendPanel.add(legendIcon, new AbsoluteConstraints(25, 0, -1, -1));

        add(legendPanel, new AbsoluteConstraints(620, 0, -1, -1));

        // No border, so the pane fills its 620x155 area.
        timingScrollPane.setBorder(null);
        timingScrollPane.setDoubleBuffered(true);
        timingScrollPane.setPreferredSize(new Dimension(620, 155));

        // The minimum height of 155 matches the scroll pane, while the preferred height is 135.
        timingPane.setMinimumSize(new Dimension(620, 155));
        timingPane.setPreferredSize(new Dimension(620, 135));

        GroupLayout timingPaneLayout = new GroupLayout(timingPane);
        timingPane.setLayout(timingPaneLayout);
        // Holds only gaps and no child components: a default size of 620 by 155 that may stretch
        // up to Short.MAX_VALUE.
        timingPaneLayout.setHorizontalGroup(
            timingPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 620, Short.MAX_VALUE)
        );
        timingPaneLayout.setVerticalGroup(
            timingPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 155, Short.MAX_VALUE)
        );

        // TimingPane is the viewport view, so it scrolls whenever it is larger than the 620x155
        // viewport.
        timingScrollPane.setViewportView(timingPane);

        add(timingScrollPane, new AbsoluteConstraints(0, 0, -1, -1));
    }// </editor-fold>//GEN-END:initComponents

	protected void drawCueListGraphic(CueListDialog.DataItem item)
	{
		timingPane.bindData(item);
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
    private TimingPane timingPane;
    private JScrollPane timingScrollPane;
    // End of variables declaration//GEN-END:variables
}
