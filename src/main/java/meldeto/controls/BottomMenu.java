/*
 * Draws the footer bar and its command buttons. paintComponent stretches a middle image between
 * two corner images, and initComponents lays the buttons out with MigLayout, giving each one a
 * bottomButtonUI that paints separators, a pressed background and a shortcut hint. Buttons start
 * disabled; setPreviewState and setChannelCommandState enable and show them in groups, and the
 * getters let other code attach listeners. Each shortcut key is registered for the whole focused
 * window and runs ClickButtonAction.Instance() on its button.
 */
package meldeto.controls;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.plaf.metal.MetalButtonUI;

import meldeto.application.Application;
import meldeto.application.ResourceManager;
import meldeto.application.ShortcutKeys;
import meldeto.styles.Styles;
import meldeto.uielements.ClickButtonAction;
import meldeto.uielements.DrawString;
import meldeto.uielements.ExpandingImage;
import meldeto.uielements.SoftMenuIndicator;

/**
 * Bottom menu buttons
 *
 */
public class BottomMenu extends JPanel {

    
    private final ImageIcon _LeftCornerImage;

    private final ImageIcon _RightCornerImage;

    private final ExpandingImage _MiddleImage;

    /**
     * Creates new form footer
     */
    public BottomMenu() {
        // initComponents runs before the images load, which is fine because it never reads the
        // image fields.
        initComponents();
        _LeftCornerImage = new ImageIcon(ResourceManager.getResource("images/footer_bar_left.png"));
        _RightCornerImage = new ImageIcon(ResourceManager.getResource("images/footer_bar_right.png"));
        _MiddleImage = new ExpandingImage(ResourceManager.getResource("images/footer_bar_middle.png"));
    }

    @Override
    protected void paintComponent(Graphics g){
        super.paintComponent(g);
        _LeftCornerImage.paintIcon(this, g, 0, 0);
        int RightCornerX=getWidth()-_RightCornerImage.getIconWidth();
        _RightCornerImage.paintIcon(this, g, RightCornerX, 0);
        // Clamping to the clip bounds repaints only the damaged strip; for example, a clip from
        // 300 to 400 draws the middle image across just those 100 pixels, while a full repaint
        // spans from the left corner's right edge to the right corner's x.
        int middleStartX=Math.max(_LeftCornerImage.getIconWidth(),(int)g.getClipBounds().getMinX());
        int middleEndX=Math.min(RightCornerX,(int)g.getClipBounds().getMaxX());
        _MiddleImage.draw(g, middleStartX, 0, middleEndX-middleStartX, null);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        setMinimumSize(new java.awt.Dimension(1012, 38));
        setOpaque(false);
        setPreferredSize(new java.awt.Dimension(1012, 38));
        // Each column fixes one button width (110, 100, 90 or 150 px), with flexible gaps between
        // the button groups, and the single row is fixed at 38 px; components take cells in the
        // order they are added.
        setLayout(new net.miginfocom.swing.MigLayout("gap 0! 0!, aligny center, fill","11[110!, fill]25:50:50[110!, fill][100!, fill][110!, fill][110!, fill]25:75:120[90!, fill]25:75:120[150!, fill]25:75:120[fill]11:push","[38!, fill]"));

        exitPreviewButton = createButton("Exit Preview",  false, true, ShortcutKeys.Preview);
        // Exit Preview lands in cell 0 0 as the first component, and Preview is then placed in
        // that same cell; hidemode 2 gives the hidden one zero size and no gaps, and both register
        // F2.
        add(exitPreviewButton, "hidemode 2");

        previewButton = createButton("Preview", false, true, ShortcutKeys.Preview);
        add(previewButton, "hidemode 2, cell 0 0, gap 0! 0!");

        channelButton = createButton("Channel",  true, false, ShortcutKeys.Channel);
        add(channelButton);

        thruButton = createButton("Thru", true, false, ShortcutKeys.Thru);
        add(thruButton);

        releaseButton = createButton("Release",  true, false, ShortcutKeys.Release);
        add(releaseButton);

        clearAllButton = createButton("Clear All", true, true, ShortcutKeys.ClearAll);
        add(clearAllButton);

        groupsButton = createButton("Groups",  true, true, ShortcutKeys.Groups);
        add(groupsButton);

        captureStageButton = createButton("Capture Stage", true, true, ShortcutKeys.CaptureStage);
        add(captureStageButton);

        openOskButton = createButton("Keyboard", true, true, ShortcutKeys.OpenOsk);
        // Keyboard is the only button enabled from the start, and neither state method hides it;
        // its click toggles the on-screen keyboard.
        openOskButton.setEnabled(true);
        openOskButton.setMargin(new Insets(0,10,0,10));
        openOskButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                Application.ToggleOnScreenKeyboard();
            }
        });

        add(openOskButton);
    }
    private JButton createButton(String Text, boolean showLeftSeparator, boolean showRightSeparator, ShortcutKeys Key){
        JButton rv=new JButton(Text);
        rv.setFont(Styles.footerLinksFont);
        rv.setForeground(new Color(255,255,255));
        rv.setBorder(null);
        rv.setBorderPainted(false);
        rv.setContentAreaFilled(false);
        // Every button starts disabled; the state methods enable the ones that apply.
        rv.setEnabled(false);
        rv.setFocusPainted(false);
        // Not focusable, so clicking a button never takes keyboard focus; the window-wide shortcut
        // below still reaches it.
        rv.setFocusable(false);
        rv.setMargin(new java.awt.Insets(0, 0, 0, 0));
        // Each button needs its own UI instance, because the separator flags and the shortcut
        // differ from button to button.
        rv.setUI(new bottomButtonUI(showLeftSeparator, showRightSeparator, Key));
        if(Key != null){
            // WHEN_IN_FOCUSED_WINDOW makes the key work anywhere in the window, which matters
            // because these buttons can never hold focus.
            rv.registerKeyboardAction(ClickButtonAction.Instance(), KeyStroke.getKeyStroke(Key.getKeyCode(), 0),  JComponent.WHEN_IN_FOCUSED_WINDOW);
        }
        return rv;
    }
    public void setPreviewState(boolean allowPreview, boolean isPreview){
        // Enabled and visible always match: with allowPreview false both buttons are hidden;
        // otherwise exactly one of Preview or Exit Preview shows, depending on isPreview.
        previewButton.setEnabled(allowPreview && !isPreview);
        previewButton.setVisible(allowPreview && !isPreview);    
        exitPreviewButton.setEnabled(allowPreview && isPreview);
        exitPreviewButton.setVisible(allowPreview && isPreview);    
    }
    public void setChannelCommandState(boolean Allow){
        // The keyboard button is left out here, so it stays visible and enabled whatever value is
        // passed.
        for(AbstractButton B: new AbstractButton[]{channelButton, releaseButton, groupsButton, thruButton, clearAllButton, captureStageButton}){
            B.setEnabled(Allow);
            B.setVisible(Allow);        
        }
    
    }
    public AbstractButton getChannelButton(){        return channelButton;    }
    public AbstractButton getReleaseButton(){        return releaseButton;    }
    public AbstractButton getExitPreviewButton(){        return exitPreviewButton;    }
    public AbstractButton getGroupButton(){        return groupsButton;    }
    public AbstractButton getClearAllButton(){        return clearAllButton;    }
    public AbstractButton getPreviewButton(){        return previewButton;    }
    public AbstractButton getThruButton(){        return thruButton;    }
    public AbstractButton getCaptureStageButton(){        return captureStageButton;    }
    
    private JButton channelButton;
    private JButton clearAllButton;
    private JButton exitPreviewButton;
    private JButton groupsButton;
    private JButton previewButton;
    private JButton releaseButton;
    private JButton thruButton;
    private JButton captureStageButton;
    private JButton openOskButton;
    

    /**
     * Static, so it holds no reference to the panel; the separator and pressed images are loaded
     * once and shared by every button.
     */
    public static class bottomButtonUI extends MetalButtonUI{
        private static final ImageIcon s_SeparatorImage=new ImageIcon(ResourceManager.getResource("images/footer_bar_separator.png"));
        private static final ExpandingImage s_PressedBackgroundImage = new ExpandingImage(ResourceManager.getResource("images/footer_bar_button_pressed_background.png"));

        private final boolean _ShowLeft;
        private final boolean _ShowRight;
        private final ShortcutKeys _shortcut;

        public bottomButtonUI(boolean ShowLeft, boolean ShowRight, ShortcutKeys shortcut){
            super();
            this._ShowLeft=ShowLeft;
            this._ShowRight=ShowRight;
            this._shortcut=shortcut;
        }

        @Override
        public void paint(Graphics g, JComponent c) {
            // Metal paints the background and text first; the separators and the hint are drawn on
            // top of them.
            super.paint(g, c);
            
            if(_ShowLeft)
                s_SeparatorImage.paintIcon(c, g, 0, 0);
            if(_ShowRight)
                s_SeparatorImage.paintIcon(c, g, c.getWidth()-s_SeparatorImage.getIconWidth(), 0);
            
            if(_shortcut != null){
                // The mode is read on every paint, so a mode change shows on the next repaint; a
                // mode with no case here draws no hint.
                switch (Application.getKeyboardIndicatorMode()){
                    case FunctionKeys:
                        g.setFont(Styles.keyIndicatorsFont);
                        FontMetrics fm=g.getFontMetrics();
                        String text = _shortcut.getKeyText();
                        int width=fm.stringWidth(text);
                        
                        // Using the ascent as the baseline puts the label's top at the button's
                        // top edge; it is right-aligned with a 4 px margin, so a 20 px label in a
                        // 110 px button starts at x=86.
                        int y = fm.getAscent();
                        g.setColor(Styles.keyIndicatorsTextColor);
                        g.drawString(text, c.getWidth()-width-4, y);
                        break;
                    case SoftMenu:
                        // The soft-key number is the key's offset from F1, so Groups on F7 shows
                        // 7.
                        int softKeyNumber = _shortcut.getSoftKeyMenuInstance();
                        SoftMenuIndicator.draw((Graphics2D)g, softKeyNumber, SoftMenuIndicator.calculateX(c.getWidth(), DrawString.TextAlign.Right), 0);
                        break;
                }
            }
        
        }

        @Override
        protected void paintButtonPressed(Graphics g, AbstractButton b) {
            // The stretched pressed image covers the whole button; Metal's own pressed fill only
            // applies when the content area is filled, which createButton turns off.
            s_PressedBackgroundImage.draw(g, 0, 0, b.getWidth(), b.getHeight());
            super.paintButtonPressed(g, b);

        }

    }

}
