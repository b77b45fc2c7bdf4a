package se.zenmelia.phantom.client;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.zenmelia.phantom.common.Utilities;

/**
 * This class combines a textfield with button pairs used to increase or decrease the value in the
 * text field by a step size, e.g. 1.
 * <p>
 * The text field can contain numbers within a specified range, or it can contain strings from an
 * array of strings.
 */
public class PJSpinButton extends JComponent implements ActionListener, FocusListener, KeyListener,
                                                        MouseWheelListener, DocumentListener {
  private JButton upButton;
  private JButton downButton;

  private JPanel upPanel;
  private JPanel downPanel;
  private JPanel buttonPanel;

  private PJEntryField entryField;

  private int minValue;
  private int maxValue = 100;
  private int step = 1;
  private int value;
  private String[] items;

  // Master spin button that receives the keystroke actions when this field is a slave.
  private PJSpinButton master;

  private boolean isValueRange = true;

  private boolean accelerating = true;
  private boolean zeroPad;

  private boolean timerRunning;
  private int direction;
  private Timer repeatTimer;
  private int repeatCount;

  private int controlIndex;
  private PJSpinButton slave;
  private PPanel panel;

  private UserEventListener userListener;

  boolean isIndexSelected;

  private int buttonWidth;

  /**
   * Size of the indicator arrows.
   */
  private int arrowSize;

  private volatile boolean fontGuard;
  private volatile boolean foregroundGuard;
  private volatile boolean backgroundGuard;

  private static final Color ARROW_ENABLED_COLOR = new Color(0x8B9195);
  private static final Color ARROW_DISABLED_COLOR = new Color(0xA7ABB2);

  public PJSpinButton(
      PControl control,
      int columns,
      String value,
      int controlIndex,
      PPanel panel,
      boolean hasBorder,
      double scale) {
    this.controlIndex = controlIndex;
    this.panel = panel;
    // Truncation would make arrowSize 0 for a scale below 1, so it is kept at least 1. Scale 2.5
    // gives 2.
    arrowSize = Math.max(1, (int) scale);

    entryField = new PJEntryField(control, value, columns);
    add(entryField);
    entryField.addKeyListener(this);

    if (!hasBorder) {
      entryField.removeBorder();
    }

    // Only a negative controlIndex builds up and down buttons. Otherwise this field has none and
    // uses the control at controlIndex as its master.
    if (controlIndex < 0) {
      buttonPanel = new JPanel(null);

      upButton = new ArrowButton(ArrowButton.UP);
      upButton.addActionListener(this);
      upPanel = new JPanel(null);
      upPanel.add(upButton);
      buttonPanel.add(upPanel);

      downButton = new ArrowButton(ArrowButton.DOWN);
      downButton.addActionListener(this);
      downPanel = new JPanel(null);
      downPanel.add(downButton);
      buttonPanel.add(downPanel);

      add(buttonPanel);
    }

    // While an arrow is held, the timer repeats steps every 100 ms after a 500 ms wait. Its ticks
    // reach actionPerformed like button clicks.
    repeatTimer = new Timer(100, this);
    repeatTimer.setInitialDelay(500);

    addMouseWheelListener(this);

    buttonWidth = UIManager.getDefaults().getInt("ScrollBar.width");

    // UIDefaults.getInt gives 0 when the key is absent.
    if (buttonWidth <= 0) {
      buttonWidth = new JScrollBar().getPreferredSize().width;
    }
    // Example: width 17 at scale 1.0 becomes 16 once made even, and 15 under Windows XP.
    buttonWidth = (int) (buttonWidth * scale);

    // buttonWidth should be an even number, otherwise the buttons may look strange
    if ((buttonWidth & 1) != 0) {
      buttonWidth--;
    }

    if (Plaf.isWindowsXPLF()) {
      buttonWidth--;
    }
  }

  @Override
  public synchronized void addKeyListener(KeyListener listener) {
    entryField.addKeyListener(listener);
  }

  void addUserEventListener(UserEventListener listener) {
    userListener = listener;
    // Register as change listener since we want to include text changes from within
    // the text field too.
    entryField.getDocument().addDocumentListener(this);
  }

  void addControlFocusListener(FocusListener focusListener) {
    entryField.addFocusListener(focusListener);
  }

  boolean hasStringArray() {
    return items != null;
  }

  /**
   * Returns -1 in numeric mode, otherwise the index of the shown string.
   */
  int getCurrentIndex() {
    return isValueRange ? -1 : value;
  }

  /**
   * Set the value of the field when it's in numeric mode. Min value and max value are inclusive,
   * step is implicitly 1.
   */
  void setupValues(int minValue, int maxValue) {
    setupValues(minValue, maxValue, 1);
  }

  /**
   * Set the value of the field when it's in numeric mode. Min value and max value are inclusive.
   */
  void setupValues(int minValue, int maxValue, int step) {
    this.minValue = minValue;
    this.maxValue = maxValue;
    // A step of zero or less is ignored and the previous step is kept.
    if (step > 0) {
      this.step = step;
    }
    value = this.minValue;
  }

  /**
   * Set the value of the spin field to an array of strings.
   *
   * @param stringArray the list of string values for the spin field.
   */
  void setupStringArray(String[] stringArray) {
    setupStringArray(stringArray, 0);
  }

  /**
   * Set the value of the spin field to an array of strings. Additionally, set the index of the
   * current string.
   *
   * @param stringArray the list of string values for the spin field.
   * @param value the current item of the stringarray that is initially selected.
   */
  void setupStringArray(String[] stringArray, int value) {
    items = stringArray;
    this.value = value;
    isValueRange = false;
    minValue = 0;

    // An empty array gives maxValue 0. The passed index is not checked against the length.
    maxValue = Math.max(items.length - 1, 0);
  }

  public PJEntryField getTextField() {
    return entryField;
  }

  void setIsValueRange(boolean isValueRange) {
    this.isValueRange = isValueRange;
  }

  /**
   * Set the horizontal alignment of the text in the spin text field. Following values are allowed:
   * LEFT, CENTER, RIGHT.
   */
  public void setHorizontalAlignment(int align) {
    entryField.setHorizontalAlignment(align);
  }

  /**
   * Get the horizontal alignment of the text in the spin text field.
   */
  int getHorizontalAlignment() {
    return entryField.getHorizontalAlignment();
  }

  void setIsZeroPad(boolean zeroPad) {
    this.zeroPad = zeroPad;
  }

  /**
   * Example with 5 columns, right aligned: "42" becomes "00042" and "-42" becomes "-0042". Left
   * aligned, "42" becomes "42   " padded with spaces.
   */
  void setText(String text) {
    if (zeroPad) {
      StringBuilder zeroBuilder = new StringBuilder();
      int columns = entryField.getColumns();
      if (getHorizontalAlignment() == SwingConstants.RIGHT) {
        // Add leading zeros until the value fills the field's columns.
        int textLength = text.length();
        if (textLength > 0 && text.charAt(0) == '-') {
          // The value is negative, place the minus sign first and adjust the length.
          zeroBuilder.append('-');
          // This is <= rather than < because the minus sign is counted both in the builder and in
          // textLength.
          while (zeroBuilder.length() + textLength <= columns) {
            zeroBuilder.append('0');
          }
          zeroBuilder.append(text.substring(1));
        } else {
          // Not negative.
          while (zeroBuilder.length() + textLength < columns) {
            zeroBuilder.append('0');
          }
          zeroBuilder.append(text);
        }
      } else {
        // Not right aligned. Fill the columns with spaces after the value.
        zeroBuilder.append(text);
        while (zeroBuilder.length() < columns) {
          zeroBuilder.append(' ');
        }
      }
      text = zeroBuilder.toString();
    }

    if (!text.equals(entryField.getText())) {
      // There's no need to set the text if the current text is identical to the new text.
      entryField.setText(text);
      // Places the caret at the start with nothing selected.
      entryField.select(0, 0);
    }
  }

  String getText() {
    return entryField.getText();
  }

  /**
   * This method is overridden to propagate the font to the text field.
   */
  @Override
  public void setFont(Font f) {
    entryField.setFont(f);
  }

  @Override
  public Font getFont() {
    if (fontGuard) {
      return super.getFont();
    }
    fontGuard = true;
    Font font = entryField.getFont();
    fontGuard = false;
    return font;
  }

  @Override
  public void setForeground(Color c) {
    entryField.setForeground(c);
  }

  @Override
  public void setBackground(Color c) {
    entryField.setBackground(c);
  }

  @Override
  public Color getForeground() {
    if (foregroundGuard) {
      return super.getForeground();
    }
    foregroundGuard = true;
    Color color = entryField.getForeground();
    foregroundGuard = false;
    return color;
  }

  @Override
  public Color getBackground() {
    if (backgroundGuard) {
      return super.getBackground();
    }
    backgroundGuard = true;
    Color color = entryField.getBackground();
    backgroundGuard = false;
    return color;
  }

  void setColumns(int columns) {
    entryField.setColumns(columns);
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension s1 = entryField.getPreferredSize();
    // Without buttons the width is the text width plus 2.
    Dimension s2 = upButton != null ? upButton.getPreferredSize() : new Dimension(0, 0);
    return new Dimension(s1.width + 2 + s2.width, Math.max(s1.height, s2.height));
  }

  @Override
  public Dimension getMinimumSize() {
    return getPreferredSize();
  }

  @Override
  public void doLayout() {
    int width = getWidth();
    int height = getHeight();

    if (Plaf.isNimbusLF()) {
      if (buttonPanel != null) {
        width += 4;

        int bw = buttonWidth + 6;

        int textWidth = width - bw;

        int h2 = height / 2;
        entryField.setBounds(0, 0, textWidth, height);
        buttonPanel.setBounds(textWidth, 0, bw, height);

        // Each button is full height but clipped by a half-height panel. The down button is moved
        // up by h2 so only its lower half shows. For example, height 21 gives h2 10, so the up
        // panel is 10 pixels tall and the down panel 11 pixels tall at y 10.
        upPanel.setBounds(-2, 0, bw, h2);
        upButton.setBounds(0, 0, bw, height);
        downPanel.setBounds(-2, h2, bw, height - h2);
        downButton.setBounds(0, -h2, bw, height);
      } else {
        entryField.setBounds(0, 0, width, height);
      }
    } else {
      // A disabled field under Metal is one pixel smaller in both directions.
      int entryFieldAdjust = !isEnabled() && Plaf.isMetalLF() ? 1 : 0;

      if (buttonPanel != null) {
        int textWidth = width - buttonWidth;
        int orgHeight = height;

        if (Plaf.isMetalLF()) {
          height--;
          textWidth--;
        }

        int h2 = height / 2;

        // Adjust Windows XP LF with 1
        int adjust = Plaf.isWindowsXPLF() ? 1 : 0;

        entryField.setBounds(0, 0, textWidth - entryFieldAdjust, orgHeight - entryFieldAdjust);
        buttonPanel.setBounds(textWidth, 0, buttonWidth, height);

        upPanel.setBounds(0, 0, buttonWidth, h2);
        upButton.setBounds(0, -adjust, buttonWidth + adjust, height + 2 * adjust);
        downPanel.setBounds(0, h2, buttonWidth, height - h2);
        downButton.setBounds(0, -h2 - adjust, buttonWidth + adjust, height + 2 * adjust);
      } else {
        entryField.setBounds(0, 0, width - entryFieldAdjust, height - entryFieldAdjust);
      }
    }
  }

  void startTimer() {
    // The flag makes repeated start and stop calls harmless.
    if (!timerRunning) {
      timerRunning = true;
      repeatTimer.start();
    }
  }

  void stopTimer() {
    if (timerRunning) {
      timerRunning = false;
      repeatTimer.stop();
      repeatTimer.setDelay(100);
      repeatCount = 0;
    }
  }

  @Override
  public void removeNotify() {
    // Stop the repeat timer so it stops firing once the component is removed.
    stopTimer();
    super.removeNotify();
  }

  void processButton(int direction) {
    if (!isEnabled()) {
      return;
    }

    if (!isValueRange) {
      // Set this flag to enforce update even if text doesn't seem to change.
      isIndexSelected = true;
    }

    if (isValueRange) {
      String text = getText();

      try {
        // Unparsable text restarts at minValue. An up step then stays there, while a down step
        // wraps to the top.
        value = Integer.parseInt(text);
      } catch (NumberFormatException ex) {
        value = minValue;
        if (direction > 0) {
          direction = 0;
        }
      }
    }

    if (step > 1) {
      // Make sure value is a multiple of the step value.
      value -= (value - minValue) % step;
    }

    value += step * direction;

    // Make maxValueAdjusted a multiple of the step value.
    int maxValueAdjusted = maxValue - (maxValue - minValue) % step;
    if (value < minValue) {
      value = maxValueAdjusted;
    }

    if (value > maxValueAdjusted) {
      value = minValue;
    }

    if (isValueRange) {
      setText(Integer.toString(value));
    } else {
      // An index outside the array leaves the text unchanged.
      if (value < items.length) {
        setText(items[value]);
      }
    }

    if (userListener != null) {
      userListener.notifyUserEvent(1);
    }

    entryField.grabFocus();
    isIndexSelected = false;
  }

  /**
   * Process events from the up and down buttons as well as from the repeat timer.
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    // The delay halves each time about 2000 ms of repeats have passed. At 100 ms, 20 ticks give 50
    // ms, then 40 ticks give 25 ms. stopTimer resets it to 100.
    if (accelerating && ++repeatCount * repeatTimer.getDelay() >= 2000) {
      repeatTimer.setDelay(repeatTimer.getDelay() / 2);
      repeatCount = 0;
    }

    // A source that is neither button is a timer tick, and it reuses the direction set by
    // ArrowButton on mouse press.
    int newDirection = (e.getSource() == upButton) ? 1 : (e.getSource() == downButton) ? -1
        : direction;
    direction = newDirection;

    // While a slave field has focus, button and timer steps change the slave instead of this
    // field.
    if (slave != null) {
      slave.processButton(newDirection);
    } else {
      processButton(newDirection);
    }
  }

  // KeyListener methods

  @Override
  public void keyPressed(KeyEvent e) {
    int newDirection = 0;

    switch (e.getKeyCode()) {
    case KeyEvent.VK_UP:
      newDirection = 1;
      break;

    case KeyEvent.VK_DOWN:
      newDirection = -1;
      break;

    default:
      return;
    }

    // A field with a master passes arrow keys to the master's processButton.
    if (master != null) {
      master.processButton(newDirection);
    } else {
      processButton(newDirection);
    }
  }

  @Override
  public void keyTyped(KeyEvent e) {
    // Ignore
  }

  @Override
  public void keyReleased(KeyEvent e) {
    // Ignore
  }

  // MouseWheelListener methods

  @Override
  public void mouseWheelMoved(MouseWheelEvent e) {
    // Only process wheel events when a focus owner is found for this control.
    if (Plaf.findFocusOwner(this) == null) {
      return;
    }

    int rotation = e.getWheelRotation();
    if (rotation == 0) {
      return;
    }
    int notches = Math.abs(rotation);
    // A negative rotation steps up, one step per notch. Rotation -3 gives three up steps.
    int direction = rotation < 0 ? 1 : -1;
    PJSpinButton spinner = this;
    if (slave != null) {
      spinner = slave;
    }
    while (notches-- > 0) {
      spinner.processButton(direction);
    }
    e.consume();
  }

  // FocusListener methods

  @Override
  public void focusLost(FocusEvent e) {
    // No input focus for field any more.
    if (master != null) {
      master.setCurrentSlave(null);
    }
  }

  @Override
  public void focusGained(FocusEvent e) {
    // Main text field got input focus
    if (controlIndex >= 0) {
      if (master == null) {
        // Find master if not done so far.
        PControl pctl = panel.getControl(controlIndex);
        if (pctl != null) {
          master = (PJSpinButton) pctl.getComponent();
        }
      }
      if (master != null) {
        master.setCurrentSlave(this);
      }
    }
  }

  void setCurrentSlave(PJSpinButton slave) {
    this.slave = slave;
  }

  @Override
  public void setEnabled(boolean enabled) {
    if (isEnabled() != enabled) {
      super.setEnabled(enabled);

      entryField.setEnabled(enabled);
      // Slave spin buttons have no buttons of their own.
      if (upButton != null) {
        upButton.setEnabled(enabled);
      }
      if (downButton != null) {
        downButton.setEnabled(enabled);
      }

      // Metal's layout differs when disabled, so the layout must be redone.
      if (Plaf.isMetalLF()) {
        invalidate();
      }
    }
  }

  @Override
  public void grabFocus() {
    entryField.grabFocus();
  }

  @Override
  public void requestFocus() {
    entryField.requestFocus();
  }

  void notifyUserChange() {
    if (userListener != null) {
      userListener.notifyUserEvent(1);
    }
  }

  @Override
  public boolean isFocusTraversable() {
    return true;
  }

  @Override
  public void setToolTipText(String text) {
    super.setToolTipText(text);
    Utilities.setToolTipText(this, text);
  }

  public void itemStateChanged(ItemEvent e) {
    notifyUserChange();
  }

  /* Interface DocumentListener */

  @Override
  public void changedUpdate(DocumentEvent documentevent) {
    notifyUserChange();
  }

  @Override
  public void insertUpdate(DocumentEvent documentevent) {
    notifyUserChange();
  }

  @Override
  public void removeUpdate(DocumentEvent documentevent) {
    notifyUserChange();
  }

  private class ArrowButton extends JButton {
    private static final int UP = 1;
    private static final int DOWN = 5;
    private int direction;

    private ArrowButton(int direction) {
      this.direction = direction;

      enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    @Override
    public void paintComponent(Graphics g) {
      super.paintComponent(g);

      g.setColor(isEnabled() ? ARROW_ENABLED_COLOR : ARROW_DISABLED_COLOR);
      drawArrow(g);
    }

    private void drawArrow(Graphics g) {
      // Uses the button's bounds in its panel, so the negative y from doLayout shifts the arrow.
      Rectangle r = getBounds();
      int x = r.x + r.width / 2 - 1;

      int adjust = Plaf.isWindowsXPLF() ? 1 : 0;

      // Different offset tuning for Nimbus.
      int offset = Plaf.isNimbusLF() ? 1 : adjust;

      int xpCompensation = (Plaf.isWindowsLF() && !Plaf.isWindowsXPLF()) ? 1 : 0;

      int y;
      int y0;

      if (direction == UP) {
        y = r.y + (r.height + adjust) / 2 - 1;
        y0 = r.y + (r.height + 3 * adjust) / 4 + offset - arrowSize / 2 - 1;
      } else {
        y = r.y + r.height;
        y0 = r.y + (r.height + 3 * adjust) / 4 + r.height - offset + xpCompensation + arrowSize / 2;
      }

      g.drawLine(r.x + 2, y, r.x + r.width - 3, y);

      // Row i is 2i+2 pixels wide. arrowSize 1 draws rows 6, 4 and 2 wide.
      for (int i = arrowSize + 1; i >= 0; i--) {
        int yi = direction == UP ? i : -i;
        g.drawLine(x - i, y0 + yi, x + i + 1, y0 + yi);
      }
    }

    @Override
    public boolean isFocusTraversable() {
      return false;
    }

    @Override
    protected void processEvent(AWTEvent e) {
      super.processEvent(e);
      // Press starts auto-repeat and release stops it. The click itself still steps once through
      // the action listener.
      switch (e.getID()) {
      case MouseEvent.MOUSE_PRESSED:
        PJSpinButton.this.direction = direction == UP ? 1 : -1;
        PJSpinButton.this.startTimer();
        break;
      case MouseEvent.MOUSE_RELEASED:
        PJSpinButton.this.stopTimer();
        break;
      }
    }
  }
}
