/*
 * A Swing combo box that tracks its own selected index instead of the model's selection, over a
 * fixed, listener-less array of ComboString choices. Every selection change passes through
 * applySelection, which may rewrite the editor text, repaints, reports to the controller while
 * isProgramatic is 0, and mirrors the index into an open popup list. In editable mode a document
 * listener feeds typed text back through syncWithText, while key handling and a queued Runnable
 * add prefix auto-complete. Colors come from controller indices or look-and-feel defaults and are
 * pushed onto child components by setColors, because the public color setters do nothing.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.basic.BasicComboPopup;

public class PJComboBox extends JComboBox implements MouseWheelListener
{
   /**
    * Set by setEnabled to !b; blocks type-ahead, paste, cut and editor key handling even when
    * keepEnabled leaves the Swing component enabled.
    */
   private boolean disabledState;
   /**
    * True only inside setTextIndex's setSelectedIndex call, so ComboTextField.setText ignores the
    * text that applySelection would write there.
    */
   private boolean settingText;
   private ComboBoxControl controller;
   /**
    * Nesting counter for programmatic updates, starting at 1; while it is nonzero, type-ahead,
    * syncWithText and controller notification stay inactive, and each method here that raises it
    * lowers it again.
    */
   int isProgramatic = 1;
   /**
    * When true, setEnabled only records disabledState and never disables the Swing component, so
    * isReallyEnabled reports !disabledState instead.
    */
   private boolean keepEnabled;
   private Color defaultBackground, defaultForeground;
   private Color normalForeground, selectedForeground;
   private Color normalBackground, selectedBackground;
   private Color currentForeground; // customized currentForeground
   /**
    * Type-ahead buffer and the time of its last key, used by the key selection manager to join
    * quick keystrokes.
    */
   private String typedSearchString;
   private long lastActionTime;
   /**
    * The selection every method here reads and writes; -1 means none, and the model's own
    * selection is ignored.
    */
   private int selectedIndex = -1;
   /**
    * Fallback text from setTextIndex, returned by getText when not editable and no model entry can
    * be read.
    */
   private String currentText;
   /**
    * Scales the width of child 0 in doLayout; 1.0 leaves the layout alone except under classic
    * Windows.
    */
   private final double buttonWidthRatio;

   /**
    * Type-ahead for the non-editable box: selects and returns the first item whose start matches
    * the buffer in exact, lower or upper case.
    */
   private final KeySelectionManager mgr = new KeySelectionManager()
   {
      @Override
      public int selectionForKey(char aKey, ComboBoxModel aModel)
      {
         // Returning -1 tells Swing no item matched, so keys do nothing while disabled or during
         // programmatic updates.
         if (disabledState || isProgramatic != 0) return -1;
         long time = System.currentTimeMillis();
         String prevSearchString = typedSearchString;
         // Keys less than 1000 ms apart extend the buffer: "a" then "b" 300 ms later searches
         // "ab"; a pause of a second or more restarts with "b".
         if (typedSearchString == null || time >= lastActionTime + 1000)
         {
            typedSearchString = aKey + "";
         }
         else
         {
            typedSearchString += aKey;
         }
         lastActionTime = time;

         String uc = typedSearchString.toUpperCase();
         String lc = typedSearchString.toLowerCase();
         int size = aModel.getSize();
         // A single character searches after the current selection and then wraps, so pressing "b"
         // repeatedly cycles through items starting with b; e.g. selection 3 of 10 searches 4..9,
         // then 0..3. Longer strings use -1, so they scan from the top and the wrap loop runs no
         // times.
         int startIndex = typedSearchString.length() >= 2 ? -1 : getSelectedIndex();
         for (int i = startIndex + 1; i < size; ++i)
         {
            String item = aModel.getElementAt(i).toString();
            if (item.startsWith(typedSearchString) || item.toLowerCase().startsWith(lc) || item.toUpperCase().startsWith(uc))
            {
               setSelectedIndex(i);
               return i;
            }
         }

         // Clamps the wrap-around bound so index access stays inside the model.
         if (startIndex >= size) startIndex = size - 1;
         for (int i = 0; i <= startIndex; ++i)
         {
            String item = aModel.getElementAt(i).toString();
            if (item.startsWith(typedSearchString) || item.toLowerCase().startsWith(lc) || item.toUpperCase().startsWith(uc))
            {
               setSelectedIndex(i);
               return i;
            }
         }

         // On no match the buffer is dropped and, if there was one, the search is retried with
         // this key alone, e.g. "ax" retries "x"; the retry has no previous buffer, so it recurses
         // at most once.
         typedSearchString = null;
         if (prevSearchString != null) return selectionForKey(aKey, aModel);

         return -1;
      }
   };

   /**
    * Reentry guards for the color getters: a nested call made while the text field's color is
    * being read returns super's value, so recursion stops after one level.
    */
   private volatile boolean inForegroundQuery;
   private volatile boolean inBackgroundQuery;

   /**
    * The JComboBox constructor already runs updateUI and setUI before these fields are set, which
    * is why those methods check controller for null; the renderer and editor are installed first
    * so the explicit updateUI rebuilds them under the current look and feel.
    */
   public PJComboBox(ComboBoxControl aController, ComboString[] choices,
                     boolean keepOriginalEnabled, double widthRatio)
   {
      super(new ComboItemModel(choices));
      keepEnabled = keepOriginalEnabled;
      controller = aController;
      buttonWidthRatio = widthRatio;
      setRenderer(new ComboRenderer());
      setEditor(new ComboEditor());
      updateUI();
      setKeySelectionManager(mgr);
      addMouseWheelListener(this);
   }

   /**
    * Repaint on focus change so paint's focus highlight follows focus.
    */
   @Override
   public void processFocusEvent(FocusEvent e)
   {
      super.processFocusEvent(e);
      repaint();
   }

   /**
    * Focus resets type-ahead; an editable box passes focus to its text field rather than taking it
    * itself.
    */
   @Override
   public void grabFocus() {
      typedSearchString = null;
      JTextField f = getTextField();
      if (!isEditable()) super.grabFocus();
      else f.grabFocus();
   }

   @Override
   public boolean isFocusTraversable() {
      return true;
   }

   /**
    * Under the new UI, default colors are read from a fresh JTextField and used by setColors as
    * fallbacks.
    */
   @Override
   public void setUI(ComboBoxUI a)
   {
      synchronized (this)
      {
         super.setUI(a);
         JTextField f = new JTextField();
         defaultBackground = f.getBackground();
         defaultForeground = f.getForeground();
         setColors();
      }
   }

   /**
    * A controller color index of 0 means use defaults, any other index goes through ColorMapper;
    * the result is applied with super.setBackground and set straight on the children, since this
    * class's own setters ignore calls.
    */
   void setColors()
   {
      int fg = 0, bg = 0;
      if (controller != null)
      {
         fg = controller.getForegroundIndex();
         bg = controller.getBackgroundIndex();
      }

      Component[] comps;
      Color nf = ColorMapper.createColor(fg);
      Color nb = ColorMapper.createColor(bg);
      JTextField e = getTextField();
      if (!super.isEnabled())
      {
         // Disabled Nimbus with index 0 uses a fixed background and the Nimbus disabled text
         // color; other looks use the ComboBox.disabled* UI keys.
         if (Plaf.isNimbusLF())
         {
            if (bg == 0) { nb = new Color(0xdee1e5); }
            if (fg == 0)
            {
               UIDefaults u = UIManager.getLookAndFeelDefaults();
               nf = new Color(((Color) u.get("ComboBox:\"ComboBox.textField\"[Disabled].textForeground")).getRGB());
            }
         }
         else
         {
            if (bg == 0) nb = UIManager.getColor("ComboBox.disabledBackground");
            if (fg == 0) nf = UIManager.getColor("ComboBox.disabledForeground");
         }
      }
      else
      {
         if (bg == 0) nb = UIManager.getColor("ComboBox.background");
         if (fg == 0) nf = UIManager.getColor("ComboBox.foreground");
      }
      // When enabled, index 0 ends up with the text field defaults; a null from any UI lookup also
      // falls back to them.
      if ((bg == 0 && super.isEnabled()) || nb == null) nb = defaultBackground;
      if ((fg == 0 && super.isEnabled()) || nf == null) nf = defaultForeground;
      currentForeground = nf;
      super.setBackground(nb);
      comps = getComponents();
      for (Component c : comps)
      {
         // Children that are buttons get the control background instead of the editor colors.
         if (!(c instanceof AbstractButton))
         {
            c.setBackground(nb);
            c.setForeground(nf);
         }
         else
         {
            c.setBackground(Plaf.getControlBGColor());
         }
      }
      if (e != null)
      {
         e.setBackground(nb);
         e.setForeground(nf);
      }
   }

   // returns true if control is really enabled
   boolean isReallyEnabled()
   {
      return keepEnabled ? !disabledState : isEnabled();
   }

   boolean isUnselectable()
   {
      return disabledState;
   }

   JTextField getTextField()
   {
      // Assumes the editor component is a JTextField; ComboEditor supplies one.
      ComboBoxEditor e = getEditor();
      return (JTextField) e.getEditorComponent();
   }

   @Override
   public void setFont(Font font)
   {
      super.setFont(font);
      // The editor gets its own copy of the font so its text matches the painted text.
      if (isEditable()) getTextField().setFont(font);
   }

   // Text box inherits color from combo box
   @Override
   public Color getForeground()
   {
      // In editable mode the visible color is the text field's, so that color is reported.
      if (inForegroundQuery) return super.getForeground();
      inForegroundQuery = true;
      Color result = isEditable() ?
         getTextField().getForeground() :
         super.getForeground();
      inForegroundQuery = false;
      return result;
   }

   @Override
   public Color getBackground()
   {
      if (inBackgroundQuery) return super.getBackground();
      inBackgroundQuery = true;
      Color result = isEditable() ?
         getTextField().getBackground() :
         super.getBackground();
      inBackgroundQuery = false;
      return result;
   }

   /**
    * Ignored, so outside code cannot override the colors chosen by setColors.
    */
   @Override
   public void setForeground(Color c)
   {
   }

   @Override
   public void setBackground(Color c)
   {
   }

   @Override
   public void doLayout()
   {
      // Metal, editable and enabled: child 0 is made one pixel shorter.
      super.doLayout();
      if (Plaf.isMetalLF() && isEditable() && isEnabled())
      {
         Component c = getComponent(0);
         c.setSize(c.getWidth(), c.getHeight() - 1);
      }
      if (Plaf.isWindowsLF() && !Plaf.isWindowsXPLF())
      {
         // Classic Windows: child 0 gets 16 * ratio pixels, e.g. ratio 0.75 gives 12, keeping its
         // right edge; child 1 widens by the width freed.
         final int narrow = (int) (16.0 * buttonWidthRatio);
         Component b = getComponent(0);
         final int w = b.getWidth();
         b.setBounds(b.getX() + w - narrow, b.getY(), narrow, b.getHeight());
         Component ed = getComponent(1);
         ed.setSize(ed.getWidth() + w - narrow, ed.getHeight());
      }
      else if (buttonWidthRatio != 1.0)
      {
         Component b = getComponent(0);
         final int w = b.getWidth();
         // Other looks: child 0 shrinks by the ratio, e.g. width 20 at 0.5 becomes 10, moves 10 px
         // right, and child 1 grows by 10.
         final int narrow = (int) (w * buttonWidthRatio);
         b.setBounds(b.getX() + w - narrow, b.getY(), narrow, b.getHeight());
         Component ed = getComponent(1);
         ed.setSize(ed.getWidth() + w - narrow, ed.getHeight());
      }
   }

   @Override
   public void mouseWheelMoved(MouseWheelEvent e)
   {
      Component c = Plaf.findFocusOwner(this);
      // Wheel scrolling only acts when a focus owner is found and the popup is closed; otherwise
      // the event is left unconsumed.
      if (c == null || isPopupVisible()) return;
      int incr = e.getWheelRotation();
      if (incr == 0) return;
      int i = selectedIndex;
      int maxSize = getItemCount();
      if (i >= 0)
      {
         // Steps by the rotation and clamps, e.g. index 2, rotation +3 with 4 items selects 3.
         i += incr;
         if (i < 0) i = 0; else if (i >= maxSize) i = maxSize - 1;
         setSelectedIndex(i);
      }
      else
      {
         // Without a selection the box first tries an exact text match, then picks the first item
         // for wheel up or the last for wheel down.
         selectMatchingItem();
         if (selectedIndex < 0 && maxSize > 0)
         {
            setSelectedIndex(incr < 0 ? 0 : maxSize - 1);
         }
      }
      e.consume();
   }

   @Override
   public void setEditable(boolean older)
   {
      // A box made editable hands its font to the new text field; Metal needs a new layout after
      // the switch.
      super.setEditable(older);
      if (older) getTextField().setFont(getFont());
      if (Plaf.isMetalLF()) invalidate();
   }

   @Override
   public void setEnabled(boolean b)
   {
      // disabledState is always recorded; the Swing enabled state changes only when keepEnabled is
      // false.
      disabledState = !b;
      if (!keepEnabled)
      {
         super.setEnabled(b);
         if (Plaf.isMetalLF()) invalidate();
      }
   }

   // wrapped in order to avoid possible exceptions
   String getText()
   {
      // Non-editable text comes from the selected model entry; an index past the end yields null
      // from ComboItemModel, the resulting exception is caught, and currentText is returned
      // instead.
      if (isEditable())
         return getTextField().getText();
      try
      {
         if (selectedIndex >= 0)
         {
            return dataModel.getElementAt(selectedIndex).toString();
         }
      }
      catch (Exception e)
      {
         ;
      }
      return currentText;
   }

   public void setTextIndex(String newVal, int index, ComboString[] strings)
   {
      // The counter suppresses controller notification and syncWithText for the document events
      // this causes.
      isProgramatic++;
      settingText = true;
      currentText = newVal;
      if (strings != null)
      {
         // The index is reset before the model swap, so setSelectedIndex below never skips as
         // unchanged and stale indexes never read the new array.
         selectedIndex = -1;
         ComboBoxModel oldValue = dataModel;
         dataModel = new ComboItemModel(strings);
         firePropertyChange("model", (Object) oldValue, (Object) dataModel);
      }
      setSelectedIndex(index);
      settingText = false;
      // With settingText cleared, the given text goes into the editor even if it differs from the
      // selected item.
      getTextField().setText(newVal);
      repaint();
      isProgramatic--;
   }

   private void syncWithText()
   {
      // Skips edits made by applySelection or programmatic updates, so only user typing is
      // matched.
      if (updatingText || (isProgramatic != 0)) return;

      isProgramatic++;
      String s = getText();
      int index = selectedIndex;
      // Keeps the current index if its item equals the text exactly, otherwise takes the first
      // exact match, otherwise -1; matching here is case-sensitive.
      if (index >= 0)
      {
         String item = getItemAt(index).toString();
         if (!s.equals(item)) index = -1;
      }

      if (index < 0)
      {
         for (int i = 0, n = getItemCount(); i < n; ++i)
         {
            String item = getItemAt(i).toString();
            if (s.equals(item))
            {
               index = i;
               break;
            }
         }
      }
      // Lowered before applySelection so a change found from typing can reach the controller.
      isProgramatic--;

      if (index != selectedIndex)
      {
         // Passes false because Swing does not allow changing a document from inside its own
         // listener notification.
         applySelection(index, false);
      }

      // Text matching no item is reported as a document change instead of a selection.
      if (isProgramatic == 0 && index < 0 && controller != null)
      {
         controller.documentChanged();
      }
   }

   private final DocumentListener textListener = new DocumentListener()
   {
      @Override
      public void insertUpdate(DocumentEvent e)
      {
         syncWithText();
      }

      @Override
      public void removeUpdate(DocumentEvent e)
      {
         syncWithText();
      }

      @Override
      public void changedUpdate(DocumentEvent e)
      {
         syncWithText();
      }
   };


   @Override
   public void removeAllItems()
   {
      // The model is a fixed array; items are replaced only through setTextIndex.
      throw new InternalError("Not supported");
   }

   /**
    * Selection by object is ignored; only index-based selection is supported.
    */
   @Override
   public void setSelectedItem(final Object value) {}

   /**
    * Suppressed, so JComboBox item events are not fired; changes are reported through the
    * controller.
    */
   @Override
   protected void selectedItemChanged() {}

   @Override
   public void setSelectedIndex(int index)
   {
      applySelection(index, true);
   }

   private void applySelection(int index, final boolean changeText)
   {
      // An unchanged index returns at once, so no repaint, notification or text write happens.
      if (selectedIndex == index) return;
      selectedIndex = index;
      if (changeText && index >= 0 && isEditable())
      {
         // updatingText makes syncWithText ignore the document events caused by this write.
         updatingText = true;
         getTextField().setText(getItemAt(index).toString());
         updatingText = false;
      }
      repaint();
      if (isProgramatic == 0 && controller != null)
      {
         controller.notifyUserEvent(6);
         controller.notifyUserEvent(1);
      }
      // An open popup is kept in step only when the menu path is exactly one BasicComboPopup: its
      // list selection is moved or cleared and the new row scrolled into view.
      if (isPopupVisible())
      {
         MenuElement[] selPath = MenuSelectionManager.defaultManager().getSelectedPath();
         if (selPath != null && selPath.length == 1 && (selPath[0] instanceof BasicComboPopup))
         {
            JList list = ((BasicComboPopup) selPath[0]).getList();
            int oldIndex = list.getSelectedIndex();
            if (oldIndex != index)
            {
               if (index < 0) list.removeSelectionInterval(oldIndex, oldIndex);
               else list.setSelectedIndex(index);
            }
            if (index >= 0)
            {
               Rectangle bounds = list.getCellBounds(index, index);
               if (bounds != null) list.scrollRectToVisible(bounds);
            }
         }
      }
   }

   private void clearSelection()
   {
      // Passes false so clearing the selection leaves the typed text alone.
      if (selectedIndex >= 0) applySelection(-1, false);
   }

   @Override
   public Object getSelectedItem()
   {
      // Range-checked because the model can be swapped for a shorter one; out of range gives null.
      return selectedIndex < 0 || selectedIndex >= getItemCount() ?
         null : getItemAt(selectedIndex);
   }

   @Override
   public int getSelectedIndex()
   {
      return selectedIndex;
   }

   @Override
   public void paint(Graphics g)
   {
      // After the look-and-feel paint, the text is drawn again over the editor area, always for
      // non-editable boxes and, for editable ones, only under Windows with Java 9.
      super.paint(g);
      final JTextField e;
      String t;
      if (isEditable())
      {
         e = getTextField();
         if (editorMargin != null) e.setMargin(editorMargin);
         t = e.getText();
         if (!Plaf.isWindowsLF() || !Plaf.isJava_9) return;
      }
      else { e = null; t = getText(); }

      final FontMetrics m = g.getFontMetrics();
      final int stringWidth = m.stringWidth(t);
      Component b = getComponent(0);
      final Rectangle r = b.getBounds();
      // The area starts at child 0's y as an inset on every side: width 120, y 2 and child width
      // 18 give x 2 and width 120 - 18 - 4 = 98, then editorInsets shrink it.
      r.x = r.y;
      r.width = getWidth() - r.width - r.x * 2;
      r.x += editorInsets.left;
      r.width -= editorInsets.left + editorInsets.right;
      r.y += editorInsets.top;
      r.height -= editorInsets.top + editorInsets.bottom;
      // The controller shows the full text as a tooltip only when it is wider than the area.
      if (controller != null) controller.setTooltipDisplay(stringWidth > r.width ? t : null);
      int margins = 2;
      if (Plaf.isNimbusLF()) { ++r.x; ++r.y; --r.width; r.height -= 2; margins = 1; }
      // draw a border around the disabled editor on Windows with Java 9
      if (Plaf.isWindowsLF() && Plaf.isJava_9 && isEditable() && !isEnabled())
      {
         g.setColor(Color.LIGHT_GRAY);
         g.drawLine(r.x - 1, r.y - 1, r.x + r.width, r.y - 1);
         g.drawLine(r.x - 1, r.y, r.x - 1, r.y + r.height);
         g.drawLine(r.x - 1, r.y + r.height, r.x + r.width, r.y + r.height);
      }
      g.clipRect(r.x, r.y, r.width, r.height);
      g.setFont(getFont());
      g.setColor(super.getBackground());        // internal bg!!
      // Erases what the look and feel drew, using the internal background since getBackground may
      // return the editor's.
      g.fillRect(r.x, r.y, r.width, r.height);  // delete old string
      g.setColor(currentForeground);            // internal fg!!
      // Focus with the popup closed draws the selection colors, inset by margins top and bottom.
      if (hasFocus() && !isPopupVisible())
      {
         g.setColor(selectedBackground);          // highlight for focus
         g.fillRect(r.x, r.y + margins, r.width, r.height - 2 * margins);
         g.setColor(selectedForeground);
      }

      final FontManager fm = FontManager.getInstance();
      // Vertically centered baseline: height 24, font height 16 and ascent 12 give y 16.
      Plaf.drawString(g, t, r.x, (getHeight() - fm.getFontHeight(m)) / 2 + fm.getFontAscent(m));
   }

   /**
    * Both are set by updateUI: editorMargin for the text field, editorInsets for paint's text
    * area.
    */
   private Insets editorMargin;
   private Insets editorInsets;

   @Override
   public void updateUI()
   {
      // Controller listeners are detached around the UI swap and attached again at the end.
      if (controller != null) controller.detachListeners();
      editorMargin = (Plaf.isJava_9 && Plaf.isWindowsXPLF()) ? new Insets(1, 1, 1, 0) : null;
      editorInsets = new Insets(0, 0, 0, 0);
      // An editable box is switched off during the swap, then gets a fresh ComboEditor for the new
      // look and keeps its text.
      if (isEditable())
      {
         String prev = getTextField().getText();
         setEditable(false);
         super.updateUI();
         setEditor(new ComboEditor());
         JTextField e = getTextField();
         setEditable(true);
         if (editorMargin != null) e.setMargin(editorMargin);
         e.setText(prev);
      }
      else super.updateUI();
      // Renderer and focus colors: Nimbus reads its selected-renderer defaults, other looks use
      // the table and combo selection keys.
      if (Plaf.isNimbusLF())
      {
         normalForeground = Color.BLACK;
         normalBackground = Color.WHITE;
         final UIDefaults u = UIManager.getLookAndFeelDefaults();
         selectedForeground = new Color(((Color) u.get("ComboBox:\"ComboBox.renderer\"[Selected].textForeground")).getRGB());
         selectedBackground = new Color(((Color) u.get("ComboBox:\"ComboBox.renderer\"[Selected].background")).getRGB());
         editorInsets = new Insets(3, 3, 3, 0);
      }
      else
      {
         normalForeground = UIManager.getColor("Table.foreground");
         normalBackground = UIManager.getColor("Table.background");
         selectedForeground = UIManager.getColor("ComboBox.selectionForeground");
         selectedBackground = UIManager.getColor("ComboBox.selectionBackground");
         if (editorMargin != null || Plaf.isMetalLF()) editorInsets = new Insets(1, 1, 1, 0);
      }
      if (controller != null) controller.attachListeners();
   }

   /**
    * Draws popup rows and the closed box; index -1 is the closed box, which shows getText so
    * editor text or currentText appears.
    */
   private class ComboRenderer extends JLabel implements ListCellRenderer
   {
      private ComboRenderer()
      {
         setOpaque(true);
      }

      @Override
      public Component getListCellRendererComponent(final JList list, final Object value,
                                                    final int index, final boolean isSelected, final boolean cellHasFocus)
      {
         String s = index < 0 ? PJComboBox.this.getText() : value instanceof ComboString ? ((ComboString) value).toString() : getItemAt(index).toString();
         // Empty text becomes a space so the label keeps the height of a text line.
         setText(s.isEmpty() ? " " : s);
         setBackground(isSelected ? selectedBackground : normalBackground);
         setForeground(isSelected ? selectedForeground : normalForeground);
         setFont(PJComboBox.this.getFont());
         return this;
      }
   }

   private class ComboEditor extends BasicComboBoxEditor
   {
      @Override
      protected JTextField createEditorComponent()
      {
         ComboTextField ed = new ComboTextField(controller, null, 0);
         // Only the Windows combo UI changes the editor border: a gray matte border on Java 9,
         // none otherwise.
         if (getUI().getClass().getName().equals("com.sun.java.swing.plaf.windows.WindowsComboBoxUI"))
         {
            if (Plaf.isJava_9)
               ed.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 0, Color.GRAY));
            else ed.setBorder(BorderFactory.createEmptyBorder());
         }
         return ed;
      }
   }

   /**
    * The editor field; as a Runnable it is the auto-complete step queued from processKeyEvent.
    */
   private class ComboTextField extends PJEntryField implements Runnable
   {
      /**
       * prevText is the text before the key press, so run skips unchanged text; exactMatch is set
       * when the key was Delete.
       */
      private String prevText;
      private boolean exactMatch;

      private ComboTextField(PControl c, String s, int i)
      {
         super(c, s, i);
         // The text listener is attached here and again in addNotify, removing it first there so
         // it is never registered twice.
         getDocument().addDocumentListener(textListener);
      }

      @Override
      public void addNotify()
      {
         super.addNotify();
         getDocument().removeDocumentListener(textListener);
         getDocument().addDocumentListener(textListener);
      }

      @Override
      public void removeNotify()
      {
         getDocument().removeDocumentListener(textListener);
         super.removeNotify();
      }

      @Override
      public void paste()
      {
         // Paste is blocked, and cut falls back to copy, while disabledState is set.
         if (!disabledState) super.paste();
      }

      @Override
      public void cut()
      {
         if (disabledState)
            super.copy();
         else
            super.cut();
      }

      @Override
      public void processFocusEvent(FocusEvent e)
      {
         super.processFocusEvent(e);
         switch (e.getID())
         {
         // Gaining focus closes a selected PJPopupMenu path and selects the whole text.
         case FocusEvent.FOCUS_GAINED:
            MenuElement[] items = MenuSelectionManager.defaultManager().getSelectedPath();
            if (items != null && items.length > 0 && (items[0] instanceof PJPopupMenu))
            {
               PFocusManager.clearSelectedMenuPath();
            }
            placeCaret(false);
            break;
         case FocusEvent.FOCUS_LOST:
            // Losing focus permanently puts the caret at the start, and the popup is hidden either
            // way.
            if (!e.isTemporary()) setCaretPosition(0);
            PJComboBox.this.hidePopup();
            break;
         }
      }

      private void placeCaret(boolean conditionalForFocus)
      {
         setCaretPosition(0);  // move caret to beginning of field
         // The caret goes to 0 and then drags to the end, selecting all; with the condition set
         // this only happens when the field has focus.
         if (!conditionalForFocus || hasFocus()) moveCaretPosition(getDocument().getLength());
      }

      @Override
      public void setText(final String s)
      {
         // Unchanged text, or text written during setTextIndex, is skipped, so no document events
         // fire.
         if (settingText || s.equals(getText())) return;
         setCaretPosition(0);
         super.setText(s);
         placeCaret(true);
      }

      // auto-complete for editable combo box
      @Override
      public void run()
      {
         String s = getText();
         // Text the key left unchanged does nothing; empty text clears the selection.
         if (s.equals(prevText)) return;
         if (!s.isEmpty())
         {
            String c = s.toUpperCase();
            String l = s.toLowerCase();
            int size = getItemCount();
            if (exactMatch)
            {
               for (int i = 0; i < size; ++i)
               {
                  Object item = getItemAt(i);
                  if (item.toString().equalsIgnoreCase(s))
                  {
                     setSelectedIndex(i);
                     return;
                  }
               }
            }
            else
            {
               // Completion: typed "ap" with caret 2 and item "Apple" sets the text to "Apple" and
               // selects 2..5, so "ple" stays selected for further typing.
               for (int i = 0; i < size; ++i)
               {
                  String item = getItemAt(i).toString();
                  if (!item.startsWith(s) && !item.toUpperCase().startsWith(c) && !item.toLowerCase().startsWith(l)) continue;
                  int dot = getCaretPosition();
                  setSelectedIndex(i);
                  setText(item);
                  setCaretPosition(item.length());
                  moveCaretPosition(dot);
                  return;
               }
            }
         }
         clearSelection();
      }

      @Override
      public void processKeyEvent(KeyEvent e)
      {
         if (PJComboBox.this.isEditable() && !disabledState)
            if (e.getID() == KeyEvent.KEY_PRESSED)
            {
               if (e.getKeyChar() == KeyEvent.VK_BACK_SPACE)
               {
                  String text = getText();
                  int dot = getSelectionStart();
                  int mark = getSelectionEnd();
                  // Backspace with the selection running from dot to the end, as completion leaves
                  // it, deletes one more character and completes again: "Apple" with "ple"
                  // selected becomes a search for "A".
                  if (dot > 0 && mark > dot && mark == text.length())
                  {
                      --dot;
                      String s = text.substring(0, dot);
                      // If nothing is left the text is cleared without searching.
                      if (dot > 0)
                      {
                        final String c = s.toUpperCase(), l = s.toLowerCase();
                        for (int i = 0, n = getItemCount(); i < n; ++i)
                        {
                            final String item = getItemAt(i).toString();
                            if (item.startsWith(s) || item.toUpperCase().startsWith(c) || item.toLowerCase().startsWith(l))
                            {
                              setSelectedIndex(i);
                              s = item;
                              break;
                            }
                        }
                      }
                      setText(s);
                      setCaretPosition(s.length());
                      moveCaretPosition(dot);
                      // Consumed so the default backspace does not also delete the selection.
                      e.consume();
                      return;
                  }
               }
               final int code = e.getKeyCode();
               if (controller != null && controller.isAutoComplete())
               {
                  exactMatch = (code == KeyEvent.VK_DELETE);
                  // Vertical navigation keys skip auto-complete; other keys queue run with
                  // invokeLater, which runs after this handler and super.processKeyEvent have
                  // returned.
                  if (!(code == KeyEvent.VK_DOWN || code == KeyEvent.VK_UP ||
                        code == KeyEvent.VK_PAGE_DOWN || code == KeyEvent.VK_PAGE_UP))
                  {
                     prevText = getText();
                     EventQueue.invokeLater(this);
                  }
               }
               // Up and Down first select the item matching the typed text, so navigation starts
               // from it.
               if (code == KeyEvent.VK_DOWN || code == KeyEvent.VK_UP) selectMatchingItem();
            }
         super.processKeyEvent(e);
      }
   }

   private void selectMatchingItem() {
      // Acts only without a selection: the first item equal to the text in exact, lower or upper
      // case is selected; null entries are skipped.
      if (selectedIndex < 0)
      {
         final String s = getText();
         if (s == null || s.isEmpty()) return;
         final String c = s.toUpperCase(), l = s.toLowerCase();
         for (int i = 0, n = getItemCount(); i < n; ++i)
         {
            final Object o = getItemAt(i);
            if (o == null) continue;
            final String item = o.toString();
            if (item.equals(s) || item.toLowerCase().equals(l) || item.toUpperCase().equals(c))
            {
               setSelectedIndex(i);
               return;
            }
         }
      }
   }

   /**
    * True while applySelection writes editor text, so syncWithText ignores that change.
    */
   private boolean updatingText;

   /**
    * Fixed array model: listeners are never stored, so contents change only by replacing the whole
    * model, and selection calls are ignored because PJComboBox keeps the index.
    */
   private static class ComboItemModel implements ComboBoxModel
   {
      private final ComboString[] items;
      private ComboItemModel(ComboString[] r) { items = r; }
      @Override
      public void addListDataListener(ListDataListener l) {}
      @Override
      public void removeListDataListener(ListDataListener l) {}
      @Override
      public Object getElementAt(int index) { return (index < items.length) ? items[index] : null; }
      @Override
      public int getSize() { return items.length; }
      @Override
      public void setSelectedItem(Object anItem) {}
      @Override
      public Object getSelectedItem() { return null; }
   }

   @Override
   public void setModel(ComboBoxModel newModel) {
      // The model is assigned directly without firing a property change; setTextIndex fires its
      // own.
      dataModel = newModel;
   }

}
