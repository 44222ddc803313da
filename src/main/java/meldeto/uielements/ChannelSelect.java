/*
 * Paints channel tiles: a background image chosen by tile type and state, a centered channel
 * number and, for types with a level box, a level percentage. Each ChannelType fills its own
 * state-to-Style map on its first getStyle call, so a type's images load only when that type is
 * first used. getSize takes its dimensions from the Selected image. paint draws the background and
 * the number, then hands the level to paintLevel. The public paintLevel can later redraw just the
 * level box, first filling it with a color sampled from the background image.
 */
package meldeto.uielements;

import com.google.common.collect.Maps;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import meldeto.application.ResourceManager;
import meldeto.styles.Styles;
import meldeto.util.Level;
import meldeto.util.Utilities;

public class ChannelSelect
{
    public enum ChannelType
    {
        /**
         * The number box sits above the level box. Both are in tile pixels, and text is centered
         * in each box with its baseline on the box's bottom edge.
         */
        Normal(new Rectangle(10, 9, 43, 22), Styles.channelNumbersFont, new Rectangle(17, 47, 31, 19), Styles.channelLevelsFont) {
            @Override
            void registerStyles(Map<ChannelState, Style> StyleMap) {
                StyleMap.put(ChannelState.Selected, new Style("images/channel_selected.png", true));
                StyleMap.put(ChannelState.Unselected_Neutral, new Style("images/channel_unselected.png", false));
            }    
        },
        /**
         * Uses the two-argument constructor, so LevelBounds is empty, hasLevel is false and paint
         * never draws a level for this type.
         */
        NoLevel(new Rectangle(10, 9, 43, 22), Styles.channelNumbersFont) {
            @Override void registerStyles(Map<ChannelState, Style> StyleMap) {
                StyleMap.put(ChannelState.Selected, new Style("images/channel_half_selected.png", true));
                StyleMap.put(ChannelState.Unselected_Neutral, new Style("images/channel_half_unselected.png", false));
            }
        },
        /**
         * The two Smaller types also register the NotInScene and InScene states, with explicit
         * colors. Normal and NoLevel register only Selected and Unselected_Neutral, so getStyle
         * returns null for the other two states on those types.
         */
        Smaller(new Rectangle(6, 6, 36, 18), Styles.channelNumbersFont_Smaller, new Rectangle(6, 31, 36, 14), Styles.channelLevelsFont_Smaller) {
            @Override void registerStyles(Map<ChannelState, Style> StyleMap) {
                StyleMap.put(ChannelState.Selected, new Style("images/channel_small_selected.png", true));
                StyleMap.put(ChannelState.Unselected_Neutral, new Style("images/channel_small_unselected.png", false));
                StyleMap.put(ChannelState.Unselected_NotInScene, new Style("images/channel_small_not_in_scene.png", Styles.channelNumberForeground, Styles.channelLevelForeground_Unselected_NotInScene));
                StyleMap.put(ChannelState.Unselected_InScene, new Style("images/channel_small_in_scene.png", Styles.channelNumberForeground, Styles.channelLevelForeground_Unselected_InScene));
            }
        },
        SmallerNoLevel(new Rectangle(6, 6, 36, 18), Styles.channelNumbersFont_Smaller) {
            @Override void registerStyles(Map<ChannelState, Style> StyleMap) {
                StyleMap.put(ChannelState.Selected, new Style("images/channel_small_half_selected.png", true));
                StyleMap.put(ChannelState.Unselected_Neutral, new Style("images/channel_small_half_unselected.png", false));
                StyleMap.put(ChannelState.Unselected_NotInScene, new Style("images/channel_small_half_not_in_scene.png", Styles.channelNumberForeground, Styles.channelLevelForeground_Unselected_NotInScene));
                StyleMap.put(ChannelState.Unselected_InScene, new Style("images/channel_small_half_in_scene.png", Styles.channelNumberForeground, Styles.channelLevelForeground_Unselected_InScene));
            }    
        };
        
        /**
         * Stays empty until the first getStyle call fills it through registerStyles.
         */
        private final Map<ChannelState, Style> StateStyles;
        private final Rectangle NumberBounds;
        private final Font ChannelFont;
        private final Rectangle LevelBounds;
        private final Font LevelFont;
        
        /**
         * Gives an empty (0,0,0,0) level box and a null level font, which marks the type as having
         * no level.
         */
        ChannelType(Rectangle NumberBounds, Font ChannelFont) {
            this(NumberBounds, ChannelFont, new Rectangle(), null);
        }
        
        ChannelType(Rectangle NumberBounds, Font ChannelFont, Rectangle LevelBounds, Font LevelFont) {
            this.NumberBounds = NumberBounds;
            this.ChannelFont = ChannelFont;
            this.LevelBounds = LevelBounds;
            this.LevelFont = LevelFont;
            StateStyles = Maps.newHashMap();
        }
        
        /**
         * Rectangle.isEmpty is true when the width or height is zero or less.
         */
        public boolean hasLevel() { return !LevelBounds.isEmpty(); }
        
        private Style getStyle(ChannelState State) {
            // Registration runs lazily on the first lookup, while the map is still empty. Later
            // lookups reuse the loaded images.
            if (StateStyles.isEmpty()) registerStyles(StateStyles);
            return StateStyles.get(State);
        }
        
        abstract void registerStyles(Map<ChannelState, Style> StyleMap);
    }
    
    public static enum ChannelState {
        Selected,
        Unselected_Neutral,
        Unselected_NotInScene,
        Unselected_InScene,
    }
    
    private static class Style
    {
        public final ImageIcon BackgroundImage;
        public final Color Number_Text_ForeColor;
        public final Color Level_Background;
        public final Color Level_Text_ForeColor;
        
        /**
         * The number color is always channelNumberForeground. IsSelected only picks between the
         * selected and neutral level text colors.
         */
        public Style(String ImageUrl, boolean IsSelected) {
            this(ImageUrl, 
                    Styles.channelNumberForeground, 
                    IsSelected ? Styles.channelLevelForeground_Selected : Styles.channelLevelForeground_Unselected_Neutral);
        }
        
        public Style(String ImageUrl, Color Number_Text_ForeColor, Color Level_Text_ForeColor) {
            this.BackgroundImage = new ImageIcon(ResourceManager.getResource(ImageUrl));
            this.Number_Text_ForeColor = Number_Text_ForeColor;
            this.Level_Text_ForeColor = Level_Text_ForeColor;
            // Sampled from the image at fractions 0.5 across and 0.75 down. paintLevel uses it to
            // erase the level box before redrawing it.
            this.Level_Background = Utilities.extractColor(BackgroundImage.getImage(), 0.5f, 0.75f);
        }
    }

    /**
     * Calling this also triggers style registration for the type, which loads its images.
     */
    public static Dimension getSize(ChannelType Type) {
        Style S = Type.getStyle(ChannelState.Selected);
        return new Dimension(S.BackgroundImage.getIconWidth(), S.BackgroundImage.getIconHeight());
    }

    /**
     * Passes a null level, so only the background and the number are drawn.
     */
    public static void paint(Graphics g, ChannelType Type, ChannelState State, Color backgroundColor, Integer ChannelNumber) {
        paint(g, Type, State, backgroundColor, ChannelNumber, null, false);
    }
    
    public static void paint(Graphics g, ChannelType Type, ChannelState State, Color backgroundColor, Integer ChannelNumber, Level Value, boolean IsDowsed) {
        Style s = Type.getStyle(State);
        Icon I = s.BackgroundImage;
        
        //fill entire background
        g.setColor(backgroundColor);
        // The whole icon area is filled with the caller's color first, so any transparent pixels
        // of the image show that color rather than stale pixels.
        g.fillRect(0, 0, I.getIconWidth(), I.getIconHeight());
        
        //background
        I.paintIcon(null, g, 0, 0);
        
        //number
        if (ChannelNumber != null) {
            g.setColor(s.Number_Text_ForeColor);
            g.setFont(Type.ChannelFont);
            drawString(g, Integer.toString(ChannelNumber), Type.NumberBounds);
        }
        
        //level
        //painted by the separate level routine, which can also erase the level rectangle
        if (Value == null || !Type.hasLevel()) return;
        // EraseFirst is false because the level area was just painted with the background image.
        paintLevel(g, Type, State, Value, IsDowsed, false);
    }
    
    /**
     * Meant for updating only the level on an already painted tile. The box is erased first so the
     * old digits do not show through.
     */
    public static void paintLevel(Graphics g, ChannelType Type, ChannelState State, Level Level, boolean IsDowsed) {
        paintLevel(g, Type, State, Level, IsDowsed, true);
    }
    
    private static void paintLevel(Graphics g, ChannelType Type, ChannelState State, Level level, boolean IsDowsed, boolean EraseFirst) {
        Style s = Type.getStyle(State);
        
        //repaint the level background if we are doing this as a separate invocation
        if (EraseFirst) {
            g.setColor(s.Level_Background);
            g.fillRect(Type.LevelBounds.x, Type.LevelBounds.y, Type.LevelBounds.width, Type.LevelBounds.height);
        }
        
        int LevelPercent = level.getPercent();
        // A level of zero or less draws no text, leaving the box blank.
        if (LevelPercent > 0) {
            String levelDisplay = Integer.toString(LevelPercent);
            g.setFont(Type.LevelFont);
            g.setColor(s.Level_Text_ForeColor);
            drawString(g, levelDisplay, Type.LevelBounds);
        }
    }

    public static ImageIcon getImage(ChannelType Type, ChannelState State) {
        return Type.getStyle(State).BackgroundImage;
    }
    
    /**
     * Centers the text horizontally and uses the box's bottom edge as the baseline, so descenders
     * fall below the box. For example, Normal's number box (x 10, width 43) with a 13-pixel string
     * gives x = 10 + 30/2 = 25 and y = 9 + 22 = 31. Text wider than the box gets a negative offset
     * and starts left of the box.
     */
    private static void drawString(Graphics g, String str, Rectangle Bounds) {
        FontMetrics fm = g.getFontMetrics();
        int width = fm.stringWidth(str);
        int x = Bounds.x + (Bounds.width - width) / 2;
        int y = Bounds.y + Bounds.height;
        g.drawString(str, x, y);
    }
}
