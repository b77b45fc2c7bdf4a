package se.zenmelia.phantom.client;

import java.util.Vector;

import se.zenmelia.phantom.common.DirectInterface;
import se.zenmelia.phantom.common.Transaction;

/**
 * Class that sends queued transactions to the server on a background thread.
 */
class TransactionSender implements Runnable
{
   /**
    * Only the single worker thread removes entries, so taking the first element and removing it in
    * two calls does not race with enqueue(), which only appends.
    */
   private final Vector<Object> queue = new Vector<>();
   private volatile boolean stopped;
   private DirectInterface directInterface;

   /**
    * Create transaction sender
    * 
    * @param directInterface Interface which is able to send
    *        prepared transactions to the server.
    */
   TransactionSender(DirectInterface directInterface)
   {
      this.directInterface = directInterface;
      Thread thread = new Thread(this, "DirectTrans");
      // Daemon, so a pending queue never keeps the JVM alive.
      thread.setDaemon(true);
      thread.start();
   }

   /**
    * Stop
    */
   synchronized void stop()
   {
      stopped = true;
      notifyAll();
   }

   /**
    * Put one transaction into queue
    * @param trans Transaction
    */
   synchronized void enqueue(Transaction trans)
   {
      queue.addElement(trans);
      notifyAll();
   }

   @Override
   public void run()
   {
      while (!stopped)
      {
         // Send all queued transactions
         while (queue.size() > 0 && !stopped)
         {
            // Transaction to process
            Object obj = queue.firstElement();
            // Removed from the front, so transactions are sent in enqueue order.
            queue.removeElementAt(0);
            if (obj instanceof Transaction)
            {
               directInterface.sendDirectTransactionToServer((Transaction)obj);
            }
            else
            {
               // Any non-Transaction entry ends the worker thread.
               throw new InternalError("Just Transaction Object supported for now");
            }
         }

         synchronized (this)
         {
            // Rechecked under the monitor that enqueue() uses, so a transaction added after the
            // drain loop is never missed before wait().
            if (queue.size() <= 0 && !stopped)
            {
               // Just wait for signal
               try
               {
                  wait();
               }
               catch (InterruptedException ie)
               {
                  // Ignored, loop checks stop flag
               }
            }
         }
      }
   }
}
