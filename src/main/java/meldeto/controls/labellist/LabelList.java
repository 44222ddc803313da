/*
 * Shows the labels supplied by a LabelListProvider as a vertical grid and repaints when the
 * provider reports changes. The control listens to the provider only while it is in a displayed
 * hierarchy, from addNotify to removeNotify. Each cell paints a selection-dependent background, an
 * optional colour swatch, the label name and a soft-menu marker. Clicks go straight to the
 * provider, and after a model change the control pages to the selection when no selected label is
 * visible.
 */
package meldeto.controls.labellist;

import com.google.common.collect.Iterables;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import meldeto.controls.GridDisplay;
import meldeto.controls.GridResizeShrinkToFit;
import meldeto.controls.GridResizeStrategy;
import meldeto.datamodel.LabelCache;
import meldeto.datamodel.scene.Label;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.styles.Styles;
import meldeto.uielements.DrawString;
import meldeto.uielements.SoftMenuIndicator;
import meldeto.util.Iterables2;

public class LabelList extends GridDisplay implements LabelListProvider.LabelListModelListener
{
    private final Rectangle _iconArea;
    private final LabelListProvider _provider;
    private GridResizeShrinkToFit _resizingStrategy;

    public LabelList(LabelListProvider provider)
    {
        super(true, FlowDirection.Vertical);
        _provider = provider;

        Dimension iconSize = Styles.labelIconSize;
        // Places the swatch 2 px from the left and centres it vertically; a cell height of 38 with
        // an icon height of 20 would give y = 9.
        _iconArea = new Rectangle(2, (getCellHeight() - iconSize.height) / 2, iconSize.width, iconSize.height);
    }

    @Override
    protected GridResizeStrategy getResizeStrategy()
    {
        if (_resizingStrategy == null)
        {
            // Create the resizing strategy on first use.
            _resizingStrategy = new GridResizeShrinkToFit(this._Direction == FlowDirection.Horizontal);
            _resizingStrategy.setCellSize(120, 38);
            _resizingStrategy.setVerticalSeparation(5);
            _resizingStrategy.setHorizontalSeparation(5);
        }

        return _resizingStrategy;
    }

    @Override
    public void addNotify()
    {
        // Registering may make the provider attach its own model listeners; the model is then
        // invalidated so that data changed while detached is reread.
        _provider.addLabelListModelChangeListener(this);
        invalidateModel();
        super.addNotify();
    }

    @Override
    public void removeNotify()
    {
        // When this is the provider's last listener, the provider also detaches its internal
        // listeners.
        _provider.removeLabelListModelChangeListener(this);
        super.removeNotify();
    }

    @Override
    protected int getFirstIndex()
    {
        return 0;
    }

    @Override
    protected int getLastIndex()
    {
        return _provider.getModel().size() - 1;
    }

    @Override
    protected void paintCell(Graphics2D Graphics, int ModelIndex, Dimension size, Object refreshContextData)
    {
        Rectangle r = new Rectangle(new Point(0, 0), size);

        Label ThisLabel = _provider.getModel().get(ModelIndex);
        String LabelName = ThisLabel.getName();
        // Selection is matched by label name against the provider's set.
        boolean isSelected = _provider.getSelectedLabels().contains(LabelName);

        if (isSelected)
        {
            Graphics.setColor(Styles.getDetails_Info_Selected());
        }
        else
        {
            Graphics.setColor(Styles.details_LabelList_UnselectedBackground);
        }
        Graphics.fillRect(r.x, r.y, r.width, r.height);
        // Insets the text 5 px; when a swatch is drawn, the text instead starts 2 px to its right,
        // e.g. swatch x 2 and width 16 give text x 20.
        r.x += 5;
        r.width -= 5;

        if (_provider.getLabelType() == PropertyGroup.Color)
        {
            Color Swatch = LabelCache.getColorSwatch(ThisLabel, _provider.getActiveFixtureType());
            if (Swatch != null)
            {
                Graphics.setColor(Swatch);
                Graphics.fillRect(_iconArea.x, _iconArea.y, _iconArea.width, _iconArea.height);

                r.x = (int) _iconArea.getMaxX() + 2;
                r.width = size.width - r.x;
            }
        }

        Graphics.setColor(Styles.details_LabelList_TextColor);
        Graphics.setFont(Styles.details_LabelList_Font);
        DrawString.draw(Graphics, LabelName, r, DrawString.TextAlign.Left, DrawString.VerticalAlign.Middle);

        // The marker sits against the right edge of the cell, at the top.
        if (ThisLabel.getMenuNumber() != null)
            SoftMenuIndicator.draw(Graphics, ThisLabel.getMenuNumber(), SoftMenuIndicator.calculateX(size.width, DrawString.TextAlign.Right), 0);
    }

    @Override
    protected void onCellClick(int ModelIndex, boolean isDoubleClick)
    {
        Label ThisLabel = _provider.getModel().get(ModelIndex);
        _provider.onLabelClicked(ThisLabel);
    }

    /**
     * Does nothing if any selected label is already on the visible page; otherwise it scrolls to
     * the lowest selected index. For example, with selections at 3 and 30 and cells 10 to 19
     * visible, it scrolls to 3.
     */
    protected void pageToSelection()
    {
        boolean PageHasSelection = false;
        int MinLabelIndex = Integer.MAX_VALUE;
        for (String LabelName : _provider.getSelectedLabels())
        {
            int Index = Iterables2.findIndex(_provider.getModel(), Label.FindByName(LabelName));
            if (Index >= this.getFirstVisibleIndex() && Index <= this.getLastVisibleIndex())
            {
                PageHasSelection = true;
                break;
            }

            // The minimum covers only the names checked so far, and it is used only if no selected
            // label was found on the page.
            MinLabelIndex = Math.min(MinLabelIndex, Index);
        }

        if (!PageHasSelection && MinLabelIndex < Integer.MAX_VALUE)
            this.ensureIndexVisible(MinLabelIndex);
    }

    @Override
    public void modelChanged()
    {
        invalidateModel();
        pageToSelection();
    }

    @Override
    public void selectionChanged(Iterable<Integer> changedModelIndexes)
    {
        // Null or empty means the provider cannot say which cells changed, so every cell is
        // redrawn; otherwise only the listed cells are refreshed.
        if (changedModelIndexes == null || com.google.common.collect.Iterables.isEmpty(changedModelIndexes))
        {
            setNeedsFullRedraw();
        }
        else
        {
            for (int modelIndex : changedModelIndexes)
                this.refreshCell(modelIndex, null);
        }
    }
}
