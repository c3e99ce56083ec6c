package com.elnetec.uniface.utils;

import com.elnetec.uniface.urd.URDDebug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 * The ResourceTracker class keeps track of resources identified by a name, with data associated
 * with it in the form of a string (MIME document) or a byte array (MIME and binary data).
 * Resources that have been waiting for more than timeout seconds for someone to retrieve them
 * should be deleted. 
 */
public class ResourceTracker
{	
	// the collection of resources
	private Vector resources;

	// keep track of references
	private int refCount;
	
	// MIME type separator
	private static final byte MIME_TYPE_SEPARATOR = ':';	
	public ResourceTracker()
	{
		refCount = 0;
		resources = null;
	}
	
	/**
	 * When a user adds reference to the RequestHandler, the resource list is initialized
	 * when the reference count goes from 0 to 1.
	 * @return new reference count
	 */
	synchronized public int addRef()
	{
		// The list is created only on the 0-to-1 transition, so every later addRef shares it until
		// release brings the count back to 0.
		Vector newVec;
		if (refCount == 0)
		{
			newVec = new Vector();
			resources = newVec;
		}
		++refCount;
		if ((URDDebug.debug & URDDebug.DBG_RESOURCE) != 0)
		{
			System.out.println("DBG_RESOURCE: addRef, new reference count: <" +
				refCount + ">.");
		}
		return refCount;
	}
	
	/**
	 * When a user releases the RequestHandler, the reference count is decreased,
	 * and when the reference count goes to 0, the resource list is released.
	 * @return new reference count
	 */
	synchronized public int release()
	{
		--refCount;
		if ((URDDebug.debug & URDDebug.DBG_RESOURCE) != 0)
		{
			System.out.println("DBG_RESOURCE: release, new reference count: <" +
				refCount + ">.");
		}
		// On the last release every tracked file is deleted and the list is dropped. addResource
		// and getResource need a new addRef before use, since the list is null until then.
		if (refCount == 0)
		{
			removeResources();
			resources = null;
		}
		return refCount;
	}

	/**
	 * Add the new resource as a file
	 * @param name			the name of the resource
	 * @param MIMEType		the MIME type of the contents
	 * @param contents		the resource contents
	 * @param resourceDir	the resource directory
	 * @param timeOut 		the number of seconds to wait for the contents to be retrieved
	 */
	public void addResource(String name, byte[] MIMEType, byte[] contents,
		String resourceDir, int timeOut)
	{
		try
		{
			// MIME type, separator and then the contents
			File file = new File(resourceDir, name);
			// The file holds the MIME type, one ':' byte, then the contents. getResource splits at
			// the first ':', so the MIME type must not contain one, while the contents may.
			FileOutputStream writer = new FileOutputStream(file);
			try
			{
				writer.write(MIMEType);
				writer.write(MIME_TYPE_SEPARATOR);
				writer.write(contents);
			}
			finally
			{
				writer.close();
			}
			
			// add the temporary file needs to be added as a resource 
			Resource resource = new Resource(file.getPath(), timeOut);
			// The path within resourceDir is tracked, so that the cleanup deletes the file there. On
			// an IOException no entry is added.
			resources.addElement(resource);
		}
		catch (IOException ex)
		{
			if ((URDDebug.debug & URDDebug.DBG_RESOURCE) != 0)
			{
				System.out.println("DBG_RESOURCE: Failed to create resource <" +
					name + ">.");
			}
		}
	}

	
	/**
	 * Get and remove the resource associated with the given name
	 * @param resourceDir	the directory
	 * @param name			the resource name
	 * @return a new MIME with the retrieved information, or null
	 */
	public MIME getResource(String resourceDir, String name)
	{
		// check the validity of name 
		if (!FileValidator.onlyFile(name))
		{			
			if ((URDDebug.debug & URDDebug.DBG_RESOURCE) != 0)
			{
				System.out.println("DBG_RESOURCE: resource name invalid");
			}
			return null;
		}
		// find the resource in the resource manager
		// and remove it.
		MIME MIMEdoc = null;
		File file = null;
		try
		{
			file = new File(resourceDir, name);
			FileInputStream reader = new FileInputStream(file);
			byte [] content;
			try
			{
				int len = reader.available();
				content = new byte[len];
				reader.read(content);
			}
			finally
			{
				reader.close();
			}
			int i = 0;
			// Example: "text/plain:hi" finds ':' at i = 10, giving a 10-byte MIME type and 13 - 11
			// = 2 data bytes.
			while (i < content.length)
			{
				if (content[i] == MIME_TYPE_SEPARATOR)
				{					
					MIMEdoc = new MIME();
					// add the mime type
					MIMEdoc.mimetype = new byte[i];
					System.arraycopy(content, 0, MIMEdoc.mimetype, 0, i);
					// add the data
					MIMEdoc.data = new byte[content.length - (i + 1)];
					System.arraycopy(content, i + 1, MIMEdoc.data, 0,
						content.length - (i + 1));
					break;
				}
				else
				{
					++i;
				}
			}
			// A file with no ':' yields null and stays on disk, but its entry is still removed
			// below.
			if (MIMEdoc != null)
			{
				file.delete();
			}
			//  Do some cleanup as part of an opportunistic strategy.
			cleanupResources();
		}
		catch (IOException ex)
		{
			if ((URDDebug.debug & URDDebug.DBG_RESOURCE) != 0)
			{
				System.out.println("DBG_RESOURCE: Failed to get resource <" +
					file.getName() + ">.");
				System.out.println("DBG_RESOURCE: Exception: <" + 
					ex.getMessage() + ">.");				
			}
		}
		
		// Now remove the reference to this resource, since we retrieved it.
		if (file != null)
		{
			// removeElement matches by equals, so this finds the stored entry only if Resource
			// equality compares by name, the path that addResource tracked.
			Resource resource = new Resource(file.getPath(), 0);
			resources.removeElement(resource);
		}
		return MIMEdoc;
	}	

	/**
	 * Remove all the "leftover" resources when the application is stopped
	 */
	private void removeResources()
	{
		if ((URDDebug.debug & URDDebug.DBG_RESOURCE) != 0)
		{
			System.out.println("DBG_RESOURCE: removing resources.");
		}
		for (int i = 0; i < resources.size(); ++i)
		{
			Resource resource = (Resource)resources.elementAt(i);
			String fileName = resource.name;
			File file = new File(fileName);
			file.delete();
		}
		resources.removeAllElements();		
	}
	
	/**
	 *  Let this method do the cleanup of stuff.  This is synchronized so
	 *  that another invocation of this method from elsewhere can't happen.
	 */
	private synchronized void cleanupResources()
	{
		Date currentTime = new Date();
		// Iterate over a copy so that removing expired entries from resources does not shift the
		// loop's indexes.
		Vector resourcesCopy = (Vector) resources.clone();
		for (int i = 0; i < resourcesCopy.size(); ++i)
		{
			Resource resource = (Resource)resourcesCopy.elementAt(i);
			// An entry expires once the current time is past its cleanupTime. Entries are checked
			// only here, after getResource has read a file.
			if (currentTime.after(resource.cleanupTime))
			{
				// This element has timed out since nobody retrieved it.
				// Remove the file as well.
				String fileName = resource.name;
				// Remove the reference to this object only if we've not
				// been interupted during the loop.
				if (resources.removeElement(resource))
				{
					// The file is deleted only if this call removed the entry, so an entry already
					// retrieved elsewhere is not deleted a second time.
					File file = new File(fileName);
					if (file.delete() == false)
					{
						if ((URDDebug.debug & URDDebug.DBG_RESOURCE) != 0)
						{
							System.out.println("DBG_RESOURCE: Failed to cleanup resource <" +
								fileName + ">.");
						}
					}
				}
			}
		}
	}
}
