package se.zenmelia.phantom.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

import se.zenmelia.phantom.common.Transaction;
import se.zenmelia.phantom.common.Utilities;

/**
* Objects of this class manage reception from the server of program files that
* the client must download in order to run the session.
*/

class ClientJarLoader
{
  private final Phantom phantom;
  private final ArrayList<ClientJar> jars = new ArrayList<ClientJar>();
  private final ArrayList<ClientJar> pendingJars = new ArrayList<ClientJar>();
  private int totalSize, receivedSize, currentIndex = -1, startProgress;

/**
* Contains the file paths of native libraries already loaded.
*/

  private final static HashSet<String> loadedLibraries = new HashSet<String>();

/**
* Constructs a ClientJarLoader instance from a Transaction received at the
* start of a session, and requests the Client Jars that must be downloaded.
*/

  ClientJarLoader(Phantom phantom, Transaction trans)
  {
    this.phantom = phantom;
    phantom.setConnectText(LocalizedTextStrings.get(LocalizedTextStrings.initializingFileDownload));

    int n = trans.readUShort();
    StringBuilder msg = new StringBuilder("Client Jar");
    
    if (n > 0)
    {
      if (n > 1)
        msg.append('s');
      msg.append(':');
    }
    for (int i = 0; i < n; i++)
      try
      {
        ClientJar cJar = new ClientJar(i, trans);
        jars.add(cJar);
        msg.append(' ').append(cJar.file.getName());
        if (cJar.isDownloadNeeded())
        {
          pendingJars.add(cJar);
          totalSize += cJar.size;
        }
      }
      catch (IOException e)
      {
        String errorText = LocalizedTextStrings.get(LocalizedTextStrings.errorProcessingClientJARFiles) + ": " + e;
        phantom.logEvent(errorText);
        phantom.exitMessage(errorText);
      }

    if (n > 0)
      phantom.logConsole(msg.toString());
    startProgress = phantom.getProgress();

    Transaction request = new Transaction();
    request.appendByte(82);
    request.appendLong(totalSize);
    int count = pendingJars.size();
    request.appendUShort(count);
    for (int i = 0; i < count; i++)
      request.appendUShort(pendingJars.get(i).index);
    phantom.sendTransaction(request, true);
  }

/**
* Loads the native libraries the server sent to us, and passes the jar or zip
* files to the image manager; temporary jar files are then deleted.
*/

  void loadLibraries()
  {
    if (jars.size() > 0)
    {
      LinkedHashMap<File, Boolean> jarfiles = new LinkedHashMap<File, Boolean>();

      for (ClientJar jar: jars)
      {
        String path;
        try
        {
          path = jar.file.getCanonicalPath();
        }
        catch (IOException e)
        {
          path = jar.file.getAbsolutePath();
        }
        String ucName = jar.name.toUpperCase();
        if (ucName.endsWith(".DLL") || ucName.endsWith(".SO"))
        {
          String ext = Plaf.isWindows() ? ".DLL" : ".SO";
          if (ucName.endsWith(ext) && (ext.equals(".DLL") && Plaf.isWindows() || ext.equals(".SO") && !Plaf.isWindows()))
            try
            {
              if (loadedLibraries.contains(path))
                System.out.println("Native library " + path + " already loaded: skipping");
              else
              {
                Runtime.getRuntime().load(path);
                System.out.println("Loaded native library " + path);
                loadedLibraries.add(path);
              }
            }
            catch (Throwable e)
            {
              String msg = "Error loading native library " + path + ": " + e;
              System.err.println(msg);
              phantom.logEvent(msg);
            }
        }
        else if (Utilities.isJarOrZip(ucName))
        {
          Boolean privateDir = jarfiles.get(jar.file);
          if (privateDir == null)
            privateDir = jar.privateDir;
          else if (privateDir)
            continue;
          jarfiles.put(jar.file,  privateDir);
        }
      }

      if (!jarfiles.isEmpty())
      {
        phantom.getImageManager().setClientJars(jarfiles);
        for (Map.Entry<File, Boolean> entry: jarfiles.entrySet())
          if (!entry.getValue())
          {
            File file = entry.getKey();
            if (!file.delete())
              phantom.logEvent("Failed deleting temporary Client Jar " + file);
          }
      }
    }
  }

/**
* Returns true if any Client Jar must be downloaded from the server.
*/

  boolean hasPendingJars()
  {
    return !pendingJars.isEmpty();
  }

/**
* Returns true if the file lies within the specified directory.
*/

  private static boolean isInsideDirectory(File dir, File file) throws IOException
  {
    String base = dir.getCanonicalPath();
    if (!base.endsWith(File.separator))
      base += File.separator;
    return file.getCanonicalPath().startsWith(base);
  }

/**
* Processes the Client Jar data received in a Transaction from the server.
* Returns true when all pending Client Jars have been received fully.
*/

  boolean onNewData(Transaction trans)
  {
    if (currentIndex < 0)
      currentIndex = 0;
    if (pendingJars.get(currentIndex).receiveData(trans))
    {
      if (++currentIndex == pendingJars.size())
      {
        closeCurrent();
        return true;
      }
    }
    return false;
  }

/**
* Closes the currently active Client Jar output file in the event of a
* premature end-of-session.
*/

  void closeCurrent()
  {
    if (currentIndex >= 0 && currentIndex < pendingJars.size())
      pendingJars.get(currentIndex).closeOutput();
  }

/**
* An object of this class is created for each Client Jar send to the client as
* part of session start.
*/

  class ClientJar
  {
    private final String name;
    private final int index, size, crc;
    private final File file;
    private boolean needsDownload;
    private int bytesWritten;
    private BufferedOutputStream outStream;
    private final boolean privateDir;

/**
* Constructs a ClientJar instance from parameters received at the start of
* the session. A Client Jar in the user's private directory isn't downloaded
* again if the file exists with the expected size and CRC.<p>
*
* Client Jars are downloaded to the operating system's temporary-file
* directory and marked for automatic deletion on exit, if the privateDir flag
* is false.
*/

    ClientJar(int id, Transaction trans) throws IOException
    {
      index = id;
      String relativeDir = trans.readString();

      // Must always read the remaining parameters, since they form part of the transaction
      privateDir = trans.readBoolean();
      name = trans.readString();
      size = trans.readLong();
      crc = trans.readLong();

      if (!privateDir)
      {
        String baseName = name.replace('\\', '/');

        int pos = baseName.lastIndexOf('/');
        if (pos >= 0)
          baseName = baseName.substring(pos + 1);
        file = File.createTempFile("client-", '-' + baseName);
        file.deleteOnExit();
        needsDownload = true;
        return;
      }

      String homedir = Utilities.getUserPrivateDirectory();
      if (homedir == null)
      {
        file = null;
        phantom.exitSecurityMessage("User's home directory couldn't be retrieved.");
        return;
      }
      String fileName = homedir + relativeDir + File.separator + name;
      file = new File(fileName);
      if (!isInsideDirectory(new File(homedir), file))
        throw new IOException("Client Jar path outside private directory: " + fileName);

      if (!file.exists() || (int) file.length() != size)
      {
        needsDownload = true;
        return;
      }

      // Check CRC
      phantom.setConnectText(LocalizedTextStrings.get(LocalizedTextStrings.checkingDownloadedFile) + ' ' + name);
      BufferedInputStream bIStream = null;
      try
      {
        bIStream = new BufferedInputStream(new FileInputStream(file));
        CRC32 crc32 = new CRC32();
        byte[] buffer = new byte[4096];
        int remaining = size;

        while (remaining > 0)
        {
          int n = Math.min(remaining, buffer.length);
          int nRead = bIStream.read(buffer, 0, n);
          if (nRead != n)
            throw new EOFException(fileName);
          crc32.update(buffer, 0, n);
          remaining -= n;
        }
        if (crc != (int) crc32.getValue())
          needsDownload = true;
      }
      catch (IOException e)
      {
        needsDownload = true;        
      }
      finally
      {
        try
        {
          if (bIStream != null)
            bIStream.close();
        }
        catch (IOException e)
        {
          // Ignore
        }
      }
    }


/**
* Returns a flag indicating whether this Client Jar must be downloaded from
* the server. It is false if the file already exists in the user's private
* directory with the expected size and CRC.
*/

    boolean isDownloadNeeded()
    {
      return needsDownload;
    }

/**
* Closes the output stream, if open, after saving a Client Jar.
*/

    void closeOutput()
    {
      if (outStream != null)
      {
        try
        {
          outStream.close();
        }
        catch (IOException e)
        {
          // Ignore
        }
        outStream = null;
      }
    }

/**
* Appends Client Jar data received in a Transaction to the associated output
* file and returns true at the end of the data.
*/

    boolean receiveData(Transaction trans)
    {
      if (trans.readByte() != 1)
        throw new InternalError("PClientJars.onNewData: byte != 1");

      int len = trans.readUShort();
      byte[] jarChunk = trans.readBytes(len);
      
      // Send Confirm transaction
      Transaction confirm = new Transaction();
      confirm.appendByte(82);
      confirm.appendByte(2);
      phantom.sendTransaction(confirm, true);

      try
      {
        if (outStream == null)
        {
          phantom.setConnectText(LocalizedTextStrings.get(LocalizedTextStrings.downloadingFile) + ' ' + name);
          File parent = file.getParentFile();
          if (!parent.exists())
            if (!parent.mkdirs())
              phantom.logEvent(LocalizedTextStrings.get(LocalizedTextStrings.clientCouldntCreateTheDirectoryToPlaceTheClientJARFiles) + ": " + parent.getPath());
          outStream = new BufferedOutputStream(new FileOutputStream(file));
        }
        outStream.write(jarChunk);
        bytesWritten += len;
        ClientJarLoader.this.receivedSize += len;
        
        long percent = 100;
        if (ClientJarLoader.this.totalSize > 0)
          percent = ClientJarLoader.this.receivedSize * (100L - startProgress) / ClientJarLoader.this.totalSize;
        phantom.setProgress(-((int) percent + startProgress));

        if (bytesWritten == size)
        {
          outStream.close();
          closeOutput();
          return true;
        }
        return false;
      }
      catch (IOException e)
      {
        String msg = LocalizedTextStrings.get(LocalizedTextStrings.errorTransferringClientJAR) + ": " + e;
        phantom.logEvent(msg);
        closeOutput();
        phantom.exitMessage(msg);
        return false;        
      }
    }
  }
}
