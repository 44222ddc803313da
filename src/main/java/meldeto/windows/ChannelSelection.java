/*
 * Dialog that reads a channel entry into a sorted set of channel numbers and holds a level.
 * Select, also fired when a complete level is typed, parses the text: on success it stores the
 * channels, takes any typed level into the level field and hides the dialog, and on failure it
 * beeps and refocuses the channel field. Cancel hides it with the cancelled flag set, and
 * isCancelled, getChannels and getLevel give the outcome. Hardware THRU, AND and EXCEPT buttons
 * type their word into the entry, while LEVEL and CHANNEL move focus.
 */
package meldeto.windows;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import meldeto.application.Application;
import meldeto.application.Capabilities;
import meldeto.controls.LevelField;
import meldeto.controls.TextField;
import meldeto.realtime.HardwareButton;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

/**
 * Asks for channels, such as "1 Thru 5 And 8 Except 3", and a level in percent. The level may also
 * be typed after the channels as "@ 50". Channels outside 1 to the board's channel count are left
 * out.
 */
@SuppressWarnings("serial")
public class ChannelSelection extends TransparentPanelDialogBase {

  /**
   * Stays false unless Cancel is pressed.
   */
  private boolean _IsCancelled = false;
  /**
   * Replaced only by a successful parse, so after a failed Select it still holds the previous
   * result.
   */
  private SortedSet<Integer> _Channels = new TreeSet<Integer>();

  public boolean isCancelled() {
    return _IsCancelled;
  }

  /**
   * The level in percent, 0 to 100.
   */
  public int getLevel() {
    return level.getIntValue();
  }

  /**
   * Returns the stored set itself, not a copy.
   */
  public SortedSet<Integer> getChannels() {
    return _Channels;
  }

  public ChannelSelection(JFrame parent) {
    super(parent);
    initComponents();

    setDefaultButton(select);
    setCancelButton(cancel);
    // Full level by default; it stays unless the entry ends with a level.
    level.setIntValue(100);

    // Confirm as soon as a complete level has been typed.
    level.addCompleteLevelTypedListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // doClick fires the button's listener, so a bad channel entry still beeps instead of
        // closing.
        select.doClick();
      }
    });
  }

  private void initComponents() {

    JLabel title = new JLabel();
    JLabel example = new JLabel();
    JLabel channelsLabel = new JLabel();
    JLabel levelLabel = new JLabel();
    JLabel percentLabel = new JLabel();
    channels = new TextField();
    level = new LevelField("Level");
    select = new JButton();
    cancel = new JButton();

    setBackground(Styles.dialogBackground);
    setPreferredSize(new java.awt.Dimension(420, 190));
    setLayout(new AbsoluteLayout());

    title.setFont(Styles.instructionsFont);
    title.setHorizontalAlignment(SwingConstants.CENTER);
    title.setText("Select Channels");
    title.setFocusable(false);
    add(title, new AbsoluteConstraints(0, 10, 420, 25));

    example.setFont(Styles.smallTextFont);
    example.setHorizontalAlignment(SwingConstants.CENTER);
    example.setText("For example: 1 Thru 5 And 8 Except 3 @ 50");
    example.setFocusable(false);
    add(example, new AbsoluteConstraints(0, 38, 420, 20));

    // The channel field comes first, so it is the field focused when the dialog opens.
    StyleManager.Apply(channels);
    channels.setName("Channels");
    channels.addKeyListener(new KeyAdapter() {
      @Override
      public void keyTyped(KeyEvent evt) {
        // '@' moves on to the level.
        if (evt.getKeyChar() == '@') {
          level.requestFocusInWindow();
          evt.consume();
        }
      }
    });
    add(channels, new AbsoluteConstraints(130, 70, 260, 20));

    level.setIntensityEncoderAction(LevelField.IntensityEncoderAction.WhenFocused);
    add(level, new AbsoluteConstraints(130, 100, 60, -1));

    StyleManager.Apply(channelsLabel);
    channelsLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    channelsLabel.setText("Channels:");
    add(channelsLabel, new AbsoluteConstraints(10, 70, 110, 20));

    StyleManager.Apply(levelLabel);
    levelLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    levelLabel.setText("@ Level:");
    add(levelLabel, new AbsoluteConstraints(10, 100, 110, 20));

    StyleManager.Apply(percentLabel);
    percentLabel.setText("%");
    add(percentLabel, new AbsoluteConstraints(195, 100, 20, 20));

    select.setText("Select");
    select.setMnemonic('S');
    select.setMargin(new java.awt.Insets(0, 0, 0, 0));
    select.setPreferredSize(new java.awt.Dimension(102, 39));
    StyleManager.Apply(select);
    select.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        selectActionPerformed(evt);
      }
    });
    add(select, new AbsoluteConstraints(90, 140, -1, -1));

    cancel.setText("Cancel");
    cancel.setMnemonic('C');
    cancel.setMargin(new java.awt.Insets(0, 0, 0, 0));
    cancel.setPreferredSize(new java.awt.Dimension(102, 39));
    StyleManager.Apply(cancel);
    cancel.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        cancelActionPerformed(evt);
      }
    });
    add(cancel, new AbsoluteConstraints(228, 140, -1, -1));
  }

  private void selectActionPerformed(ActionEvent evt) {
    if (parse(channels.getText())) {
      // Cleared here so an earlier Cancel does not mask a later successful Select.
      _IsCancelled = false;
      setVisible(false);
    } else {
      // Unreadable or empty entry: stay open for a correction.
      Application.beep();
      channels.requestFocusInWindow();
    }
  }

  private void cancelActionPerformed(ActionEvent evt) {
    _IsCancelled = true;
    setVisible(false);
  }

  /**
   * Reads the entry into _Channels, and a level typed after "@" into the level field. Returns
   * false, changing nothing, if the text can't be read or selects no channel.
   */
  private boolean parse(String text) {
    final int maxChannel = Capabilities.getNumberOfChannels();
    TreeSet<Integer> result = new TreeSet<Integer>();
    Integer typedLevel = null;
    Integer last = null;
    boolean thru = false;
    boolean except = false;
    boolean expectLevel = false;

    // Pads every run of digits, run of letters and single other character with spaces before
    // splitting, so "1thru5@50" gives the tokens 1, THRU, 5, @, 50 and "1-5,8" gives 1, -, 5, ",",
    // 8. Blank text yields one empty token, skipped below, and then fails as selecting nothing.
    String[] tokens = text.toUpperCase(Locale.ROOT)
        .replaceAll("([0-9]+|[A-Z]+|[^0-9A-Z\\s])", " $1 ").trim().split("\\s+");
    for (String token : tokens) {
      if (token.isEmpty()) {
        continue;
      }
      if (typedLevel != null) {
        // Nothing may follow the level.
        return false;
      }
      if (Character.isDigit(token.charAt(0))) {
        // At most nine digits, so parseInt cannot overflow an int.
        if (token.length() > 9) {
          return false;
        }
        int n = Integer.parseInt(token);
        if (expectLevel) {
          // No sign can reach here, since '-' is a token of its own and fails in the expectLevel
          // branch, so an accepted level is 0 to 100.
          if (n > 100) {
            return false;
          }
          typedLevel = n;
        } else {
          // With Thru pending the range runs between the previous number and this one in either
          // order, so "5 Thru 1" equals "1 Thru 5".
          int from = thru ? Math.min(last, n) : n;
          int to = thru ? Math.max(last, n) : n;
          // Out-of-range ends are clipped: with 24 channels, "20 Thru 30" adds 20 to 24, and a
          // range wholly outside runs zero times.
          for (int channel = Math.max(from, 1); channel <= Math.min(to, maxChannel); channel++) {
            // Except stays in force for every following number until And: "1 Thru 6 Except 2 4"
            // leaves 1, 3, 5, 6.
            if (except) {
              result.remove(channel);
            } else {
              result.add(channel);
            }
          }
          // A finished range cannot start another Thru, so "1 Thru 5 Thru 8" fails, while a single
          // number can.
          last = thru ? null : n;
          thru = false;
        }
      } else if (expectLevel) {
        return false;
      } else if (token.equals("THRU") || token.equals("T") || token.equals("-")) {
        // Thru needs a single number just before it; at the start, after And or Except, or after a
        // finished range it fails.
        if (last == null) {
          return false;
        }
        thru = true;
      } else if (token.equals("AND") || token.equals("A") || token.equals(",") || token.equals("+")) {
        if (thru) {
          return false;
        }
        except = false;
        // Forgetting the last number stops a Thru from reaching back across the And.
        last = null;
      } else if (token.equals("EXCEPT") || token.equals("E")) {
        if (thru) {
          return false;
        }
        except = true;
        last = null;
      } else if (token.equals("@") || token.equals("AT") || token.equals("LEVEL") || token.equals("L")) {
        if (thru) {
          return false;
        }
        // The next token must then be a digit run; any other token fails in the branch above.
        expectLevel = true;
      } else {
        return false;
      }
    }
    // Rejects a trailing Thru, an "@" with no number and an entry such as "3 Except 3" that leaves
    // no channel.
    if (thru || (expectLevel && typedLevel == null) || result.isEmpty()) {
      return false;
    }

    // Fields change only after every check has passed.
    _Channels = result;
    if (typedLevel != null) {
      level.setIntValue(typedLevel);
    }
    return true;
  }

  /**
   * THRU, AND and EXCEPT add their word to the channels, LEVEL and CHANNEL move between the two
   * fields. Everything else is handled by the base class (ENTER selects, CLEAR cancels).
   */
  @Override
  public void hardwareButtonClicked(HardwareButtonEvent evt) {
    HardwareButton button = evt.getButton();
    // Only clicks are handled here; other events for these buttons go to the base class.
    if (evt.isClick() && (button == HardwareButton.THRU || button == HardwareButton.AND || button == HardwareButton.EXCEPT)) {
      String word = button == HardwareButton.THRU ? "Thru" : button == HardwareButton.AND ? "And" : "Except";
      channels.requestFocusInWindow();
      // The spaces keep the word a token of its own even when it lands next to letters, which the
      // tokenizer would otherwise join into one run.
      channels.replaceSelection(" " + word + " ");
      evt.consume();
    } else if (evt.isClick() && button == HardwareButton.LEVEL) {
      level.requestFocusInWindow();
      evt.consume();
    } else if (evt.isClick() && button == HardwareButton.CHANNEL) {
      channels.requestFocusInWindow();
      evt.consume();
    } else {
      super.hardwareButtonClicked(evt);
    }
  }

  /**
   * Created by initComponents, which the constructor calls before it touches select, cancel or
   * level.
   */
  private JButton cancel;
  private TextField channels;
  private LevelField level;
  private JButton select;
}
