/*
 * Holds the state of one web request and its response as they pass between a servlet and an
 * activated component: the request method, form and operation names, raw input, cookies, headers,
 * session ids, and the status codes and content to return. The constructor maps the method name
 * onto the enum and starts the HTTP status at 200. Resource handling needs addResourceTracker to
 * run first, because it sets the tracker, directory and timeout and builds the parser.
 * loadResource then reads a named file through the tracker into the content fields, and
 * setResourceData feeds a resource list to the parser. Paths are checked to lie inside the
 * resource directory before they are read or written.
 */
package com.elnetec.uniface.urd;

import com.elnetec.uniface.utils.MIME;
import com.elnetec.uniface.utils.ResourceTracker;
import com.elnetec.uniface.utils.StringConverter;
import com.elnetec.uniface.utils.UnifaceList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;

public class WebForm implements Serializable {

/**
 * Fixes the serialized form's version, so files written by storeWebForm stay readable while the
 * field set is unchanged.
 */
private static final long serialVersionUID = 6007793922787728576L;

// HTTP request methods recognised by the constructor
public static enum Method
{
  UNKNOWN,
  GET,
  POST,
  PUT,
  DELETE,
  HEAD
}

//-------- START: Data members ---------------------------------------------//
String				pathInfo = null;
String				queryString = null;

/**
 * Stays UNKNOWN when the constructor gets null or any name other than the five matched there;
 * methodEquals then returns false for every argument.
 */
private Method		method = Method.UNKNOWN;
private String		formName = null;
private String		operation = null;
private String		characterEncoding = null;
private String		contentType = null;
private byte[]		input = null;
private byte[]		reqCookies = null;
private byte[]		respCookies = null;
private UnifaceList	serverVariables = null;
private byte[]		fileUpload = null;

/**
 * Package-visible, like pathInfo, queryString and the session fields, so other classes in this
 * package read and write them directly.
 */
boolean					allowSessionCookie = true;

private ResourceTracker	resourceTracker = null;
private File			resourceDir = null;
private int				resourceTimeout;

/**
 * Body to send back; loadResource replaces it with the resource bytes.
 */
private byte[] contentData = null;

String sessionId = null;
String oldSessionId = null;			// id of the session that has expired
String authorization = null;		// authorization header

private UnifaceList sessionAttributes = null;

private int actStatusCode = 0;		// status code received from the activated component
private int httpStatusCode = 0;		// status code to be returned by the servlet

private String httpStatusReason = null;

private UnifaceList httpHeaders = null;

private UnifaceList respHeaders = null;

/**
 * Because it is transient, a deserialized form has no parser, and setResourceData does nothing
 * until addResourceTracker runs again.
 */
transient ASVResourceListParser resourceParser = null;	// not serialized, created in addResourceTracker
	//-------- END: Data members ---------------------------------------------//


	//-------- START: Constructors --------------------------------------//
	public WebForm
	(
	  String method
	)
	{
	  // Every form starts with status 200 and activation status 0, and callers override them
	  // through the setters.
	  httpStatusCode = HttpURLConnection.HTTP_OK;
	  actStatusCode = 0;

	  this.method = Method.UNKNOWN;
	  // Matching is case-sensitive, so "get" or "Post" leave the method UNKNOWN.
	  if (method != null)
	  {
		// map the request method name onto the supported methods
		if (method.equals("GET"))
		{
		  this.method = Method.GET;
		}
		else if (method.equals("POST"))
		{
		  this.method = Method.POST;
		}
		else if (method.equals("PUT"))
		{
		  this.method = Method.PUT;
		}
		else if (method.equals("DELETE"))
		{
		  this.method = Method.DELETE;
		}
		else if (method.equals("HEAD"))
		{
		  this.method = Method.HEAD;
		}
	  }
	}
			//-------- END: Constructors --------------------------------------//


//-------- START: Set data accessors ------------------------------------------//
public void setFormName(String formName)
{
  this.formName = formName;
}

public void setOperation(String operation)
{
  this.operation = operation;
}

public void setCharacterEncoding(String characterEncoding)
{
  this.characterEncoding = characterEncoding;
}

public void setContentType(String contentType)
{
  this.contentType = contentType;
}

public void setContentData(byte[] contentData)
{
  this.contentData = contentData;
}

public void setInput(byte[] input)
{
  this.input = input;
}

public void setReqCookies(byte[] reqCookies)
{
  this.reqCookies = reqCookies;
}

public void setRespCookies(byte[] respCookies)
{
  this.respCookies = respCookies;
}

public void setAllowSessionCookie(boolean allowSessionCookie)
{
  this.allowSessionCookie = allowSessionCookie;
}

public void setServerVariables(UnifaceList serverVariables)
{
  this.serverVariables = serverVariables;
}

public void setFileUpload(byte[] fileUpload)
{
  this.fileUpload = fileUpload;
}

public void setSessionId(String sessionId)
{
  this.sessionId = sessionId;
}

public void setOldSessionId(String oldSessionId)
{
  this.oldSessionId = oldSessionId;
}

public void setAuthorization(String authorization)
{
  this.authorization = authorization;
}

public void setActStatusCode(int actStatusCode)
{
  this.actStatusCode = actStatusCode;
}

public void setHttpStatusCode(int httpStatusCode)
{
  this.httpStatusCode = httpStatusCode;
}

public void setHttpStatusReason(String httpStatusReason)
{
  this.httpStatusReason = httpStatusReason;
}

public void setHttpHeaders(UnifaceList httpHeaders)
{
  this.httpHeaders = httpHeaders;
}

public void setRespHeaders(UnifaceList respHeaders)
{
  this.respHeaders = respHeaders;
}

//-------- END: Set data accessors --------------------------------------------//


//-------- START: Get data accessors ------------------------------------------//
public String getFormName()
{
  return formName;
}

public String getOperation()
{
  return operation;
}

public String getCharacterEncoding()
{
  return characterEncoding;
}

public String getContentType()
{
  return contentType;
}

public byte[] getContentData()
{
  return contentData;
}

public byte[] getInput()
{
  return input;
}

public byte[] getReqCookies()
{
  return reqCookies;
}

public byte[] getRespCookies()
{
  return respCookies;
}

public byte[] getFileUpload()
{
  return fileUpload;
}

public UnifaceList getServerVariables()
{
  return serverVariables;
}

public File getResourceDir()
{
  return resourceDir;
}

public int getActStatusCode()
{
  return actStatusCode;
}

public int getHttpStatusCode()
{
  return httpStatusCode;
}

public String getHttpStatusReason()
{
  return httpStatusReason;
}

public UnifaceList getHttpHeaders()
{
  return httpHeaders;
}

public UnifaceList getRespHeaders()
{
  return respHeaders;
}

/**
 * Asking about Method.UNKNOWN also yields false, because the first test rejects an unknown method
 * of this form.
 */
public boolean methodEquals(Method method)
{
  // an unknown method never matches
  return (this.method != Method.UNKNOWN    &&
		  this.method == method);
}

//-------- END: Get data accessors --------------------------------------------//

UnifaceList getSessionAttributes()
{
  return sessionAttributes;
}

void setSessionAttributes(UnifaceList sessionAttributes)
{
  this.sessionAttributes = sessionAttributes;
}


	//-------- START: Resource Tracker accessors --------------------------------------//
public void addResourceTracker(ResourceTracker resourceTracker, File resourceDir, int resourceTimeout)
{
  // Until this runs, loadResource always throws FileNotFoundException and setResourceData ignores
  // its data.
  this.resourceTracker = resourceTracker;
  this.resourceDir = resourceDir;
  this.resourceTimeout = resourceTimeout;

  // A new parser is built on each call, so a second call replaces the first parser along with the
  // tracker.
  resourceParser = new ASVResourceListParser(resourceTracker, resourceTimeout);
}

/**
 * Reads the input as ASCII and returns what follows the first '=', e.g. "res=logo.gif" gives
 * "logo.gif" and "a=b=c" gives "b=c"; it returns null when the input is null or empty or has no
 * '='.
 */
public String getResourceName()
{
  String resourceName = null;
  byte[] input = getInput();
  if (input != null  &&  input.length > 0)
  {
	String inputString = StringConverter.toStringInASCII(input);
	int indexEqualSign = inputString.indexOf('=');
	if (indexEqualSign >= 0)
	{
	  resourceName = inputString.substring(indexEqualSign + 1);
	}
  }
  return resourceName;
}

/**
 * Succeeds only when the name is non-empty, a tracker is set, the file lies under resourceDir and
 * the tracker returns a resource; every other case, a null or empty name included, ends in
 * FileNotFoundException.
 */
void loadResource(String resourceName) throws FileNotFoundException
{
  MIME resource = null;

  if (resourceName != null  &&  resourceName.length() > 0)
  {
	if ( (URDDebug.debug & URDDebug.DBG_RESOURCE) != 0)
	{
	  System.out.println("DBG_RESOURCE: loading resource "+resourceName);
	}
	// The containment check comes before the lookup, so a name such as "../x" that resolves
	// outside resourceDir is never passed to the tracker.
	if (resourceTracker != null  &&  isInResourceDir(new File(resourceDir, resourceName)))
	{
	  // get the data from the file referenced by resourcename file
	  resource = resourceTracker.getResource(resourceDir.getAbsolutePath(), resourceName);
	}
	if (resource != null)
	{
	  if ( (URDDebug.debug & URDDebug.DBG_RESOURCE) != 0)
	  {
		System.out.println("DBG_RESOURCE: loading resource "+resourceName+" succeeded");
	  }
	  // store contentType, characterEncoding and data
	  setContentType(StringConverter.toStringInASCII(resource.mimetype));
	  // Clears any encoding left from the request, so only the resource's MIME type describes the
	  // new content.
	  setCharacterEncoding(null);
	  setContentData(resource.data);
	}
  }
  // Reached with no resource for an empty name, a missing tracker, a path outside the directory or
  // a lookup that returns null.
  if (resource == null)
  {
	if ( (URDDebug.debug & URDDebug.DBG_RESOURCE) != 0)
	{
	  System.out.println("DBG_RESOURCE: loading resource "+resourceName+" failed");
	}
	throw new FileNotFoundException("Resource "+resourceName+" not found");
   }
}

/**
 * Ignored when addResourceTracker has not run or the data is null; otherwise the parser first gets
 * resourceDir's absolute path, the same directory loadResource uses.
 */
public void setResourceData(byte[] resourceData)
{
  if (resourceParser != null  &&  resourceData != null)
  {
	resourceParser.setResourceDir(resourceDir.getAbsolutePath());
	resourceParser.parse(resourceData);
  }
}

/**
 * Serializes the given form, not necessarily this one, to "<formName>.tst" in this form's
 * resourceDir; the transient parser is left out.
 */
public void storeWebForm(WebForm webForm)
{
  try
  {
		File file = new File(resourceDir, webForm.getFormName()+".tst");
		// Rejects form names that would place the file outside resourceDir, e.g. "../x"; a missing
		// resourceDir also ends up in the catch below.
		if (!isInResourceDir(file))
		{
		  throw new FileNotFoundException(file.getPath());
		}
		
// Use the FileOutputStream class to output the file
		
	OutputStream outputStream = new FileOutputStream(file);
	// The finally closes the file stream even when creating the object stream or writing throws;
	// after a successful os.close() this second close has no further effect.
	try
	{
		
// Use the object output stream
		
	ObjectOutputStream os = new ObjectOutputStream(outputStream);

// Write the object to a file
		
	os.writeObject(webForm);
		
// close the file
		
	os.close();
	}
	finally
	{
	  outputStream.close();
	}
  }
  catch (Exception ex)
  {
	// The exception is swallowed, so the caller gets no sign that the write failed.
	System.out.println("couldn't write form");
  }
}

/**
 * Compares canonical paths, so ".", ".." and symbolic links are resolved before the prefix test.
 */
private boolean isInResourceDir(File file)
{
  try
  {
	String base = resourceDir.getCanonicalPath();
	// The trailing separator stops a sibling such as "/res2/a" from passing for base "/res"; the
	// directory itself also fails, because its canonical path has no trailing separator.
	if (!base.endsWith(File.separator))
	{
	  base = base + File.separator;
	}
	return file.getCanonicalPath().startsWith(base);
  }
  catch (IOException ex)
  {
	// Any I/O error while resolving a path counts as outside the directory.
	return false;
  }
}

	//-------- END: Resource Tracker accessors ----------------------------------------//
}
