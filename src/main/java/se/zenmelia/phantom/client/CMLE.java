package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.UIManager;

import se.zenmelia.phantom.common.Transaction;

/**
 * Multi line edit field.
 * <p>
 * On update from Client to Server the control sends its index (Short)
 * and its content (String) when the content has changed or a send is forced.
 */
public class CMLE extends PControl implements FocusListener, FieldCheck
{
   private String text;
   private boolean forceSend;
   private PJMLE editor;

   /**
    * Create
    * 
    * @param panel Panel
    * @param index Index
    * @param parent Container
    * @param trans Data
    * @param userFlags User flags
    */
   @Override
   void create(PPanel panel, int index, Container parent, Transaction trans, int userFlags)
   {
      super.create(panel, index, parent, trans, userFlags);
      setMarkingAllowed(false);

      text = trans.readString();

      int columns = trans.readUShort();

      // Read control command flags
      int cmdFlags = trans.readByte();
      // bit 1                read only
      // 2                    auto line break
      // 3                    word wrap
      // 4                    extended newline mode
      // 5                    immediate change events
      int justification = trans.readByte();

      boolean readOnly = (cmdFlags & 2) != 0;
      boolean extendedNewlineMode = ((cmdFlags & 16) != 0);
      boolean autoLineBreak = ((cmdFlags & 4) != 0);
      boolean wordWrap = ((cmdFlags & 8) != 0);
      // Lines that break need no horizontal scroll bar (0 never, 2 as needed); the vertical one
      // shows as needed. The text area breaks lines at words.
      editor = new PJMLE(panel.getPhantomApplet(), text, autoLineBreak || wordWrap ? 0 : 2, 2,
         autoLineBreak || wordWrap, justification, columns, true);
      editor.setEditable(!readOnly);

      editor.addControlFocusListener(this);
      editor.addControlDocumentListener(this);

      if ((cmdFlags & 0x20) != 0)
      {
         // Sending of control changes immediately requested
         setUserChangeLightEvent(true);
      }

      addControl(editor);

      // Nothing is pending right after creation; the content already equals text.
      this.forceSend = false;
      setNimbusStandardInsets();
   }

   /**
    * Update control from Server to Client
    */
   @Override
   void update(Transaction t)
   {
      updateStandard(t);
      // A server update cancels any forced send still pending from a focus loss.
      forceSend = false;
   }

   @Override
   void setControlText(String s)
   {
      // text is kept equal to the editor so that issueUpdate() does not echo server-set content
      // back.
      if (!editor.getText().equals(s))
      {
         editor.setText(s);
         text = s;
      }
   }

   /**
    * From Client to Server
    */
   @Override
   void issueUpdate(Transaction issue, AEvent act)
   {
      String s = editor.getText();
      // Sends only on a change or a forced send; text is then updated so the next call sends
      // nothing until the content changes again.
      if (!s.equals(text) || forceSend)
      {
         issue.appendShort(getIndex());
         issue.appendString(s);
         text = s;
         forceSend = false;
      }
   }

   /**
    * Focus listener interface. Focus lost to change of focus. Change light set.
    */
   @Override
   public void focusLost(FocusEvent e)
   {
      // Read before the editor handles focus loss and before the flag is reset below.
      boolean mlTextChanged = isUserChanged();

      editor.focusLost(e);

      if (mlTextChanged)
      {
         // The content has changed, force send event for text,
         // if there is command attached
         forceSend = true;
         // Forces the content into the next update even if it matches text; event 1 is sent only
         // if connected.
         AEvent.sendControlEvent(this, 1, 1);
      }

      setUserChanged(false);

      // Send defocus event, will not dispatch host if not connected to event
      AEvent.sendControlEvent(this, 4, 3);
   }

   /**
    * Focus listener interface. Focus gained. Change light cleared.
    */
   @Override
   public void focusGained(FocusEvent e)
   {
      // Send focus event
      AEvent.sendControlEvent(this, 2, 2);

      editor.focusGained(e);

      // Reset on focus gain so only edits made during this focus count as changes.
      setUserChanged(false);
   }

   /**
    * FieldCheck interface
    */
   @Override
   public boolean isDeFocusAllowed(KeyEvent keyEvent, PControl destination)
   {
      // Check field
      return !processCheckEvent(keyEvent, destination);
   }

   /**
    * Get standard foreground color
    */
   @Override
   public Color getStandardForeground()
   {
      // Depending on enable state
      return (isEnabled())
         ? UIManager.getColor("TextField.foreground")
         : UIManager.getColor("TextField.disabledForeground");
   }

   /**
    * Get standard background color
    */
   @Override
   public Color getStandardBackground()
   {
      // Depending on enable state
      return (isEnabled())
         ? UIManager.getColor("TextField.background")
         : UIManager.getColor("TextField.disabledBackground");
   }

   @Override
   void clipboardComponent(int operation)
   {
      clipboardComponent(operation, editor.getTextArea());
   }
   
   @Override
   public String getText(Rectangle pos)
   {
      return editor.getText();
   }
}
