/*
 * Holds the shared fonts, colors, icons and borders for the Swing interface, plus a combo box UI
 * that the look-and-feel setup installs. When the class first initializes, its static block builds
 * every font from three TrueType files read through ResourceManager and then loads two icons, so
 * any class reading a font field triggers that loading first. Two fixture-details colors are
 * instead taken lazily from channel images on the first getter call and cached.
 * initializeLookAndFeel stores UIManager defaults, among them the ScrollBar.width that the custom
 * combo box arrow button later reads, and registers the combo box UI by class name; that UI keeps
 * each popup within the screen.
 */
package meldeto.styles;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.InputStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.plaf.metal.MetalComboBoxUI;

import meldeto.application.ExceptionHandling;
import meldeto.application.ResourceManager;
import meldeto.uielements.ChannelSelect;
import meldeto.util.Utilities;

public class Styles {
    
    /**
     * Set by createFonts during class initialization; several fields end up holding the same Font
     * object, for example textBoxFont and labelFont.
     */
    public static Font softwareNameFont;
    public static Font stopwatchTimeFont;
    public static Font clockTimeFont;
    public static Font tabLabelsFont;
    public static Font headerButtonLabelsFont;
    public static Font footerLinksFont;
    public static Font labelFont;
    public static Font softKeyMenuIndicatorFont;
    public static Font textBoxFont;
    public static Font smallTextFont;
    public static Font textBox_EditingFont;
    public static Font valueFont;
    public static Font buttonsFont;
    public static Font instructionsFont;
    public static Font keyIndicatorsFont;
    public static Font encoderIndicatorsFont;
    public static Font attributeLabelNameFont;
    public static Font dialogTitleFont;
    public static Font listBoxFont;
    public static Font channelNumbersFont;
    public static Font channelLevelsFont;
    public static Font channelNumbersFont_Smaller;
    public static Font channelLevelsFont_Smaller;
    public static Font submasterTitleFont;
    public static Font submasterStepFont; 
    public static Font submasterPageFont; 
    public static Font submasterLevelFont;
    public static Font OskButton_Font_Large;
    public static Font OskButton_Font_Medium;
    public static Font OskButton_Font_Small;
    public static Font dmxGridFont;
    public static Font fixtureSelectSectionTitle;
    public static Font fixtureSelectLtpName;
    public static Font fixtureSelectMiscButtonsFont;
    public static Font fixtureSelectConventionalPageButtonsFont;


    public static final Color hiddenChannels = new Color(153, 202, 60);
    public static final Color noHiddenChannels = new Color(255, 255, 255);

    public static final Color screenBackground_Preview = new Color(119, 189, 100);
    public static final Color screenBackground_Normal = new Color(173, 190, 209);
    public static final Color focusColor = new Color(255, 255, 153);
    public static final Color dropDownListHighlight = focusColor;
    public static final Color listBackground = new Color(240, 240, 240);
    public static final Color listForeground = Color.BLACK;
    public static final Color listSelectionBackground = new Color(197,220,150);
    public static final Color listSelectionForeground = listForeground;
    public static final Color listEvenItemBackground = Color.WHITE;
    public static final Color listOddItemBackground = new Color(238, 238, 238);
    public static final Color buttonFocusedForeground = focusColor;
    public static final Color buttonForeground = Color.WHITE;

    public static final Color setupTabForeground = Color.BLACK;

    public static final Color progressHighlight = new Color(74, 234, 17);
    
    public static final Color progressUnlit = new Color(102, 102, 102);

    public static final Color dialogBorder = new Color(45, 92, 120);
    public static final Color dialogBackground = new Color(240, 238, 239);
    public static final Color groupBorder = new Color(44, 90, 116);
    public static final Color keyIndicatorsTextColor = new Color(170, 170, 170);
    public static final Color encoderIndicatorsColor = Color.BLUE;

    /**
     * An alpha of 128 draws this grey about half transparent over what lies beneath.
     */
    public static final Color dragOverlayColor = new Color(102, 102, 102, 128);
    
    public static final Color softKeyMenuTextColor = Color.BLACK;

    /**
     * Not public; callers choose between these two through getSubScreenBackground.
     */
    private static Color subscreenBackground = new Color(171, 192, 211);
    private static Color subscreenBackgroundPreview = new Color(119, 189, 100);
    
    public static Color bottomMenuButtonHighlight = new Color(153, 202, 60);
    public static Color bottomMenuButtonNormal = new Color(255, 255, 255);
    
    public static Color submasterBackground = new Color(239, 239, 239);

    // Labels colors
    public static final Color labelgrey = new Color(102, 102, 102);
    public static final Color labelblack = new Color(0, 0, 0);
    
    public static final Color channelNumberForeground = Color.BLACK;
    public static final Color channelLevelForeground_Selected = Color.BLACK;
    public static final Color channelLevelForeground_Unselected_Neutral = Color.BLACK;
    public static final Color channelLevelForeground_Unselected_InScene = Color.BLACK;
    public static final Color channelLevelForeground_Unselected_NotInScene = new Color(153, 153, 153);
    public static final Color inputFieldBorderColor = new Color(129, 157, 181);
    
    /**
     * Filled by loadImages in the static block and handed out by the two getters.
     */
    private static Icon s_previewTabImage;
    private static Icon s_confirmIcon;

    static {
        
        // Fonts are built before images, and both run before any static field declared further
        // down is initialized, because static initializers run in the order they appear in the
        // file.
        createFonts();
        loadImages();
        
    }

    /**
     * Derives each size and style from one of three base faces; deriveFont keeps the glyphs of the
     * face, so a BOLD style applied to the regular face only gets synthetic bolding.
     */
    private static void createFonts() {
        
        Font century_Regular;
        Font century_Bold; 
        Font openSans;
        
        try {
            century_Regular = loadFont("fonts/Century_Gothic.ttf");
            century_Bold = loadFont("fonts/Century_Gothic_Bold.ttf");
            openSans = loadFont("fonts/OpenSans-Regular.ttf");
        }
        catch (Exception ex) {
            // If any of the three files fails to load, all three base fonts fall back to
            // SansSerif, including any that did load. The error is logged instead of rethrown, so
            // class initialization goes on.
            ExceptionHandling.Log(ex);
            century_Regular = new Font("SansSerif",Font.PLAIN,10);
            century_Bold = new Font("SansSerif",Font.BOLD,10);
            openSans = new Font("SansSerif",Font.PLAIN,10);
        }
        
        softwareNameFont = century_Bold.deriveFont(Font.BOLD, 17);
        stopwatchTimeFont = century_Bold.deriveFont(Font.BOLD, 19);
        clockTimeFont = century_Bold.deriveFont(Font.BOLD, 15);
        tabLabelsFont = century_Bold.deriveFont(Font.BOLD, 21);
        headerButtonLabelsFont = century_Bold.deriveFont(Font.BOLD, 17);
        channelNumbersFont = century_Bold.deriveFont(Font.BOLD, 25);
        channelLevelsFont = century_Regular.deriveFont(Font.BOLD, 17);
        channelNumbersFont_Smaller = century_Bold.deriveFont(Font.BOLD, 18); 
        channelLevelsFont_Smaller = century_Regular.deriveFont(Font.BOLD, 15);
        footerLinksFont = century_Bold.deriveFont(Font.BOLD, 17);
        
        labelFont = century_Bold.deriveFont(Font.BOLD, 15);
        textBoxFont = labelFont;
        smallTextFont = century_Regular.deriveFont(Font.PLAIN, 12);
        attributeLabelNameFont = century_Regular.deriveFont(Font.PLAIN, 10);
        
        keyIndicatorsFont = openSans.deriveFont(Font.PLAIN, 12);
        encoderIndicatorsFont = keyIndicatorsFont;

        // Uses the bold face file with the PLAIN style flag, so the letters still look bold.
        softKeyMenuIndicatorFont = century_Bold.deriveFont(Font.PLAIN, 9);

        textBox_EditingFont = century_Regular.deriveFont(Font.ITALIC, 15);
        dmxGridFont = century_Bold.deriveFont(Font.BOLD, 16);

        // Font used for the value fields
        valueFont = century_Regular.deriveFont(Font.PLAIN, 14);

        // List box font
        listBoxFont = century_Regular.deriveFont(Font.PLAIN, 15);

        buttonsFont = century_Bold.deriveFont(Font.BOLD, 17);
        instructionsFont = century_Bold.deriveFont(Font.BOLD, 18);
        dialogTitleFont = instructionsFont;

        // Submaster Screen
        submasterTitleFont = century_Regular.deriveFont(Font.BOLD, 14);
        submasterPageFont = century_Regular.deriveFont(Font.BOLD, 12);
        submasterStepFont = submasterPageFont;
        submasterLevelFont =  buttonsFont;

        // Font for on-screen keyboard keys
        OskButton_Font_Large  = century_Regular.deriveFont(Font.PLAIN, 25);
        OskButton_Font_Medium = century_Regular.deriveFont(Font.BOLD,  14);
        OskButton_Font_Small = century_Regular.deriveFont(Font.BOLD,  10);

        fixtureSelectSectionTitle = century_Regular.deriveFont(Font.BOLD, 16);
        fixtureSelectLtpName = century_Regular.deriveFont(Font.PLAIN, 9);
        
        fixtureSelectMiscButtonsFont = century_Regular.deriveFont(Font.BOLD, 14);
        fixtureSelectConventionalPageButtonsFont = century_Regular.deriveFont(Font.PLAIN, 12);

        // These details fonts are declared further down without an initializer, which keeps the
        // values assigned here from being overwritten later in class initialization.
        details_Info_Label = labelFont;
        details_Info_Value = valueFont;
        details_Info_FixtureName = century_Regular.deriveFont(Font.PLAIN, 15);        
        details_AttributesLabel = century_Regular.deriveFont(Font.BOLD, 21);
        details_LabelList_Font = listBoxFont;
        
    }

    /**
     * try-with-resources closes the stream once createFont has read it. Any exception, from
     * opening, reading or parsing, propagates to the catch in createFonts.
     */
    private static Font loadFont(String resource) throws Exception {
        try (InputStream in = ResourceManager.getStream(resource)) {
            return Font.createFont(Font.TRUETYPE_FONT, in);
        }
    }

    /**
     * Unlike createFonts there is no catch here, so an exception from these calls escapes the
     * static block and class initialization fails.
     */
    private static void loadImages() {
        
        s_previewTabImage = new ImageIcon(ResourceManager.getResource("images/tab_preview.png"));
        
        s_confirmIcon = new ImageIcon(ResourceManager.getResource("images/confirm_icon.png"));
        
    }
    
    /**
     * Returns the normal background when isPreview is false and the preview background when it is
     * true.
     */
    public static Color getSubScreenBackground(boolean isPreview) {
        return (isPreview == false) ? Styles.subscreenBackground : Styles.subscreenBackgroundPreview;
    }
    
    public static Icon getPreviewTabImage() {
        return s_previewTabImage;
    }
    
    public static Icon getConfirmIcon() {
        return s_confirmIcon;
    }
    
    /*
     * OnScreenKeyboard
     */
    public static final Color OskButton_Face = Color.WHITE;
    public static final Color OskButton_Face_Pressed = Styles.focusColor;
    public static final Color OskButton_DarkShadow = new Color(148, 148, 148);
    public static final Color OskButton_LightShadow = new Color(212, 212, 212);

    /*
     * DMX Grid
     */
    
    public static final Color dmxGrid_GridLineColor = Color.DARK_GRAY;
    public static final Color dmxGrid_TextColor = Color.BLACK;
    
    /**
     * 0.8f times 255 is 204.0, cast to 204, so the grid fills below are about 80 percent opaque.
     */
    private static final int dmxGrid_Opacity = (int)(.8f * 255);

    private static final Color dmxGrid_NormalColor = new Color(162, 207, 78, dmxGrid_Opacity);
    private static final Color dmxGrid_EditColor = new Color(175, 122, 219, dmxGrid_Opacity);
    private static final Color dmxGrid_AddMoveColor = new Color(122, 191, 219, dmxGrid_Opacity);
    
    public static final ColorGroup dmxGrid_NormalRange = new ColorGroup(dmxGrid_TextColor, dmxGrid_NormalColor);
    /**
     * Unlike the other groups, this one takes both the normal color and the edit color.
     */
    public static final ColorGroup dmxGrid_SelectForEditRange = new ColorGroup(dmxGrid_TextColor, dmxGrid_NormalColor, dmxGrid_EditColor);
    public static final ColorGroup dmxGrid_EdittingRange = new ColorGroup(dmxGrid_TextColor, dmxGrid_EditColor);
    public static final ColorGroup dmxGrid_EditMoveRange = new ColorGroup(dmxGrid_TextColor, dmxGrid_AddMoveColor);
    /**
     * Holds the same two colors as dmxGrid_EditMoveRange, but as a separate object.
     */
    public static final ColorGroup dmxGrid_AddNewRange = new ColorGroup(dmxGrid_TextColor, dmxGrid_AddMoveColor);
    public static final ColorGroup dmxGrid_DisallowedRange = new ColorGroup(dmxGrid_TextColor, new Color(204, 0, 0, dmxGrid_Opacity));

    public static final ColorGroup fixtureSelect_MiscButtons = new ColorGroup(Color.WHITE, Color.BLACK);    
    public static final Color details_TabForeground = Color.BLACK;
    
    /*
     * Fixture Details -> Info
     */
    public static final Color details_Info_Background = Color.WHITE;
    public static final ColorGroup details_Info_RowEven = new ColorGroup(Color.BLACK, details_Info_Background);
    public static final ColorGroup details_Info_RowOdd = new ColorGroup(Color.BLACK, new Color(238, 238, 238));    

    // Lazily taken from the channel images on first use
    private static Color details_Info_Selected = null;
    private static Color details_Info_HasData = null;

    /**
     * On the first call it reads the Selected image for the Smaller channel type and passes it to
     * Utilities.extractColor with .5f and .25f. Every later call returns the cached color without
     * looking at the image again.
     */
    public static Color getDetails_Info_Selected() {
        if (details_Info_Selected == null) {
            Image image = ChannelSelect.getImage(ChannelSelect.ChannelType.Smaller, ChannelSelect.ChannelState.Selected).getImage();
            details_Info_Selected = Utilities.extractColor(image, .5f, .25f);
        }

        return details_Info_Selected;
    }

    /**
     * Works like getDetails_Info_Selected, but starts from the Unselected_InScene image and caches
     * the color in its own field.
     */
    public static Color getdetails_Info_HasData() {
        if (details_Info_HasData == null) {
            Image image = ChannelSelect.getImage(ChannelSelect.ChannelType.Smaller, ChannelSelect.ChannelState.Unselected_InScene).getImage();
            details_Info_HasData = Utilities.extractColor(image, .5f, .25f);
        }

        return details_Info_HasData;
    }
    
    
    /**
     * Left without an initializer on purpose: an explicit "= null" would run after the static
     * block and erase the value set in createFonts.
     */
    public static Font details_Info_Label;
    public static Font details_Info_Value;
    public static Font details_Info_FixtureName;    
    
    public static Font details_AttributesLabel;    
    
    
    /*
     * Fixture Details -> Control
     */
    public static final Color details_Override_Color = Color.MAGENTA;
    public static final Color details_LabelList_UnselectedBackground = Color.WHITE;
    public static final Color details_LabelList_TextColor = Color.BLACK;
    public static Font details_LabelList_Font;
    public static final Color details_AttributeValue_Override_Background = Color.BLUE;
    public static final Color details_AttributeValue_Background = Color.WHITE;


    /*
     * Fixture Details -> Position
     */
    public static final ColorGroup details_HorizontalPageButtons = new ColorGroup(Color.BLACK, new Color(100,125,148), new Color(70,108,140));
    public static final Color positionGridLines = new Color(51, 51, 51);
    public static final Color positionGridBackground = Color.WHITE;
    public static final Color positionGridTarget = new Color(192, 0, 0);
    
    public static final Dimension labelIconSize = new Dimension(10, 10);
    
    /*
     * Default elements Colors
     */

    public static final Color shadowOuter = new Color(51, 51, 51);
    public static final Color shadowInner = new Color(102, 102, 102);                                               
    public static final Color highlightOuter = new Color(204, 204, 204);
    public static final Color highlightInner = new Color(153, 153, 153);

    public static final int listItemHeight = 32;

    public static final Color textHighEmphasis = new Color(2, 208, 2);
    
    /**
     * Public and not final, and it is read on each call to createInputFieldBorder, so a new value
     * only affects borders created after the change.
     */
    public static int InputBorderWidth = 2;
    
    /**
     * Builds a new LineBorder on each call; the false argument gives square corners.
     */
    public static Border createInputFieldBorder() {
        return new LineBorder(Styles.inputFieldBorderColor, InputBorderWidth, false);
    }
    
    /**
     * Only components created after this call pick up these defaults, so it needs to run before
     * the first dialog or combo box is built.
     */
    public static void initializeLookAndFeel() {
        
        // Dialogs get title bars and borders drawn by the look and feel instead of by the native
        // window system.
        JDialog.setDefaultLookAndFeelDecorated(true);
        
        // Besides scroll bars, LpcComboBoxUI reads this value to size its arrow button.
        UIManager.put("ScrollBar.width", 36);
        
        // UIManager loads the class from this string by reflection; "$" is the binary-name
        // separator for the nested class. Renaming or moving LpcComboBoxUI without updating the
        // string breaks the lookup, and the compiler cannot catch it.
        UIManager.put("ComboBoxUI","meldeto.styles.Styles$LpcComboBoxUI");

        // ColorUIResource marks these colors as supplied by the look and feel rather than set by
        // the application on the component.
        UIManager.put("TextField.disabledBackground", new ColorUIResource(Color.LIGHT_GRAY));
        UIManager.put("TextField.inactiveForeground",new ColorUIResource(Color.BLACK));
    }
    
    public static class LpcComboBoxUI extends MetalComboBoxUI {

        /**
         * UIManager calls this static factory by reflection. It returns a new instance for each
         * combo box because the UI keeps per-component state, such as its comboBox field.
         */
        public static ComponentUI createUI(JComponent c) {
            return new LpcComboBoxUI();
        }
        
        // Use the default size instead of one measured from the items.
        @Override
        protected Dimension getDisplaySize() {
            return getDefaultSize();
        }
        
        // Widens the arrow button to the scroll bar width by padding its border.
        @Override
        protected JButton createArrowButton() {
            
            JButton arrowButton = super.createArrowButton();
            
            // The cast expects an Integer; initializeLookAndFeel stores the Integer 36.
            int scrollBarWidth = (Integer) UIManager.get("ScrollBar.width");
            // The width of the button's content, not counting its current insets.
            int buttonWidth = arrowButton.getMinimumSize().width - arrowButton.getInsets().left - arrowButton.getInsets().right;
 
            // A button already as wide as the scroll bar, or wider, keeps its border unchanged.
            if (scrollBarWidth > buttonWidth) {
                
                // The extra width is split in two, with any odd pixel going to the right. For
                // example, scroll bar width 36 and button width 15 give a difference of 21, so
                // left is 10 and right is 11.
                int leftInset = (scrollBarWidth - buttonWidth) / 2;
                int rightInset = scrollBarWidth - leftInset - buttonWidth;
                
                Border existing = arrowButton.getBorder();
                Border newBorder;
            
                if (existing == null) {
                    newBorder = new EmptyBorder(0, leftInset, 0, rightInset);
                }
                else {
                
                    // Only the outer part of an existing compound border is kept; its inner border
                    // is dropped.
                    if (existing instanceof CompoundBorder) { existing = ((CompoundBorder)existing).getOutsideBorder(); }

                    // The kept border's own insets count toward the target width. With a left
                    // inset of 2, the padding of 10 from the example above becomes 8.
                    leftInset -= existing.getBorderInsets(arrowButton).left;
                    rightInset -= existing.getBorderInsets(arrowButton).right;

                    // The padding sits inside the kept border, so the button's outer edge looks
                    // the same as before.
                    newBorder = new CompoundBorder(existing, new EmptyBorder(0, leftInset, 0, rightInset));                
                }
                
                arrowButton.setBorder(newBorder);
            }
            
            return arrowButton;
        }
        
        @Override
        protected ComboPopup createPopup() {
            // comboBox is already set here, because installUI assigns it before it calls
            // createPopup.
            return new LpcComboPopUp(comboBox);
        }
        
        private static class LpcComboPopUp extends BasicComboPopup {
            
            public LpcComboPopUp(JComboBox combo) {
                super(combo);
            }
            
            // Keeps the popup within the screen, leaving a 32 pixel margin at top and bottom.
            @Override
            protected Rectangle computePopupBounds(int px, int py, int pw, int ph) {
                // Starts from the default bounds, which are given relative to the combo box.
                Rectangle r = super.computePopupBounds(px, py, pw, ph);
                                
                // A negative y means the default placed the popup above the box. It is moved so
                // the box's top edge crosses the middle of the popup; a height of 200 gives y =
                // -100.
                if (r.y < 0) {
                    r.y = 0 - (r.height / 2);
                }
                
                Toolkit toolkit = Toolkit.getDefaultToolkit();
                
                // Leaves 32 pixels at the top and at the bottom of the default toolkit's screen.
                // On a 1080 pixel screen the popup is at most 1016 tall.
                int maxHeight = toolkit.getScreenSize().height - 64;
                r.height = Math.min(r.height, maxHeight);
                // Turns the popup's relative y into a screen position so it can be checked against
                // the margins.
                int screenY = comboBox.getLocationOnScreen().y + r.y;
                
                // A popup that would start in the top margin is moved down to start at exactly 32.
                // For a box at screen y 10 with r.y = 0, screenY is 10, so r.y becomes 22.
                if (screenY <= 32) {
                    r.y = 32 - comboBox.getLocationOnScreen().y;
                }
                else if (screenY + r.height > (toolkit.getScreenSize().height - 32)) {                
                    // Moves the popup up so its bottom lands 32 pixels above the screen's edge.
                    // With a 1080 screen, height 300, box at 900 and r.y 30, the bottom would be
                    // at 1230, so r.y becomes 1048 - 300 - 900 = -152. The height cap keeps the
                    // new top at 32 or lower on screen.
                    r.y = (toolkit.getScreenSize().height - 32) - r.height - comboBox.getLocationOnScreen().y;
                }
                
                return r;
            }
        }
    }
    
    
}
