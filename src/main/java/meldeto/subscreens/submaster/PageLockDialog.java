/*
 * Lets the user lock or unlock each numbered item of an area to a page through a shared
 * PageLockManager. CreateItemControls lays out, for each item, a label, a page-number field and an
 * Unlock button, in one or two column groups. registerController fills each field from the
 * manager's current lock and attaches a Controller that writes field changes back to the manager.
 * A custom focus policy cycles Tab through the page fields only, in the order kept in tabOrder,
 * wrapping at both ends. launch builds the dialog on the application window and shows it.
 */
package meldeto.subscreens.submaster;

import com.google.common.collect.Lists;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import meldeto.application.Application;
import meldeto.application.Capabilities;
import meldeto.application.ExceptionHandling;
import meldeto.application.PageLockManager;
import meldeto.controls.IntegerField;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.sysio.Area;
import meldeto.util.Utilities;
import meldeto.windows.TransparentPanelDialogBase;

import net.miginfocom.swing.MigLayout;

public class PageLockDialog extends TransparentPanelDialogBase
{

  private final Area _area;
  /**
   * The manager is read to fill the fields with current locks and written whenever a field
   * changes.
   */
  private final PageLockManager _pageLockManager;

  public static void launch(Area area, PageLockManager pageLockManager)
  {
    PageLockDialog dlg = new PageLockDialog(area, pageLockManager, Application.getWindow());
    dlg.setVisible(true);
  }

  public PageLockDialog(Area area, PageLockManager pageLockManager, JFrame parent)
  {
    super(parent);

    _area = area;
    _pageLockManager = pageLockManager;
    // The fields above must be set first, because CreateItemControls reads the area and
    // registerController reads the manager.
    initComponents();
  }

  private void initComponents()
  {
    setLayout(new MigLayout("fill", "", ""));

    JLabel Title = new JLabel();
    Title.setFont(Styles.dialogTitleFont);
    Title.setText("Lock/Unlock Pages");
    add(Title, "wrap");

    JScrollPane scroll = new JScrollPane(CreateItemControls());
    scroll.setBorder(null);
    scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    Utilities.MakeJScrollPaneUnfocusable(scroll);
    // hmax 580 caps the list height, so areas with many items scroll vertically instead of growing
    // the dialog.
    add(scroll, "growx, growy, hmax 580, wrap");

    JButton exitButton = new JButton("Exit");
    StyleManager.Apply(exitButton);
    exitButton.setMnemonic('x');
    exitButton.addActionListener(new ActionListener()
    {

      @Override
      public void actionPerformed(ActionEvent evt)
      {
        setVisible(false);
      }
    });
    add(exitButton, "alignx center, height 0.4in!, width 100");
    // Registering Exit as the cancel button gives it the dialog's cancel handling as well as its
    // click handler.
    setCancelButton(exitButton);

    // The focus policy moves only through tabOrder, which holds just the page fields. Unlock and
    // Exit buttons are never reached by Tab.
    setFocusTraversalPolicyProvider(true);
    setFocusTraversalPolicy(new FocusTraversalPolicy()
    {

      @Override
      public Component getComponentAfter(Container aContainer, Component aComponent)
      {
        // indexOf gives -1 for a component not in the list. The next index is then 0, so focus
        // goes to the first field.
        return getAtWrappingIndex(tabOrder.indexOf(aComponent) + 1);
      }

      @Override
      public Component getComponentBefore(Container aContainer, Component aComponent)
      {
        return getAtWrappingIndex(tabOrder.indexOf(aComponent) - 1);
      }

      private Component getAtWrappingIndex(int Index)
      {
        // Negative indexes are wrapped by adding the list size. With 8 fields, -1 becomes 7, and
        // the modulo turns 8 into 0.
        while (Index < 0)
        {
          Index = tabOrder.size() + Index;
        }
        Index = Index % tabOrder.size();
        return tabOrder.get(Index);
      }

      @Override
      public Component getFirstComponent(Container aContainer)
      {
        return getAtWrappingIndex(0);
      }

      @Override
      public Component getLastComponent(Container aContainer)
      {
        // -1 wraps to the last page field.
        return getAtWrappingIndex(-1);
      }

      @Override
      public Component getDefaultComponent(Container aContainer)
      {
        return getFirstComponent(aContainer);
      }
    });
  }

  private JPanel CreateItemControls()
  {
    // Up to 6 items use one column group and more use two. The rows are split evenly, rounding up.
    // For 10 items, Rows is 5: items 1–5 go in columns 0–2 and items 6–10 in columns 3–5.
    int count = Capabilities.getCount(_area);
    int Columns = count <= 6 ? 1 : 2;
    int Rows = (int) Math.ceil((double) count / Columns);

    // Each group takes three columns (label, field, button), with a 45-pixel gap between groups
    // and 30 pixels after them.
    JPanel rv = new JPanel(new MigLayout("", "[][][]45[][][]30", ""));

    // Labels read as the area's singular title followed by the zero-padded item number, for
    // example " 07:" after the title.
    String nameFormat = Capabilities.getAreaTitle(_area, false) + " %02d:";
    int pageCount = Capabilities.getPageCount(_area);
    final int controlsPerItem = 3;

    int row = 0;

    // One "Lock to Page:" header goes in row 0 over each field column: column 1, and column 4 when
    // there are two groups.
    for (int labelCol = 1; labelCol < Columns * controlsPerItem; labelCol += controlsPerItem)
    {
      JLabel lockLabel = new JLabel("Lock to Page:");
      StyleManager.Apply(lockLabel);
      rv.add(lockLabel, "cell " + labelCol + " " + row);
    }

    // Item rows start at row 1, under the headers.
    row++;

    for (int itemNumber = 1; itemNumber <= count; itemNumber++)
    {
      // When the first group has filled all Rows rows, the second group starts again at row 1.
      // With 10 items, item 6 would go to row 6 and is reset to row 1.
      if (row > Rows)
      {
        row = 1;
      }
      // The group is picked by item number, not by row, so items 1..Rows always fill the left
      // group.
      int col = (itemNumber <= Rows) ? 0 : controlsPerItem;

      JLabel label = new JLabel(String.format(nameFormat, itemNumber));
      StyleManager.Apply(label);
      rv.add(label, "cell " + col + " " + row);
      col++;

      IntegerField pageBox = new IntegerField(String.format("Lock %02d", itemNumber));
      pageBox.setBorder(Styles.createInputFieldBorder());
      // An empty field means no lock. 0 is accepted here, but Controller turns it into empty, so
      // valid locks are 1..pageCount.
      pageBox.setAllowNull(true);
      pageBox.setMinimumValue(0);
      pageBox.setMaximumValue(pageCount);
      pageBox.setPreferredSize(new Dimension(40, 20));
      rv.add(pageBox, "alignx 50%, cell " + col + " " + row);
      // Only page fields are added, which defines the Tab order used by the focus policy.
      tabOrder.add(pageBox);
      col++;

      JButton unlock = new JButton("Unlock");
      StyleManager.Apply(unlock);
      rv.add(unlock, "height 0.4in, cell " + col + " " + row);

      row++;

      registerController(itemNumber, pageBox, unlock);
    }

    return rv;
  }

  private void registerController(int number, IntegerField pageBox, JButton unlock)
  {
    Controller c = new Controller(number, pageBox, unlock);
    // The field is filled before the listener is attached, so setting the initial value cannot
    // trigger the Controller and write the lock back.
    Integer currentLockPage = _pageLockManager.getLockedPage(number);
    pageBox.setIntValue(currentLockPage);
    pageBox.addPropertyChangeListener("value", c);
    unlock.addActionListener(c);
    // Unlock is shown only for items that currently have a lock.
    unlock.setVisible(currentLockPage != null);
  }

  private final List<Component> tabOrder = Lists.newArrayList();

  /**
   * Links one item's field and Unlock button to the PageLockManager entry for that item number.
   */
  private class Controller implements PropertyChangeListener, ActionListener
  {

    private final int number;
    private final IntegerField pageBox;
    private final JButton unlock;

    private Controller(int number, IntegerField pageBox, JButton unlock)
    {
      this.number = number;
      this.pageBox = pageBox;
      this.unlock = unlock;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
      Integer page = pageBox.getIntValue();
      // A 0 entry is not sent to the manager. The field is reset to empty instead, and only
      // non-zero or empty values reach setLock.
      if ((page != null) && (page == 0))
      {
        pageBox.setIntValue(null);
      }
      else
      {
        try
        {
          // An empty value clears the lock through setLock. Unlock's visibility changes only if
          // setLock succeeded, so after an error it still matches the last lock that was set.
          _pageLockManager.setLock(number, page);
          unlock.setVisible(page != null);
        }
        catch (Exception ex)
        {
          ExceptionHandling.ProcessSysIo(ex, true);
        }
      }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Unlock does not call PageLockManager itself. It empties the field and relies on this
      // Controller's value listener to clear the lock and hide the button.
      pageBox.setIntValue(null);
    }
  }
}
