package se.zenmelia.phantom.client;

import com.zendatec.common.NpJarFile;
import com.zendatec.common.npjar.Handler;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.ImageIcon;

////////////////////////////////////////////////////////////////////////////////
// Retrieves images from the JAR file(s).
////////////////////////////////////////////////////////////////////////////////
public class ImageManager implements IImageManager
{
	// Image used when an image cannot be loaded.
	static final ImageIcon	DEFAULT		 = new ImageIcon();	
	/**
	 * Keyed by the name after the PHBUT32_/PHBUTNT_ rewrite in getImage. Cleared whenever the
	 * scale factors change, because cached icons are already scaled.
	 */
	private final Map<String, CachedImage>	imageCache = Collections.synchronizedMap(new HashMap<String, CachedImage>());

	private String					    resourceName; //the temporary resource name set (null if none)
	private URL						    lastResourceURL; //the resource URL before the temporary override
	private URL						    codeBase;
	private final Phantom				phantom;
	private final ClassLoader			parentClassLoader;
	private ClassLoader					clientLoader;
    private URL					        resourceURL;
	private final LinkedHashMap<String, ZipFile>
										zipFiles	= new LinkedHashMap<String, ZipFile>();
	private boolean					    classpathEnabled;
	private double						scaleX		= 1.0f;
	private double						scaleY		= 1.0f;
	private boolean					    scaled;
	private String						loggedClasspath;
	private LinkedHashMap<File, Boolean>
										clientJars;
	private String						classpathSet;
	
	ImageManager(Phantom phantom, URL codeBase)
	{
		this.phantom = phantom;
		parentClassLoader = getClass().getClassLoader();
		clientLoader = parentClassLoader;
		this.codeBase = codeBase;
		// Messages are logged here only when not running as an applet.
		loadResourceJars(!Phantom.isApplet);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// phantom.init(): set code base and load resource jars
	///////////////////////////////////////////////////////////////////////////
	void initCodeBase(URL codeBase)
	{
		this.codeBase = codeBase;
		loadResourceJars(true); //re-load now with new code base
		rebuildClassLoader(); //apply changed code base
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Load PHJAR file(s) (or set classpathEnabled).
	///////////////////////////////////////////////////////////////////////////
	private void loadResourceJars(boolean logMessages)
	{
		String[] jarNames = phantom.getStringParameterArray("RESJAR");
		// A lone "*CLASSPATH" is treated as if RESJAR were absent, so the default jar name and
		// classpath search below apply.
		if(jarNames != null && jarNames.length == 1 && jarNames[0].equalsIgnoreCase("*CLASSPATH"))
		{	
			//special setting to have no Resource Jars
			jarNames = null;
		}
		
		// Applets always search the classpath. Standalone clients do so only when enabled below.
		classpathEnabled = Phantom.isApplet;
		if(jarNames == null)
		{
			// For an applet the name is later resolved against the code base. Standalone, it is
			// relative to the working directory.
			jarNames = new String[] { Phantom.isApplet ? "/ZendaTecClientImages.jar" : "ZendaTecClientImages.jar" };
			classpathEnabled = true; //no real jar files specified so enable classpath search
		}
		
		for(String jarName : jarNames)
		{
			if(jarName.equalsIgnoreCase("*CLASSPATH"))
			{
				//special value to enable search of classpath for images
				classpathEnabled = true;
				continue;
			}
			
			String msg = "RESJAR " + jarName;
			if(Phantom.isApplet)
			{
				// The null value makes getImage skip this entry. rebuildClassLoader resolves the
				// key against the code base instead.
				zipFiles.put(jarName, null); //comes via URL
			}
			else
			{
				File file = new File(jarName);
				if(!file.isFile())
				{
					msg += " ignored: not found";
				}
				else try
				{
					//get a File object with a canonical name (absolute path w/o . and ..)
					try {
						// A canonical key lets the same file named by different paths share one
						// map entry.
						file = file.getCanonicalFile();
					}
					catch(IOException ioe) {
						file = file.getAbsoluteFile();
					}

					// Insertion order is the search order in getImage, and the first jar holding
					// the entry wins.
					zipFiles.put(file.getPath(), new ZipFile(file));
				}
				catch(Throwable ioe) {
					msg += ": " + ioe;
				}
			}

			if(logMessages)
				phantom.logConsole(msg);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Close the JAR files.
	///////////////////////////////////////////////////////////////////////////
	void closeJars()
	{
		for(ZipFile zipFile : zipFiles.values())
		{
			if(zipFile != null)
			{
				try {
					zipFile.close();
				}
				catch(IOException ioe) {
				}
			}
		}
		
		zipFiles.clear();
	}
	
    ///////////////////////////////////////////////////////////////////////////
    // Set temporary resource URL (appended to current one).
    // If resourceName == null, the temp URL is removed; nothing happens if
    // the current base URL is null.
    ///////////////////////////////////////////////////////////////////////////
    public void setTemporaryResourceURL(String resourceName)
    {
    	// An empty name is handled like null, so it removes the override.
    	if(resourceName != null && resourceName.isEmpty())
    		resourceName = null;
    	
    	//get fully resolved current resource URL (base + current resourceName)
    	URL currentResourceURL = resourceURL != null ? resourceURL : codeBase;
    	
    	if(currentResourceURL == null || (resourceName == null && this.resourceName == null))
    		return; //no change, no temporary override active and no URL set for resolving new one
    	
    	//new URL must be set
    	
    	if(resourceName == null)
    	{
    		//remove override
			if(resourceURL == null || !resourceURL.equals(lastResourceURL))
			{
				String msg = "Resetting resource URL " + resourceURL;
				if(codeBase != null)
					msg += " / " + codeBase;
				phantom.logConsole(msg + '\'');
			}
    		
			//restore the URL set before the override
			resourceURL = lastResourceURL;
			this.resourceName = null;
			rebuildClassLoader(); //resourceURL change invalidates clientLoader
    		return;
    	}
    	
    	//set override of current URL: resolve last given resource name on the base URL
    	
    	//remove previous override if any
		if(this.resourceName != null)
		{
			if(this.resourceName.equals(resourceName))
				return; //no change
			
			resourceURL = lastResourceURL;
			this.resourceName = null;
			rebuildClassLoader(); //resourceURL change invalidates clientLoader
			currentResourceURL = resourceURL != null ? resourceURL : codeBase;
		}
		
    	//set new temp override
    	URL newResourceURL;
		try {
			newResourceURL = new URL(currentResourceURL, resourceName);
		}
		catch(Exception e)
		{
			String msg = "Resource URL '" + resourceName + "' based on " + resourceURL;
			if(codeBase != null)
				msg += " / " + codeBase;
			msg += " error: " + e;
			phantom.logEvent(msg);
			return; //do nothing
		}

		this.resourceName = resourceName;
		// Taken after any earlier override was undone, so this holds the URL that removing the
		// override restores.
		lastResourceURL = resourceURL;
		
		if(resourceURL == null || !newResourceURL.equals(resourceURL))
		{
			String msg = "Resource URL '" + newResourceURL + "' based on " + lastResourceURL;
			if(codeBase != null)
				msg += " / " + codeBase;
			phantom.logConsole(msg);
		}
		
		resourceURL = newResourceURL;
		rebuildClassLoader(); //resourceURL change invalidates clientLoader
    }
    ///////////////////////////////////////////////////////////////////////////
    // Set image scale factors (1.0 = 100%).
    ///////////////////////////////////////////////////////////////////////////
	public void setImageScaling(double x, double y)
	{
		// Zero or negative factors are rejected because every cached image would be scaled by
		// them.
		if(x <= 0.0 || y <= 0.0)
			throw new IllegalArgumentException();
		
		// Unchanged factors keep the cache.
		if(x == scaleX && y == scaleY)
			return;
		
		if(x == y)
			phantom.logConsole("Image scaling " + (x * 100.0) + '%');
		else
			phantom.logConsole("Image scaling X/Y " + (x * 100.0) + '/' + (y * 100.0) + '%');
		
		scaled = (x != 1.0 || y != 1.0);
		scaleX = x;
		scaleY = y;
		// Icons handed out earlier keep their old scale. Only newly loaded ones get the new
		// factors.
		imageCache.clear();
	}
    
	///////////////////////////////////////////////////////////////////////////
	void setClientJars(LinkedHashMap<File, Boolean> clientJars)
	{
		if(clientJars.isEmpty())
		{
			System.out.println("No Client Jar files assigned");
		}
		else
		{
			String str = "Client Jar files:";
			for(Iterator<Entry<File, Boolean>> it = clientJars.entrySet().iterator(); it.hasNext(); )
			{
				Entry<File, Boolean> entry = it.next();
				str += "\n - " + entry.getKey() + ": create/recreate = " + entry.getValue();
			}
			System.out.println(str);
		}
		this.clientJars = clientJars;
		rebuildClassLoader(); //compiled/updated client jar changes
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Rebuild the client class loader from the client jars, the resource jars
	// and the resource URL.
	///////////////////////////////////////////////////////////////////////////
	private void rebuildClassLoader()
	{
		//Using a LinkedHashSet to keep the order stable so changes can be detected.
		LinkedHashSet<URL> classpath = new LinkedHashSet<URL>();
		
		if(this.clientJars != null)
			for(Entry<File, Boolean> e : this.clientJars.entrySet())
			{
				try
				{
					URL jurl;
					File f = e.getKey();
					String s = f.getPath();
					// A jar marked create/recreate, or any non-jar file, gets a plain URL. Other
					// jars are reached through an npjar URL.
					if(e.getValue() || !s.toLowerCase().endsWith(".jar"))
						if(Phantom.isApplet)
							jurl = new URL(codeBase, s.replace('\\', '/'));
						else
							jurl = f.toURI().toURL();
					else //JAR file, accessed through an npjar URL
					{
						NpJarFile npJarFile = NpJarFile.getNpJarFile(f);
						final Handler handler = new Handler(npJarFile);
						// The "!/" suffix addresses the archive root, so resource names resolve
						// inside the jar.
						jurl = new URL(null, "npjar:" + f.toURI().toURL().toExternalForm() + "!/", handler);
					}
					classpath.add(jurl);
				}
				catch(MalformedURLException mue) {
					phantom.logEvent("Client file invalid: " + mue);
				}
				catch(IOException ie) {
					phantom.logEvent("Failed loading Client file: " + ie.getMessage());
				}
			}
		
		if(Phantom.isApplet)
		{
			//add Jars that are fetched via URL to classpath for getResource():
			final Set<String> zipFiles = this.zipFiles.keySet();
			for(String s : zipFiles)
			{
				URL baseURL = codeBase;
				if(baseURL == null)
				{
					//codeBase not set: fall back to the applet's code base or document base
					try {
						baseURL = phantom.getCodeBase();
					}
					catch(Throwable t) {
						baseURL = phantom.getDocumentBase();
					}
				}
				if(baseURL != null)
				{
					try {
						classpath.add(new URL(baseURL, s));
					}
					catch(MalformedURLException mue) {
						phantom.logEvent("Client RESJAR file, invalid URL (baseURL = " + baseURL  + "): " + s, 4);
					}
				}
			}
		}
		
		// The order added is the URLClassLoader search order: client files, applet resource jars,
		// then the resource URL.
		if(resourceURL != null)
			classpath.add(resourceURL);
		
		// A null loader makes getImage fall back to parentClassLoader. getClassLoader then returns
		// null.
		if(classpath.isEmpty())
			clientLoader = null;
		else
		{	//create a new ClassLoader to which all images will be added to (as URL)
			clientLoader = new URLClassLoader(classpath.toArray(new URL[classpath.size()]), parentClassLoader);
			
			//Log changed classpath
			String str = "";
			for(URL url : classpath)
			{
				if(!str.isEmpty())
					str += ';';
				str += url.toExternalForm();
			}
			// Logged only when the classpath text differs from the last one set.
			if(classpathSet == null || !str.equals(classpathSet))
			{
				classpathSet = str;
				phantom.logConsole("Setting classpath: " + str);
			}
			// Any built loader turns classpath search on, even when RESJAR listed only real jars.
			classpathEnabled = true;
			if(!str.equals(loggedClasspath))
			{
				loggedClasspath = str;
				phantom.logConsole("Images will search classpath: " + str);
			}
		}
	}
	
     
    ///////////////////////////////////////////////////////////////////////////
    // Set resource URL.
    ///////////////////////////////////////////////////////////////////////////
    public void setResourceURL(String url)
    {
    	resourceURL = resolveResourceURL(url);
    	// rebuildClassLoader below replaces this loader with one that also covers client and
    	// resource jars.
    	clientLoader = resourceURL == null ? parentClassLoader : new URLClassLoader(new URL[] { resourceURL }, parentClassLoader);
    	rebuildClassLoader();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Get the class loader that should be used to load classes.
    ///////////////////////////////////////////////////////////////////////////
    public ClassLoader getClassLoader()
    {
    	return clientLoader;
    }
    
    ///////////////////////////////////////////////////////////////////////////
	// Resolve a resource URL, replacing the server and port placeholders.
	///////////////////////////////////////////////////////////////////////////
	private URL resolveResourceURL(String url)
	{
		URL resourceURL = null;
		try
		{
			if(Phantom.isApplet)
				resourceURL = url == null || url.isEmpty() ? codeBase : new URL(codeBase, url);
			else if(url != null && !url.isEmpty())
			{
				// The match ignores case, and only the first occurrence is replaced. 10 and 8 are
				// the placeholder lengths.
				int i = url.toUpperCase().indexOf("@**SERVER@");
				if(i >= 0)
					url = url.substring(0, i) + phantom.getHost() + url.substring(i + 10);
				i = url.toUpperCase().indexOf("@**PORT@");
				if(i >= 0)
					url = url.substring(0, i) + phantom.getPort() + url.substring(i + 8);

				if(!url.endsWith("/")) //assume a directory if last char is not '/'
					url += '/';
				
				resourceURL = new URL(url);
			}
		}
		catch(MalformedURLException mue) {
			phantom.logEvent("ImageManager: URL '" + url + "' error: " + mue);
		}
		
		// Returns null for an unparsable URL, and for an empty or null one outside an applet.
		return resourceURL;
	}

	///////////////////////////////////////////////////////////////////////////
    // Get current resource URL.
    ///////////////////////////////////////////////////////////////////////////
    public URL getResourceURL()
    {
    	return resourceURL;
    }
	@Override
	public double getScaleX()
	{
		return scaleX;
	}

	@Override
	public double getScaleY()
	{
		return scaleY;
	}

    ///////////////////////////////////////////////////////////////////////////
    // Load an image.
    ///////////////////////////////////////////////////////////////////////////
    public ImageIcon getImage(URL url)
    {
    	final ImageIcon icon = new ImageIcon(url);
        
        // A width of zero or less means loading failed. The empty icon is still returned.
        if(icon.getIconWidth() <= 0)
        	phantom.logEvent("Failed loading image from URL " + url);
        
        return icon;
    }
    
	@Override
	public ImageIcon getCachedImage(String imageName)
	{
		CachedImage cachedImage = imageCache.get(imageName);
		// Returns null if the name was never loaded or was only loaded with cached == false.
		return cachedImage == null ? null : cachedImage.icon;
	}

	@Override
	public ImageIcon getImage(String imageName)
	{
		return getImage(imageName, true);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Gets an image. Attempt to load non-existing scaled animated buttons using
	// name from the base button name.
	///////////////////////////////////////////////////////////////////////////
	@Override
	public ImageIcon getImage(String imageName, boolean cached)
	{
		if(
			(imageName.startsWith("Image/PHBUT32_") || imageName.startsWith("Image/PHBUTNT_")) &&
			 imageName.endsWith(".gif")
		)
		{
			try
			{
				// Both prefixes are 14 characters, e.g. "Image/PHBUT32_120.gif" gives "120" and
				// becomes "Image/PHBUT_120.gif". Non-numeric or out-of-range ids keep the original
				// name.
				final String sid = imageName.substring(14, imageName.length() - 4); //button id number
				final int bid = Integer.parseInt(sid);
				if(bid >= 1 && bid <= 65535)
				{
					imageName = "Image/PHBUT_" + sid + ".gif";
				}
			}
			catch(Exception e) {
			}
		}
		
		if(Phantom.isVerbose)
			System.out.println(" - Loading image " + imageName);
    	// The rewrite happens before lookup, so both names share one cache entry.
    	CachedImage cachedImage = imageCache.get(imageName);
        if(cachedImage == null)
        { 	if(!Phantom.isApplet)
        	{
	        	for(ZipFile zipFile : zipFiles.values())
	        	{
	        		if(zipFile == null)
	        			continue;
		        	DataInputStream dis = null;
		        	try
		        	{
		        		ZipEntry	imageEntry;
		        		int 		imageSize;
		        		byte[]		imageBytes;
		        		imageEntry = zipFile.getEntry(imageName);
		        		if(imageEntry != null)
		        		{
		        			// Entries with unknown (-1) or zero size are skipped.
		        			if(!imageEntry.isDirectory() && (imageSize = (int)imageEntry.getSize()) > 0) 
		        			{
		        				dis = new DataInputStream(new BufferedInputStream(zipFile.getInputStream(imageEntry)));
		        				imageBytes = new byte[imageSize];
		        				dis.readFully(imageBytes);
				        		// Throws for undecodable data, which lands in the catch below and
				        		// moves on to the next jar.
				        		cachedImage = new CachedImage(imageBytes, imageName);
		        				if(Phantom.isVerbose)
		        					System.out.println(" - Loaded image " + imageName + " from " + zipFile.getName());
		        				break; //found it!
		        			}
		        		}
		        		else if(Phantom.isVerbose)
		        		{
		        			System.out.println(" - Image " + imageName + " not found in " + zipFile.getName());
		        		}
		        	}
		        	catch(Throwable t)
		        	{
		        		//try the next jar
		        	}
		        	finally
		        	{
		        		if(dis != null) try {
		        			dis.close();
		        		} catch(IOException ioe) {}
		        	}
	        	}
			}
        	
        	if(cachedImage == null)
        	{
        		//not found in a jar: try the classpath, then the resource URL or code base
        		URL	url = null;
        		if(classpathEnabled)
        		{
	        		ClassLoader clientLoader = this.clientLoader;
	        		if(clientLoader == null)
	        			clientLoader = parentClassLoader;
	        		// Standard delegation checks the parent loader before the added URLs.
	        		url = clientLoader.getResource(imageName); //looks into Resource JARs!
        		}
        		if(url != null)
        		{
        			cachedImage = new CachedImage(url, null);
        			if(Phantom.isVerbose)
    					System.out.println(" - Loaded image " + imageName + " from classpath");
        		}
        		else
        		{
        			// This always yields an entry, even when loading fails. With cached set, a
        			// failed name is not retried until the scale changes.
        			cachedImage = new CachedImage(resourceURL == null ? codeBase : resourceURL, imageName);
        		}
        	}
        	
        	if(cached)
        		imageCache.put(imageName, cachedImage);
        }
        // Never null.
        return cachedImage.icon;
    }
    
    private void scaleIcon(ImageIcon icon, int height)
    {
		if(scaled)
		{
			final int	width = icon.getIconWidth();
			if(width > 0)
			{
				// Truncated sizes, e.g. 32x32 at 1.5 gives 48x48, and at 0.33 gives 10x10.
				icon.setImage(icon.getImage().getScaledInstance(
					(int)(width * scaleX),
					(int)(height * scaleY),
					java.awt.Image.SCALE_SMOOTH));
			}
		}
	}

    /////////////////////////////////////////////////////////////////////////
    // Simple image cache object.
    /////////////////////////////////////////////////////////////////////////
    private class CachedImage
    {
    	private ImageIcon icon;
    	private final long loadTime = System.currentTimeMillis();
    	
    	// Create image from byte array.
    	private CachedImage(byte[] bytes, String imageName) throws IOException
    	{
    		// loadTime is set when construction starts, so the logged time covers decoding and
    		// scaling.
    		icon = new ImageIcon(bytes);
    		final int	height = icon.getIconHeight();
    		
    		// Throwing lets getImage try the next jar instead of caching an empty icon.
    		if(height <= 0)
    			throw new IOException("Empty image data: " + imageName);
    		
    		scaleIcon(icon, height);
    		
    		if(Phantom.isVerbose)
    			System.out.println(" - Load time " + (System.currentTimeMillis() - loadTime) + " ms for " + imageName);
    	}
    	
    	// Create image from file.
    	private CachedImage(URL baseURL, String imageName)
    	{
    		String errorTxt = "";
    		URL	url = baseURL;
    		try
    		{ 	if(baseURL == null)
    			{
    				if(Phantom.isVerbose)
    					System.out.println("Getting image name " + imageName);
    				// With no base URL, the name is used as a local file path.
    				icon = new ImageIcon(imageName);
    			}
    			else
    			{
    				// A null name means baseURL already points at the image, as for a classpath
    				// hit.
    				url = imageName == null ? baseURL : new URL(baseURL, imageName);
    				if(Phantom.isVerbose)
    					System.out.println("Getting image URL " + url);
    				icon = new ImageIcon(url);
    			}
    		}
    		catch(Throwable t)
    		{
    			icon = DEFAULT;
    			errorTxt = ": " + t.toString();
    		}
    		
    		final int	height = icon.getIconHeight();
    		
    		// DEFAULT is shared by every failed entry, so it must never be scaled.
    		if(height > 0 && icon != DEFAULT) //successfully loaded
    		{
	    		scaleIcon(icon, height);
	    		
	    		if(Phantom.isVerbose)
	    			System.out.println(" - Load time " + (System.currentTimeMillis() - loadTime) + " ms for " + url + ", " + imageName);
    		}
    		else
    			phantom.logEvent("Error loading image " + url + ", " + imageName + errorTxt);
    	}
    }
}
