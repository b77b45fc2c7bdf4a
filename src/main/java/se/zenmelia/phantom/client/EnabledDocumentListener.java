package se.zenmelia.phantom.client;

import java.awt.Component;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.zenmelia.phantom.common.Transaction;

/**
 * Enables a component while a linked document has content and
 * disables it while the document is empty.
 */
class EnabledDocumentListener implements DocumentListener
{
   private PPanel panel;
   private Component component;
   int controlIndex;

   /**
    * Create
    * 
    * @param panel Displayed panel
    * @param component Which component to enable/disable
    * @param trans Data, just read controlIndex short
    */
   EnabledDocumentListener(PPanel panel, Component component, Transaction trans)
   {
      // Consumes one short from trans as the control index.
      this(panel, component, trans.readShort());
   }

   /**
    * Create
    * 
    * @param panel Displayed panel
    * @param component Which component to enable/disable
    * @param controlIndex Index to connected control
    */
   EnabledDocumentListener(PPanel panel, Component component, int controlIndex)
   {
      this.panel = panel;
      this.component = component;
      this.controlIndex = controlIndex;
   }

   /**
    * Release
    */
   void release()
   {
      // After release the listener must receive no more document events or registerStates() calls,
      // as both dereference these fields.
      panel = null;
      component = null;
   }
   
   /**
    * Register on connected control
    */
   void registerStates()
   {
      // A negative index means no connected control, so nothing is registered.
      if (controlIndex < 0)
      {
    	  return;
      }
      panel.getControl(controlIndex).registerUpdateStates(this);
   }
   
   /**
    * Enable or disable the component
    * @param b If to enable the component
    */
   void setComponentEnabled(boolean b)
   {
     component.setEnabled(b);
   }

   @Override
   public void changedUpdate(DocumentEvent de)
   {
     checkDocument(de);
   }

   @Override
   public void insertUpdate(DocumentEvent de)
   {
     checkDocument(de);
   }

   @Override
   public void removeUpdate(DocumentEvent de)
   {
     checkDocument(de);
   }
   
   private void checkDocument(DocumentEvent de)
   {
     // Enabled exactly when the document is non-empty; all three event kinds re-check the length.
     boolean enabled = de.getDocument().getLength() > 0 ? true : false;
     setComponentEnabled(enabled);
   }
}
