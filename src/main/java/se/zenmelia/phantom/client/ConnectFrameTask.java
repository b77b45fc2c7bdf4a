/*
 * Builds and shows the connect or reconnect window when run, choosing between an internal frame
 * inside the applet's desktop pane and a standalone top-level frame. Either frame is stored in
 * phantom.connectFrame, filled with the panel from phantom.createConnectPanel, sized from the
 * image manager's vertical scale, centred in the available area, passed to
 * phantom.showConnectFrame and then painted at once.
 */
package se.zenmelia.phantom.client;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Rectangle;
import java.beans.PropertyVetoException;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;

class ConnectFrameTask implements Runnable
  { final boolean retry;
    final Phantom phantom;

    ConnectFrameTask(Phantom phantom,boolean retry)
      { this.phantom=phantom;
        this.retry=retry;
      }
    
    public void run()
      { JInternalFrame frame=null;
        Container contentPane;
        Rectangle desktopBounds;
        // The internal frame is used only when running as an applet and either no session manager
        // exists yet or it asks for panels in the browser; the four false flags make the frame
        // non-resizable, non-closable, non-maximizable and non-iconifiable.
        if (Phantom.isApplet && (phantom.sessionManager==null || phantom.sessionManager.doPlacePanelsInBrowser))
          { frame=new JInternalFrame(LocalizedTextStrings.get(retry?LocalizedTextStrings.reconnectTitle:LocalizedTextStrings.connectTitle),false,false,false,false);
            Plaf.setIconImages(frame,Phantom.defaultIcons);
            phantom.connectFrame=frame;
            contentPane=frame.getContentPane();
            Plaf.setControlBGColor(contentPane);
            desktopBounds=new Rectangle(phantom.getSize());
          }
        else
          { // Create new connect frame.
            JFrame connectFrame=phantom.createConnectFrame(retry);
            // A reconnect window is kept above other windows. If setAlwaysOnTop throws, for
            // example with a SecurityException, the failure is ignored so the window still shows.
            if (retry)
              { try
                  { connectFrame.setAlwaysOnTop(true);
                  }
                catch (Exception e)
                  { }
              }
            Plaf.setIconImages(connectFrame,Phantom.defaultIcons);
            phantom.connectFrame=connectFrame;
            connectFrame.addWindowListener(new ConnectWindowCloseListener(this));
            contentPane=connectFrame.getContentPane();
            desktopBounds=Plaf.getDesktopBounds(null);
          }
        contentPane.add(BorderLayout.CENTER,phantom.createConnectPanel(true,retry));
        double scale=phantom.imageManager.getScaleY();
        // Width is 500 scaled pixels. Height is the larger of 20 scaled pixels and the content's
        // preferred height, plus 48 scaled pixels, then capped at the area height minus 50 scaled
        // pixels. With scale 1, a preferred height of 200 and a 1080-high area, the height is 248
        // and the top edge is (1080-248)/2=416 plus the area's y.
        int height=Math.max((int)(scale*20),contentPane.getPreferredSize().height)+(int)(scale*48);
        height=Math.min(height,desktopBounds.height-(int)(scale*50));
        phantom.connectFrame.setBounds((desktopBounds.width-(int)(scale*500))/2+desktopBounds.x,(desktopBounds.height-height)/2+desktopBounds.y,(int)(scale*500),height);
        phantom.showConnectFrame(phantom.connectFrame);
        if (frame!=null)
          { phantom.desktopPane.add(frame,101);
            try
              { frame.setSelected(true);
              }
            catch (PropertyVetoException e)
              { /* Ignore. */
              }
          }
        // Repaint followed by an immediate update with the frame's own Graphics draws the window
        // now instead of waiting for a later paint pass.
        phantom.connectFrame.repaint();
        phantom.connectFrame.update(phantom.connectFrame.getGraphics());
      }
  }
