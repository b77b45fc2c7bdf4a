package se.zenmelia.phantom.client;

import java.awt.EventQueue;

import se.zenmelia.phantom.common.ZendaTecConstants;
import se.zenmelia.phantom.common.Transaction;

/**
 * Action event issued from a control or panel to its PPanel, either
 * directly or later through the EventQueue.
 */
public class AEvent implements Runnable, ZendaTecConstants
{
   public PControl trigger;
   public PPanel panel;
   public int actionType, actionIndex, actionSubValue;
   public Transaction addTrans;
   public boolean doLock, doUpdateControls, doRunLater;
   private boolean handled;

   /**
    * Create action event, synchronous
    * 
    * @param panel PPanel
    * @param actionType Type of action
    * @param actionIndex Index to action
    */
   public AEvent(PPanel panel, int actionType, int actionIndex)
   {
      this.panel = panel;
      this.actionType = actionType;
      this.actionIndex = actionIndex;
      // Defaults: sub value -1, lock and control update on; createControlEvent() turns the lock
      // off.
      actionSubValue = -1;
      doLock = true;
      doUpdateControls = true;
   }

   /**
    * Issue this event
    * 
    * @return If action was properly handled
    */
   public boolean issueEvent()
   {
      if (doRunLater)
      {
         // Queued events always report true, since whether they are handled is not known yet.
         EventQueue.invokeLater(this);
         return true;
      }
      else
      {
         run();
         // Stays false if run() threw before handled was set.
         return handled;
      }
   }

   @Override
   public void run()
   {
      try
      {
         TraceInterface traceInterface = panel.getPhantomApplet().getTraceInterface();
         if (traceInterface != null)
         {
            traceInterface.onIssueAction(this);
         }

         handled = panel.issueActionEvent(this);
      }
      catch (Throwable ie)
      {
         panel.getPhantomApplet().logInternalProgramError(ie);
      }
   }

   /**
    * Send control or menu command
    * 
    * @param panel Panel
    * @param command Command index
    */
   public static boolean sendControlOrMenuCommand(PPanel panel, int command)
   {
      return sendControlOrMenuCommand(panel, command, false);
   }

   /**
    * Send control or menu command
    * 
    * @param panel Panel
    * @param command Command index
    * @param doLock Not used
    */
   public static boolean sendControlOrMenuCommand(PPanel panel, int command, boolean doLock)
   {
      AEvent event;
      // Commands from 1000 up are menu items (action type 3); lower ones are control indices
      // (action type 4).
      if (command >= 1000)
      {
         // A menu, send as is
         event = new AEvent(panel, 3, command);
         event.actionSubValue = -1;
      }
      else
      {
         // An index outside this panel sends nothing and returns false.
         if (panel.getControlCount() <= command)
         {
            // Not in this panel
            return false;
         }

         // Control in this panel triggers the event
         event = new AEvent(panel, 4, command);
         event.actionSubValue = 0;
         event.trigger = panel.getControl(command);
      }

      // Both kinds always run later through the EventQueue.
      event.doRunLater = true;
      return event.issueEvent();
   }

   /**
    * Send simple events, simplifies passing items by name
    * 
    * @param trigger Trigger control
    * @param eventIndex Index to event
    * @param actionSubValue Value to action
    */
   public static boolean sendControlEvent(PControl trigger, int eventIndex, int actionSubValue)
   {
      // Check if creating phase in progress
      if (!trigger.getPPanel().isCreateInProgress())
      {
         // Send standard event if such exist
         AEvent event = createControlEvent(trigger, eventIndex, actionSubValue);
         if (event != null)
         {
            return event.issueEvent();
         }
      }

      return false;
   }

   /**
    * Create control event
    * 
    * @param trigger Trigger control
    * @param eventNumber Index to event, 0 for always
    * @param actionSubValue Value to action
    * @return Event, null if event is not connected
    */
   public static AEvent createControlEvent(PControl trigger, int eventNumber, int actionSubValue)
   {
      // Event number 0 skips the connection check, so a non-null event is always returned for it.
      if (eventNumber != 0 && !trigger.isEventConnected(eventNumber))
      {
         return null;
      }
      PPanel panel = trigger.getPPanel();
      AEvent event = new AEvent(panel, 4, trigger.getIndex());
      event.actionSubValue = actionSubValue;
      event.doLock = false;
      event.trigger = trigger;
      return event;
   }

   /**
    * Sends transaction to User window host.
    * User window may create its own a complex format.
    * 
    * @param userWindow User window host
    * @param actionSubValue Action value
    * @param doLock If start/done transaction should be sent to host
    * @param doUpdateControls If setup control transaction should be sent to host
    * @param addTransaction Optional additional transaction, null if none
    * @return If transaction was sent successfully
    */
   public static boolean sendUserWindowEvent(CUserWindow userWindow, int actionSubValue, boolean doLock,
      boolean doUpdateControls, Transaction addTransaction)
   {
      // Uses event number 0, so createControlEvent() never returns null here and the else branch
      // is not reached.
      AEvent event = createControlEvent(userWindow, 0, actionSubValue);
      if (event != null)
      {
         event.addTrans = addTransaction;
         event.doLock = doLock;
         event.doUpdateControls = doUpdateControls;
         // doRunLater stays false, so the event runs on the calling thread and its handled result
         // is returned.
         return event.issueEvent();
      }
      else
      {
         return false;
      }
   }
}
