/*
 * Styles Swing controls with fonts, colours, borders and image-based UI delegates whose values
 * come from Styles. Button styling takes a shared ImageButtonUI from a map keyed by ButtonClass
 * that is built on first use. It then resets the icon and painting flags and applies per-kind
 * overrides. Shortcut support either sets a shamrock icon or wraps the current button UI in a
 * delegate that paints a key label or soft-menu marker in a strip on the right. ApplyShortcut also
 * binds the key to a click. The static caches are filled lazily on first use.
 */
package meldeto.styles;

import com.google.common.collect.Maps;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.basic.BasicButtonUI;

import meldeto.application.Application;
import meldeto.application.ResourceManager;
import meldeto.application.ShortcutKeys;
import meldeto.controls.TextField;
import meldeto.uielements.ClickButtonAction;
import meldeto.uielements.DrawString;
import meldeto.uielements.ImageButtonUI;
import meldeto.uielements.MultiLineLabelUI;
import meldeto.uielements.NoBorderCellRenderer;
import meldeto.uielements.SoftMenuIndicator;

public class StyleManager {

    /**
     * Each ImageButtonUI in this map is one instance that every button of that kind shares; it
     * stays null until getButtonUI first runs.
     */
    private static Map<ButtonClass, ImageButtonUI> buttonUIs;
    /**
     * Both icons are loaded together, so a null checkBox means neither has been loaded yet.
     */
    private static ImageIcon checkBox, checkBoxUnchecked;

    public static void Apply(AbstractButton button) {
        Apply(button, ButtonClass.Normal);
    }

    /**
     * The UI is set first, then the shared properties are reset, then the per-kind overrides run.
     * Details_HorizontalPageButton has no map entry, so it keeps whatever UI it already had.
     */
    public static void Apply(AbstractButton button, ButtonClass type) {
        //Assign UI:
        ImageButtonUI ui = getButtonUI(type);
        if (ui != null)
            button.setUI(ui);

        button.setFont(Styles.buttonsFont);
        button.setForeground(Styles.buttonForeground);
        // Clearing all four icons removes any icon left from earlier styling, such as the
        // shamrock, when a button is styled again.
        button.setIcon(null);
        button.setDisabledIcon(null);
        button.setSelectedIcon(null);
        button.setPressedIcon(null);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setFocusPainted(false);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setFocusable(false);

        if (type == ButtonClass.SetupTab) {
            button.setForeground(Styles.setupTabForeground);
        }
        else if (type == ButtonClass.DetailsTab) {
            button.setForeground(Styles.details_TabForeground);
        }
        else if (type == ButtonClass.Details_VTab) {
            button.setForeground(Styles.details_TabForeground);
        }
        else if (type == ButtonClass.Details_HorizontalPageButton) {
            ColorGroup colorGroup = Styles.details_HorizontalPageButtons;
            button.setForeground(colorGroup.getForeColor());
            button.setBackground(colorGroup.getBackColor());
            // The line border is replaced only when a border colour exists, but border painting is
            // switched on in both cases.
            if (colorGroup.getBorderColor() != null)
                button.setBorder(new LineBorder(colorGroup.getBorderColor(), 2));
            button.setBorderPainted(true);
            button.setContentAreaFilled(true);
        }
        else if (type == ButtonClass.FixtureSelect_Details) {
            button.setForeground(Styles.fixtureSelect_MiscButtons.getForeColor());
            button.setBackground(Styles.fixtureSelect_MiscButtons.getBackColor());
            button.setFont(Styles.fixtureSelectMiscButtonsFont);
            // The indicator choice uses the keyboard indicator mode at the moment of this call.
            ShowShortcutOverlay(button, ShortcutKeys.Shamrock);
        }
        else if (type == ButtonClass.FixtureSelect_MiniPage) {
            button.setForeground(Styles.fixtureSelect_MiscButtons.getForeColor());
            button.setBackground(Styles.fixtureSelect_MiscButtons.getBackColor());
            button.setFont(Styles.fixtureSelectConventionalPageButtonsFont);
            button.setBorder(null);
        }
    }

    public static void ApplyShamrock(AbstractButton button) {
        ApplyShortcut(button, ShortcutKeys.Shamrock);
    }

    /**
     * For the shamrock, FunctionKeys mode gets the painted overlay, and every other mode, None
     * included, gets the icon with the text to its right. Any other shortcut gets the overlay
     * unless the mode is None, and otherwise nothing.
     */
    private static void ShowShortcutOverlay(AbstractButton button, ShortcutKeys shortcut) {
        if (shortcut == ShortcutKeys.Shamrock) {
            if (Application.getKeyboardIndicatorMode() == Application.KeyboardIndicatorMode.FunctionKeys) {
                showOverlay(button, shortcut);
            }
            else {
                button.setIcon(new ImageIcon(ResourceManager.getResource("images/shamrock_button_icon.png")));
                button.setHorizontalTextPosition(SwingConstants.RIGHT);
            }
        }
        else if (Application.getKeyboardIndicatorMode() != Application.KeyboardIndicatorMode.None) {
            showOverlay(button, shortcut);
        }
    }

    /**
     * Call this after Apply, because Apply installs a fresh UI and would drop the overlay wrapper.
     */
    public static void ApplyShortcut(AbstractButton button, ShortcutKeys shortcut) {
        ShowShortcutOverlay(button, shortcut);
        // The binding uses no modifiers and WHEN_IN_FOCUSED_WINDOW. The key therefore clicks the
        // button while its window is focused, even though styled buttons are not focusable.
        button.registerKeyboardAction(ClickButtonAction.Instance(), KeyStroke.getKeyStroke(shortcut.getKeyCode(), 0), JComponent.WHEN_IN_FOCUSED_WINDOW );
    }

    private static void showOverlay(AbstractButton button, ShortcutKeys shortcut) {
        // The 30-pixel right inset equals RIGHT_MARGIN, so the text is kept clear of the strip
        // where the indicator is drawn.
        button.setMargin(new Insets(0, 15, 0, 30));
        // This wraps whatever UI is installed at this point, so the image look set by Apply is
        // painted underneath the indicator.
        button.setUI(new ShortcutOverlayButtonUI(button.getUI(), shortcut));
    }

    /**
     * Only paint is forwarded to the wrapped UI; layout and sizing come from BasicButtonUI.
     */
    private static class ShortcutOverlayButtonUI extends BasicButtonUI {
        public static final int RIGHT_MARGIN = 30;

        private final ButtonUI underlying;
        private final ShortcutKeys shortcut;

        public ShortcutOverlayButtonUI(ButtonUI underlying, ShortcutKeys shortcut) {
            this.underlying = underlying;
            this.shortcut = shortcut;
        }

        @Override
        public void paint(Graphics g, JComponent c) {
            underlying.paint(g, c);
            // The mode is read on every paint, so a change of mode shows on the next repaint. In
            // None mode only the wrapped UI is drawn.
            switch (Application.getKeyboardIndicatorMode()) {
                case FunctionKeys:
                    g.setFont(Styles.keyIndicatorsFont);
                    FontMetrics fm = g.getFontMetrics();
                    // This centres the baseline by half the ascent. For example, a height of 40
                    // and an ascent of 12 give 20 + 6 = 26.
                    int y = ((c.getHeight() / 2) + (fm.getAscent() / 2));
                    g.setColor(Styles.keyIndicatorsTextColor);
                    // The label starts 2 pixels inside the right strip. For example, a width of
                    // 120 gives 120 - 30 + 2 = 92.
                    g.drawString(shortcut.getKeyText(), c.getWidth() - RIGHT_MARGIN + 2, y);
                    break;
                case SoftMenu:
                    int softKeyNumber = shortcut.getSoftKeyMenuInstance();
                    SoftMenuIndicator.draw((Graphics2D)g, softKeyNumber, c.getWidth() - RIGHT_MARGIN + 2,
                        SoftMenuIndicator.calculateY(c.getHeight(), DrawString.VerticalAlign.Middle));
                    break;
            }
        }
    }

    public static void Apply(JRadioButton radio) {
        radio.setFont(Styles.labelFont);
    }

    public static void Apply(JCheckBox checkbox) {
        // The icons are loaded on the first checkbox and reused for every later one.
        if (checkBox == null) {
            checkBox = new ImageIcon(ResourceManager.getResource("images/check_box.png"));
            checkBoxUnchecked = new ImageIcon(ResourceManager.getResource("images/check_box_uncheck.png"));
        }
        checkbox.setFont(Styles.labelFont);
        checkbox.setSelectedIcon(checkBox);
        checkbox.setIcon(checkBoxUnchecked);
    }

    /**
     * This returns null for kinds with no entry, which callers treat as keeping the existing UI.
     */
    private static ImageButtonUI getButtonUI(ButtonClass type) {
        if (buttonUIs == null) {
            Map<ButtonClass, ImageButtonUI> temp = Maps.newHashMap();
            temp.put(ButtonClass.Normal, new ImageButtonUI("images/standard_button.png", "images/standard_button_selected.png", new Dimension(18, 18)));
            temp.put(ButtonClass.SetupTab, new ImageButtonUI("images/setup_tab_unselected.png", "images/setup_tab_selected.png", new Dimension(10, 10)));
            temp.put(ButtonClass.DetailsTab, new ImageButtonUI("images/details_tab_unselected.png", "images/details_tab_selected.png", new Dimension(10, 10)));
            temp.put(ButtonClass.Details_VTab, new ImageButtonUI("images/details_vtab_unselected.png", "images/details_vtab_selected.png", new Dimension(10, 10)));
            temp.put(ButtonClass.FixtureSelect_Details, new ImageButtonUI("images/flat_oval_button.png", "images/flat_oval_button_pressed.png", new Dimension(19, 19)));
            temp.put(ButtonClass.FixtureSelect_MiniPage, new ImageButtonUI("images/flat_square_button.png", "images/flat_square_button_pressed.png", new Dimension(18, 18)));
            // The field is assigned only after the map is fully filled.
            buttonUIs = temp;
        }
        return buttonUIs.get(type);
    }

    public static void Apply(JList target) {
        target.setFont(Styles.listBoxFont);
        target.setBackground(Styles.listBackground);
        target.setForeground(Styles.listForeground);
        target.setSelectionBackground(Styles.listSelectionBackground);
        target.setSelectionForeground(Styles.listSelectionForeground);
        target.setCellRenderer(new NoBorderCellRenderer());
        // A new border object is created for every list.
        target.setBorder(Styles.createInputFieldBorder());
    }

    public static void Apply(JTable target) {
        target.setSelectionBackground(Styles.listSelectionBackground);
        target.setSelectionForeground(Styles.listSelectionForeground);
        target.setFont(Styles.listBoxFont);
        target.setBorder(null);
    }

    /**
     * This covers the application's own TextField type, which gets an input border and the
     * text-box font.
     */
    public static void Apply(TextField target) {
        target.setBorder(Styles.createInputFieldBorder());
        target.setFont(Styles.textBoxFont);
    }

    public static void Apply(JLabel target) {
        target.setFont(Styles.labelFont);
        target.setFocusable(false);
    }

    /**
     * This changes only the icon and painting flags; the UI and font are left as they are.
     */
    public static void ApplyIconButton(AbstractButton button, String iconImageUrl) {
        button.setIcon(new ImageIcon(ResourceManager.getResource(iconImageUrl)));
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setFocusPainted(false);
        button.setFocusable(false);
    }

    /**
     * The label is created with no text, so the caller fills it in later.
     */
    public static JLabel createHelpText(boolean isHtml) {
        return createHelpText(null, isHtml);
    }

    public static JLabel createHelpText(String text, boolean isHtml) {
        JLabel helpText = new JLabel(text);
        helpText.setFont(Styles.smallTextFont);
        helpText.setBackground(Styles.listSelectionBackground);
        helpText.setForeground(Styles.listSelectionForeground);
        helpText.setVerticalAlignment(SwingConstants.TOP);
        helpText.setBorder(new EmptyBorder(5, 5, 5, 5));
        helpText.setOpaque(true);
        helpText.setFocusable(false);
        // Plain text gets MultiLineLabelUI, while HTML text is left to JLabel's own rendering.
        if (!isHtml)
            helpText.setUI(new MultiLineLabelUI());
        return helpText;
    }

    /**
     * This yields null for kinds without an image UI, such as Details_HorizontalPageButton.
     * Calling it also builds the UI map if it does not exist yet.
     */
    public static Color getSelectedColor(ButtonClass type) {
        Color rv = null;
        ImageButtonUI ui = getButtonUI(type);
        if (ui != null)
            rv = ui.getSelectedBackground().getFillColor();
        return rv;
    }

}
