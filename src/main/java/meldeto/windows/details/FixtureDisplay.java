/*
 * Paints one fixture as a fixed-size tile: a bevelled title showing channel and name, then four
 * rows giving intensity and the fixture's Color, Beam and Position labels in the current scene.
 * The tile listens for model changes only while it is part of a displayed hierarchy, via addNotify
 * and removeNotify, and repaints when its fixture is dirty. The bevel border and its margins are
 * static and shared by every tile, created on first paint. A translucent overlay covers the whole
 * tile while showDragOverlay is on.
 */
package meldeto.windows.details;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JComponent;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import meldeto.datamodel.FixtureState;
import meldeto.datamodel.LabelCache;
import meldeto.datamodel.ModelChangeListener;
import meldeto.datamodel.ModelEventObject;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.scene.FixtureData;
import meldeto.datamodel.scene.Label;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.datamodel.scene.SceneConstants;
import meldeto.styles.ColorGroup;
import meldeto.styles.Styles;
import meldeto.uielements.DrawString;
import meldeto.util.Iterables2;
import meldeto.util.Utilities;

class FixtureDisplay extends JComponent implements ModelChangeListener {

    public static final int INFO_LINE_HEIGHT = 33;

    public static int getFixtureNameHeight() {
        // 33 times 1.5 is 49.5, which rounds to 50 pixels.
        return (int) Math.round(INFO_LINE_HEIGHT * 1.5);
    }

    private static final int Width = 120;
    private static final int Text_Indent = 5;
    private static Border s_border;
    private static Insets s_borderInsets;
    private final FixtureState _FixtureState;
    private boolean _showDragOverlay;

    public FixtureDisplay(FixtureState State) {
        this._FixtureState = State;
        // Four rows of 33 plus the 50-pixel title gives a 120 by 182 tile.
        int Height = (INFO_LINE_HEIGHT * 4) + getFixtureNameHeight();
        setPreferredSize(new Dimension(Width, Height));
        setOpaque(true);
    }

    public FixtureState getFixtureState() {
        return this._FixtureState;
    }

    @Override
    public void addNotify() {
        super.addNotify();
        TheModel.getInstance().addModelChangeListener(this);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        TheModel.getInstance().removeModelChangeListener(this);
    }

    public void showDragOverlay(boolean show) {
        // Repaints only when the overlay state actually changes.
        if (show != this._showDragOverlay) {
            this._showDragOverlay = show;
            repaint();
        }
    }

    @Override
    public void modelChanged(ModelEventObject evt) {
        // Repaints whenever this fixture reports a non-zero dirty state; changes to other fixtures
        // leave the tile alone.
        if (this._FixtureState.getDirtyState() != 0) {
            repaint();
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (s_border == null) {
            s_border = new BevelBorder(BevelBorder.RAISED, Styles.highlightOuter, Styles.highlightInner, Styles.shadowOuter, Styles.shadowInner);
            s_borderInsets = new Insets(2, 3, 2, 3);
        }
        TheModel Model = TheModel.getInstance();
        // Data is null when the current scene has no entry for the fixture; then only the
        // intensity row gets text.
        FixtureData Data = Model.getCurrentScene().getLtpFixture(this._FixtureState.FixtureID);
        Graphics2D g2 = (Graphics2D) g;
        //first, size of the "fixture name"
        Rectangle bounds = new Rectangle(0, 0, getWidth(), getFixtureNameHeight());
        Rectangle textBounds = new Rectangle(bounds);
        textBounds.x += Text_Indent;
        textBounds.width -= Text_Indent;

        //The image displays the Intensity + Color/Beam/Position labels
        g.setColor(Styles.details_Info_RowEven.getBackColor());
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

        Color background = null;
        if (this._FixtureState.isSelected()) {
            background = Styles.getDetails_Info_Selected();
        }
        else {
            background = Styles.details_Info_RowEven.getBackColor();
        }

        //Paint the button
        Rectangle titleRect = new Rectangle(bounds);
        // The title rectangle is shrunk twice, by the 2 and 3 pixel margins and then by the
        // bevel's own insets, so the background fill stays inside the bevel.
        Utilities.shrinkRectangle(titleRect, s_borderInsets);
        s_border.paintBorder(this, g, titleRect.x, titleRect.y, titleRect.width, titleRect.height);
        Utilities.shrinkRectangle(titleRect, s_border.getBorderInsets(this));
        if (background != null) {
            g.setColor(background);
            g.fillRect(titleRect.x, titleRect.y, titleRect.width, titleRect.height);
        }

        //Paint the fixture name
        g2.setFont(Styles.details_Info_FixtureName);
        g2.setColor(Styles.details_Info_RowEven.getForeColor());
        // The clip keeps the name inside the title area and is restored before the rows are drawn.
        Shape origClip = g.getClip();
        g2.setClip(titleRect.x, titleRect.y, titleRect.width, titleRect.height);
        // With a channel the title has two lines, channel number above the name; otherwise just
        // the name.
        if (this._FixtureState.Channel != null) {
            String[] Lines = new String[]{Integer.toString(this._FixtureState.Channel), this._FixtureState.Name};
            DrawString.draw(g2, Lines, titleRect, DrawString.TextAlign.Center, DrawString.VerticalAlign.Middle);
        } else {
            DrawString.draw(g2, this._FixtureState.Name, titleRect, DrawString.TextAlign.Center, DrawString.VerticalAlign.Middle);
        }
        g2.setClip(origClip);

        //Add a line that contains the intensity
        String[] Lines = new String[4];
        //Always add the intensity.
        Lines[0] = this._FixtureState.getDisplayIntensity().toPercentString();
        //Add the other fixture settings.  Color, Beam, and Position.
        if (Data != null) {
            Lines[1] = Data.getLabel(PropertyGroup.Color);
            Lines[2] = Data.getLabel(PropertyGroup.Beam);
            Lines[3] = Data.getLabel(PropertyGroup.Position);
        }

        //Draw the lines using their relevant colors
        bounds.y += bounds.height;
        textBounds.y += bounds.height;
        textBounds.height = INFO_LINE_HEIGHT;
        bounds.height = INFO_LINE_HEIGHT;
        g2.setFont(Styles.details_Info_Value);

        // Starts on the odd style and alternates, so intensity and Beam use RowOdd while Color and
        // Position use RowEven.
        boolean IsEven = false;
        for (int Index = 0; Index < Lines.length; Index++) {
            ColorGroup Current = IsEven ? Styles.details_Info_RowEven : Styles.details_Info_RowOdd;
            if (Current.getBackColor() != null) {
                g2.setColor(Current.getBackColor());
                g2.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
            }
            // The shared textBounds is used as it is unless a swatch is drawn, in which case a
            // copy is shifted, so the shared rectangle is never changed by the swatch.
            Rectangle thisLineTextBounds = textBounds;

            //if we're looking at a color, check to see if we have a swatch to draw:
            if (Index == 1) {
                String LabelName = Lines[Index];
                if (LabelName != null && LabelName.length() > 0 && !SceneConstants.isReservedName(LabelName)) {
                    Label found = Iterables2.firstOrDefault(Model.getLabelCache().getLabels(_FixtureState.Type.TypeName, PropertyGroup.Color), Label.FindByName(LabelName));
                    if (found != null) {
                        Color Swatch = LabelCache.getColorSwatch(found, _FixtureState.Type);
                        if (Swatch != null) {
                            Dimension Size = Styles.labelIconSize;
                            int Gap = 2;
                            g2.setColor(Swatch);
                            g2.fillRect(bounds.x + Gap, bounds.y + (bounds.height - Size.height) / 2, Size.width, Size.height);
                            //now indent the text bounds from the swatch:
                            int offset = Gap + Size.width + Gap;
                            thisLineTextBounds = new Rectangle(textBounds);
                            thisLineTextBounds.x = bounds.x + offset;
                            thisLineTextBounds.width = bounds.width - offset;
                        }
                    }
                }
            }

            // A null line, which happens when there is no scene data, leaves the row with its
            // background only.
            if (Lines[Index] != null) {
                g2.setColor(Current.getForeColor());
                DrawString.draw(g2, Lines[Index], thisLineTextBounds, DrawString.TextAlign.Left, DrawString.VerticalAlign.Middle);
            }
            IsEven = !IsEven;
            bounds.y += bounds.height;
            // The text bounds move down by the same row height, keeping them level with bounds.
            textBounds.y += bounds.height;
        }

        // Painted last so the overlay covers the title and every row.
        if (this._showDragOverlay) {
            g.setColor(Styles.dragOverlayColor);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

}
