/*
 * Hooks the program into the macOS application object: it sets the dock icon, installs About and
 * Quit handlers selected by the mask bits, and clears the preferences handler. initMacApp prints
 * the error and returns null when any of these steps throws. A pending quit held in quitResponse
 * is either allowed to proceed by exiting or cancelled by cancelQuit.
 */
package se.zenmelia.phantom.client;

import com.apple.eawt.Application;
import com.apple.eawt.QuitResponse;

import java.awt.Image;

// This class requires OS X.


public class PlafMac
  { final Application application;
    QuitResponse quitResponse;

    public static PlafMac initMacApp(Image defaultIcon,HandleMacRequest listener,int mask)
      { try
          { Application application=Application.getApplication();
            PlafMac plaf=new PlafMac(application);
            MacAppHandler handler=new MacAppHandler(plaf,listener);
            if (defaultIcon!=null)
              { application.setDockIconImage(defaultIcon);
              }
            if ((mask&HandleMacRequest.REQ_ABOUT)!=0)
              { application.setAboutHandler(handler);
              }
            application.setPreferencesHandler(null);
            if ((mask&HandleMacRequest.REQ_QUIT)!=0)
              { application.setQuitHandler(handler);
              }
            return plaf;
          }
        catch (Throwable e)
          { System.out.println("Failed to initialize the Mac OS X integration: "+e);
            return null;
          }
      }

    private PlafMac(Application application)
      { this.application=application;
      }

    public void exiting()
      { QuitResponse qr=quitResponse;
        if (qr!=null) qr.performQuit();
      }

    public void cancelQuit()
      { synchronized (this)
          { if (quitResponse!=null)
              { application.enableSuddenTermination();
                quitResponse.cancelQuit();
                quitResponse=null;
              }
          }
      }
  }


/*
vim:ts=4:sw=4:et
*/
