/*
 * Turns a small HTML-like markup page into LCDUI items on an AdForm, and fetches bytes over HTTP
 * or from the application jar. startLoading or startLoadingWithStore puts the document URL into a
 * fresh static handler, instance, and starts a separate loader object on a thread. run waits for
 * AdFetcher's fetch thread, then feeds the input stream through the character-driven state machine
 * in parseDocument. The parser calls startDocument, startElement, characters, endElement and
 * endDocument on that handler, which keeps parallel tag and attribute stacks to choose styling,
 * links, form fields and select options. A store name routes image bytes and hovr actions through
 * RecordStore, and the name "saving" stops text, images, fields and line breaks from being
 * appended.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class AdUtil implements AdResultHandler, Runnable
{
	/**
	 * Upper-cased names of the currently open elements, innermost on top; pushed in startElement
	 * and popped in endElement.
	 */
	private Stack tagStack;
	/** stack of attribute hashtables, may be null. */
	private Stack attrStack;
	/**
	 * Document URL that resolveUrl uses as the base for relative links, images and form actions.
	 */
	private String url;
	/**
	 * Text of the last TITLE element; endDocument copies it into the form title.
	 */
	private String pageTitle;
	/**
	 * Set by a form start tag and cleared by its end tag; input fields are added to it while it is
	 * set.
	 */
	private FormSubmitListener currentForm;
	/**
	 * The select being built; characters adds option text to it, and endElement puts it on the
	 * form.
	 */
	private FormField currentSelect;
	/**
	 * Value and selected attributes of the open option, read later by characters when the option
	 * text arrives.
	 */
	public String  optionValue = "";
	public String  optionSelected = "";
	/**
	 * True only when the image being drawn has an "A" directly beneath it on the tag stack.
	 */
	public boolean inLink;
	/**
	 * Used as the anchor for getResourceAsStream when a URL is not http.
	 */
	public final static Class loaderClass;
	public boolean loggedIn = false;
	public String statusText;
	public String transId;
	/**
	 * Handler that receives the parse callbacks; each startLoading call replaces it, so it belongs
	 * to the most recent load.
	 */
	public static AdUtil instance = null;


	/**
	 * Form, source URL and input stream of the loader object that runs on the thread; the handler
	 * instance does not use them.
	 */
	private AdForm screen = null;
	private byte[] data = null;
	private String sourceUrl;
 	/**
 	 * Thread started by the latest startLoading call.
 	 */
 	public static Thread loaderThread = null;
 	private InputStream input;
 	/**
 	 * Null for a plain load; otherwise the RecordStore name given to every callback.
 	 */
 	private String storeName;

	/**
	 * Number of images seen in this document; it picks which record holds the next image.
	 */
	private int imageCount;


	static
	{
		try
		{
			// Loading fails with an Error at class initialisation if this class cannot be looked
			// up by name.
			loaderClass = Class.forName("AdUtil");
		}
		catch (Exception e)
		{
			throw new Error(e.getMessage());
		}
	}

 
	//utilities ****************************************************

	/** 
	 * pops state off the stack. handles case when stack may be empty. 
	 * @param stateStack a stack of states
	 * @return old state of the parser (one of the defined constants), or ST_START if stack is empty
	 */
	private static int popState(Stack stateStack)
	{
		// Callers push the state to return to before entering a nested state such as a tag or an
		// entity; an empty stack means the parser is still before the root element.
		if (!stateStack.empty()) return ((Integer)stateStack.pop()).intValue();
		else return ST_START;
	}


	//**************************************************************************
	// HTML parser
	//**************************************************************************

	//state machine state
	private static final int ST_START		= 15;	//start of file
	/**
	 * The values only have to be distinct, since states are compared with == and saved on the
	 * state stack as Integer objects.
	 */
	private static final int ST_STARTELEM	= 5;	//beginning of element
	private static final int ST_ELEM		= 3;	//start of an element
	private static final int ST_EMPTYELEM	= 12;	// / in start tag
	private static final int ST_ENDELEM	= 4;	//reading end tag
	private static final int ST_TEXT 		= 1;	//element content, any non-special character
	private static final int ST_ATTR_NAME	= 6;	//reading attribute name
	private static final int ST_ATTR_SEP	= 9;	//reading whitespace after attribute name
	private static final int ST_ATTR_EQUALS= 10;	//expect equal sign, skip whitespaces
	private static final int ST_ATTR_VALUE	= 7;	//reading attribute value
	private static final int ST_EOF	  		= 11; 	//end of file
	private static final int ST_ENTITY		= 2;	//reading &...; value
	private static final int ST_ATTR			= 8;	//start of attribute
	private static final int ST_CDATA		= 16;	//<![CDATA[
	private static final int ST_XML		= 14;	//<? instruction
	private static final int ST_COMMENT	= 13;	//<!--


	/** 
	 * Parses an XML document and receives results in callback methods implemented
	 * in the handler object.
	 * @param screen form that shows the parsed page
	 * @param handler object that implements the callback methods
	 * @param is the document to be parsed
	 */
	public static void parse(AdForm screen, AdResultHandler handler, Reader is)
			throws Exception
	{
		// Parse errors are printed here and not rethrown, so the caller of parse never sees a
		// malformed page.
		try
		{
			// No store name is passed, so images on the page are always downloaded.
			parseDocument(screen, handler, is, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads one character at a time and moves between the ST_ constants; text, tags and attributes
	 * gather in textBuffer, and each complete start tag, end tag or text run is passed to the
	 * handler. Nesting is counted with tagLevel: when the root end tag brings it back to zero the
	 * parser moves to ST_EOF. Input that ends in any other state raises "missing end tag".
	 */
	public static void parseDocument(AdForm screen, AdResultHandler handler, Reader is, String storeName)
			throws Exception
	{

		Stack tagStack = new Stack();

		// line and col exist only for the error messages from throwParseError.
		int line = 1, col = 0, c;
		boolean nextIsNewLine = false;
		// quoteType holds the quote that opened the current attribute value, so a value in double
		// quotes may contain single quotes and the reverse.
		int state = ST_START, prevState, savedState, entityChar = 0, quoteType = '\"';
		int tagLevel = 0;
		StringBuffer textBuffer = new StringBuffer();
		StringBuffer entityBuffer = new StringBuffer();
		String tag = null, attrName = null, entityName, attrValue;
		Hashtable attrs = null;

		// Holds the state to return to when a tag, entity, comment or CDATA section ends; an
		// entity inside an attribute value returns to ST_ATTR_VALUE, and one in text returns to
		// ST_TEXT.
		Stack stateStack = new Stack();

		// startDocument has to run before any element callback, because it creates the handler's
		// tag and attribute stacks.
		handler.startDocument(screen, storeName);

		// A "\r\n" pair counts as one newline: the '\r' becomes '\n', and the following '\n' is
		// skipped.
		while ((c = is.read()) != -1)
		{
			// Convert \r\n to \n
			if (c == '\n' && nextIsNewLine)
			{
				nextIsNewLine = false;
				continue;
			}
			else if (nextIsNewLine)
			{
				nextIsNewLine = false;
			}
			else if (c == '\n')
			{
				++line;
				col = 0;
			}
			else if (c == '\r')
			{
				nextIsNewLine = true;
				c = '\n';
				++line;
				col = 0;
			}
			else
			{
				++col;
			}

			// State becomes ST_EOF when the root end tag closes, so anything after the root
			// element is ignored.
			if (state == ST_EOF)
			{
				break;
			}

			//text between elements
			else if (state == ST_TEXT)
			{
				if (c == '<')
				{
					stateStack.push(new Integer(state));
					state = ST_STARTELEM;

					// Pending text goes to the handler before any tag, so that it is attributed to
					// the element it sits in.
					if (textBuffer.length() > 0)
					{
						handler.characters(screen, textBuffer.toString(), storeName);
						textBuffer.setLength(0);
					}
				}
				else if (c == '&')
				{
					stateStack.push(new Integer(state));
					state = ST_ENTITY;
					entityBuffer.setLength(0);
				}
				else
				{
					textBuffer.append((char) c);
				}
			}

			//reading end tag
			else if (state == ST_ENDELEM)
			{
				if (c == '>')
				{
					// The end tag name stays in textBuffer until '>'; the handler is then told
					// which tag closed and checks it against its own stack.
					state = popState(stateStack);
					tag = textBuffer.toString();
					textBuffer.setLength(0);

					if (--tagLevel == 0) state = ST_EOF;
					handler.endElement(screen, tag, storeName);
				}
				else
				{
					textBuffer.append((char) c);
				}
			}

			//CDATA section
			else if (state == ST_CDATA)
			{
				// textBuffer already lost "<![CDATA[" on entry, so removing the trailing "]]"
				// leaves just the section body, such as "a<b" for "<![CDATA[a<b]]>".
				if (c == '>' && textBuffer.toString().endsWith("]]"))
				{
					textBuffer.setLength(textBuffer.length() - 2);
					handler.characters(screen, textBuffer.toString(), storeName);
					textBuffer.setLength(0);
					state = popState(stateStack);
				}
				else
				{
					textBuffer.append((char) c);
				}
			}

			//reading comment
			else if (state == ST_COMMENT)
			{
				// The buffer still starts with "!-" from the opening "<!--", so it is thrown away
				// entirely and no handler is called.
				if (c == '>' && textBuffer.toString().endsWith("--"))
				{
					textBuffer.setLength(0);
					state = popState(stateStack);
				}
				else
				{
					textBuffer.append((char) c);
				}
			}

			//document start
			else if (state == ST_START)
			{
				// Anything before the first '<', such as leading whitespace, is dropped; ST_TEXT
				// is saved so that text parsing starts once the root tag ends.
				if (c == '<')
				{
					stateStack.push(new Integer(ST_TEXT));
					state = ST_STARTELEM;
				}
			}

			//reading XML declaration or processing instruction
			else if (state == ST_XML)
			{
				if (c == '>')
				{
					state = popState(stateStack);
					// After a prolog item the parser goes back to ST_START instead of ST_TEXT, so
					// whitespace between the prolog and the root element is not sent as text.
					if (state == ST_TEXT)
						state = ST_START;
				}
			}

			//start of an element
			else if (state == ST_STARTELEM)
			{
				// Every branch except '?' puts the saved state back; for a processing instruction
				// ST_XML pops the next entry or gets ST_START from an empty stack.
				savedState = popState(stateStack);

				if (c == '/')
				{
					//beginning of an end tag
					stateStack.push(new Integer(savedState));
					state = ST_ENDELEM;
				}
				else if (c == '?')
				{
					//beginning of an XML processing instruction
					state = ST_XML;
				}
				else
				{
					//beginning of a start tag (new element)
					stateStack.push(new Integer(savedState));
					state = ST_ELEM;
					tag = null;
					attrs = new Hashtable();
					// The first character of the tag name is kept, so the whole name builds up in
					// textBuffer while in ST_ELEM.
					textBuffer.append((char) c);
				}
			}

			//entity, read until ';'
			else if (state == ST_ENTITY)
			{
				if (c == ';')
				{
					state = popState(stateStack);
					entityName = entityBuffer.toString();
					entityBuffer.setLength(0);

					if (entityName.equals("lt"))
						textBuffer.append('<');
					else if (entityName.equals("gt"))
						textBuffer.append('>');
					else if (entityName.equals("amp"))
						textBuffer.append('&');
					else if (entityName.equals("quot"))
						textBuffer.append('\"');
					else if (entityName.equals("apos"))
						textBuffer.append('\'');
					else if (entityName.startsWith("#x"))
						textBuffer.append((char) Integer.parseInt(entityName.substring(2), 16));
					else if (entityName.startsWith("#"))
						textBuffer.append((char) Integer.parseInt(entityName.substring(1)));
					else if (entityName.equals("copy"))
						textBuffer.append('\u00A9');
					else if (entityName.equals("reg"))
						textBuffer.append('\u00AE');
					else if (entityName.equals("trade"))
						textBuffer.append('\u2122');
					else if (entityName.equals("nbsp"))
						textBuffer.append('\u00A0');
					else
					{
						throwParseError("Unknown entity: &" + entityName + ";", line, col);
					}
				}
				else
				{
					entityBuffer.append((char) c);
				}

			}

			//empty element (no end tag)
			else if (state == ST_EMPTYELEM)
			{
				// tag is still null when '/' came straight after the name as in "<br/>", and is
				// already set when attributes came first, as in "<img src='x'/>".
				if (tag == null)
				{
					tag = textBuffer.toString();
				}

				if (c == '>')
				{
					// An empty element gets a start and an end callback in a row and does not
					// change tagLevel.
					handler.startElement(screen, tag, attrs, storeName);
					handler.endElement(screen, tag, storeName);

					// An empty element as the root, with tagLevel still zero, ends the document
					// here.
					if (tagLevel == 0)
					{
						handler.endDocument(screen, storeName);
						return;
					}

					textBuffer.setLength(0);
					tag = null;
					attrs = new Hashtable();
					state = popState(stateStack);
				}
				else
				{
					throwParseError("Expected > for tag: <" + tag + "/>", line, col);
				}
			}

			//reading element name
			else if (state == ST_ELEM)
			{
				if (c == '>')
				{
					//rest of the tag name. May be the whole name.
					if (tag == null)
					{
						tag = textBuffer.toString();
					}
					textBuffer.setLength(0);
					++tagLevel;

					handler.startElement(screen, tag, attrs, storeName);

					tag = null;
					attrs = new Hashtable();
					state = popState(stateStack);
				}
				else if (c == '/')
				{
					state = ST_EMPTYELEM;
				}
				else if (c == '-' && textBuffer.toString().equals("!-"))
				{
					state = ST_COMMENT;
				}
				else if (c == '[' && textBuffer.toString().equals("![CDATA"))
				{
					state = ST_CDATA;
					textBuffer.setLength(0);
				}
				else if (c == 'E' && textBuffer.toString().equals("!DOCTYP"))
				{
					textBuffer.setLength(0);
					state = ST_XML;
				}
				else if (AdForm.isWhitespace((char) c))
				{
					tag = textBuffer.toString();
					textBuffer.setLength(0);
					state = ST_ATTR;
				}
				else
				{
					textBuffer.append((char) c);
				}

			}

			//inside quoted attribute value String
			else if (state == ST_ATTR_VALUE)
			{
				// A value ends only on the same quote that opened it; the value is stored under
				// the attribute name, and a repeated name keeps the last value.
				if (c == quoteType)
				{
					//end of value
					attrValue = textBuffer.toString();
					textBuffer.setLength(0);
					attrs.put(attrName, attrValue);
					state = ST_ATTR;
				}
				else if (" \r\n\t".indexOf(c) >= 0)
				{
					//translate white space char to plain space
					textBuffer.append(' ');
				}
				else if (c == '&')
				{
					// The decoded entity character is appended to textBuffer, which is the value
					// being read, because ST_ATTR_VALUE is restored afterwards.
					stateStack.push(new Integer(state));
					state = ST_ENTITY;
					entityBuffer.setLength(0);
				}
				else
				{
					textBuffer.append((char) c);
				}
			}

			//after '='; expecting the opening quote, skip whitespace
			else if (state == ST_ATTR_EQUALS)
			{
				// Values must be quoted; an unquoted value such as size=5 raises a parse error.
				if (c == '\"' || c == '\'')
				{
					quoteType = c;
					state = ST_ATTR_VALUE;
				}
				else if (AdForm.isWhitespace((char) c))
				{
					//continue
				}
				else
				{
					throwParseError("Error in attribute processing", line, col);
				}
			}

			//reading attribute
			else if (state == ST_ATTR_NAME)
			{
				// Attribute names keep their case, so handlers look attributes up in lower case,
				// such as "href".
				if (AdForm.isWhitespace((char) c))
				{
					//end of attr name
					attrName = textBuffer.toString();
					textBuffer.setLength(0);
					state = ST_ATTR_SEP;
				}
				else if (c == '=')
				{
					//end of attr name
					attrName = textBuffer.toString();
					textBuffer.setLength(0);
					state = ST_ATTR_EQUALS;
				}
				else
				{
					textBuffer.append((char) c);
				}
			}

			//reading whitespace after attributes name, expecting '='
			else if (state == ST_ATTR_SEP)
			{
				if (c == '=')
				{
					state = ST_ATTR_EQUALS;
				}
				else if (AdForm.isWhitespace((char) c))
				{
					// continue
				}
				else
				{
					//attr is not followed by = (incorrect xml)
					throwParseError("Error in attribute processing.", line, col);
				}
			}

			//after an attribute, before beginning of next attrib
			else if (state == ST_ATTR)
			{
				if (c == '>')
				{
					// Same result as '>' in ST_ELEM, but here the name was stored in tag when the
					// first whitespace was read.
					state = popState(stateStack);
					handler.startElement(screen, tag, attrs, storeName);
					++tagLevel;
					tag = null;
					attrs = new Hashtable();
				}
				else if (c == '/')
				{
					state = ST_EMPTYELEM;
				}
				else if (AdForm.isWhitespace((char) c))
				{
					continue;
				}
				else
				{
					state = ST_ATTR_NAME;
					textBuffer.append((char) c);
				}
			}
		}

		// Input that ends before the root element is closed is an error, and endDocument is then
		// never called.
		if (state == ST_EOF)
		{
			handler.endDocument(screen, storeName);
		}
		else
		{
			throwParseError("missing end tag", line, col);
		}

	}

	private static void throwParseError(String message, int line, int col) throws Exception
	{
		throw new Exception(message + " near line " + line + ", column " + col);
	}// end throwParseError()

	// statics **************************************************

	public final static boolean equalsIgnoreCase(String s1, String s2)
	{
		// Both strings must be non-null; a null s1 throws, and a null s2 throws as well.
		return s1.toLowerCase().equals(s2.toLowerCase());
	}

	  private final static byte[] readStream(Gauge g, InputStream is, int nominalSize)
	    throws IOException
	  {
	    // Reads until end of stream with a nominalSize buffer; the gauge label only shows that
	    // data is arriving, not how much.
	    ByteArrayOutputStream baos = new ByteArrayOutputStream(nominalSize);
	    byte[] buf = new byte[nominalSize];
	    int ret;
	    
	    while ((ret = is.read(buf)) != -1)
	    {
	      baos.write(buf, 0, ret); 
	      if (g != null)
	      {
	        g.setLabel("Downloading");
	      }
	    }
	
	    return baos.toByteArray();    
	  }

	public final static byte[] download(String url)
		throws IOException
	{
		// Fetches without a progress gauge and with GET, since postData is null.
		return fetch(null, url, null);
	}

	public final static byte[] fetch(Gauge g, String url, String postData)
		throws IOException
	{
		Connection connection = null;
		InputStream in = null;
		OutputStream out = null;

		if (url == null) throw new IOException("null url");

		try
		{
			if (url.startsWith("http://"))
			{
				if (g != null) g.setLabel("Connecting");

				HttpConnection http;
				if (postData == null)
				{
					// The third argument asks for timeout exceptions; a request that has post data
					// opens READ_WRITE, switches to POST and writes the body before the response
					// code is read.
					connection = Connector.open(url, Connector.READ, true);
					http = (HttpConnection) connection;
				}
				else
				{
					connection = Connector.open(url, Connector.READ_WRITE, true);
					http = (HttpConnection) connection;
					http.setRequestMethod(HttpConnection.POST);
					http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					out = ((OutputConnection)http).openDataOutputStream();
					out.write(postData.getBytes());
				}

				int resp = http.getResponseCode();
				// Each redirect recurses with the new Location; the finally block still closes
				// this connection after the nested call returns.
				if (resp == HttpConnection.HTTP_MOVED_PERM || resp == HttpConnection.HTTP_MOVED_TEMP)
				{
					String location = http.getHeaderField("Location");
					if (location == null) throw new IOException("Location field missing in redirect");
					// follow the redirect with the same post data
					return fetch(g, location, postData);
				}

				if (resp == HttpConnection.HTTP_OK)
				{
					int length = (int) http.getLength();
					if (g != null) g.setLabel("Downloading : " + url);

					in = http.openInputStream();
					
					return readStream(g, in, 256);
				} 
				else if (resp == 100) 
				{
					// 100 Continue: the headers follow in the body
					int length = (int) http.getLength();
					if (g != null) g.setLabel("Downloading : " + url);

					in = http.openInputStream();

					// The header lines are read as characters until a line of at most one
					// character, such as the lone '\r' left by a blank "\r\n" line; trim removes
					// that '\r' from each value.
					InputStreamReader aStream = new InputStreamReader(in);
					Hashtable headerInfo = new Hashtable();
					StringBuffer textBuffer = new StringBuffer(50);
					int ch ; 
					while ((ch = aStream.read()) != -1) 
					{
						if (ch == '\n')// indicate end of line
						{
							if (textBuffer.length() <= 1)
							{
								break; //exit
							}
							String thisHeader = textBuffer.toString();
							textBuffer.setLength(0);
							int splitAt = thisHeader.indexOf(':');
							
							//set the values into the header object
							if (splitAt > 0)
							{
								headerInfo.put(thisHeader.substring(0,splitAt).trim(),thisHeader.substring(splitAt+1).trim());
							}
						} 
						else
						{
							textBuffer.append((char) ch);
						}
					}
					
					String slength = (String)headerInfo.get("Content-Length"); // We are expecting the content length in bytes
					if (slength != null) 
					{
						try 
						{// string to long
							// If Content-Length cannot be parsed, length keeps http.getLength(),
							// which may be -1; the read loop then does not run and an empty array
							// is returned.
							length = (int)Long.parseLong(slength);
						} 
						catch (Exception e) 
						{
							// keep the length reported by the connection
						}

						int incomingCount = 256;
						// Math.max keeps the initial capacity non-negative when length is -1 or 0.
						ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(0, Math.min(length, incomingCount)));
						byte[] rbuf  = new byte[incomingCount];
						int total = 0;
						while (total < length) 
						{
							// Reads one byte at a time and stops after length bytes or at end of
							// stream, whichever comes first.
							int b = in.read();
							if (b == -1)
							{
								break;
							}
							total++;
							baos.write(b);
							  
							if (g != null)
							{
								g.setLabel("Downloading");
							}

						}
						return baos.toByteArray(); 
					} 
					else // Content-Length not found,
					{
						return null;
					}
				}
				else
				{
					throw new IOException(url + ": " + resp + ": " + http.getResponseMessage());
				}
			}
			else
			{
				if (g != null) g.setLabel("Connecting " + url);

				in = loaderClass.getResourceAsStream(url);

				// getResourceAsStream returns null for a missing resource, which becomes an
				// IOException here.
				if (in == null)
				{
					throw new IOException("Cannot download from web or jar file: " + url);
				}

				if (g != null) g.setLabel("Reading " + url);
				return readStream(g, in, 256);
			}
		}
		catch (ClassCastException cce)
		{
			// Connector.open can return a connection that is not an HttpConnection, which makes
			// the cast fail.
			throw new IOException("Invalid http url: " + url);
		}
		finally
		{
			// Runs on every return path, including the redirect recursion and errors, and ignores
			// close failures.
			if (connection != null)
				try {
					connection.close();
				} catch (IOException ioe) {
				}

			if (in != null)
				try {
					in.close();
				} catch (IOException ioe) {
				}

			if (out != null)
				try {
					out.close();
				} catch (IOException ioe) {
				}
		}
	}//download


	/**
	 * Starts threaded loading.
	 * @param screen form that will show the resulting page
	 * @param url URL of document to be downloaded for display in form. 
	 * Also used to resolve relative image urls.
	 * @param input stream the document is read from
	 */
	public static final AdUtil startLoading(AdForm screen, String url, InputStream input)
		throws IOException, Exception
	{
			// The returned handler only has its URL set; the loader created below holds the form
			// and stream and passes them to the static instance from run.
			instance = new AdUtil();
			instance.setUrl(url);

			try
			{
			AdUtil loader = new AdUtil(screen, url, input);
			loaderThread = new Thread(loader);
			loaderThread.start();
			}
			catch (Exception ex)
			{
				throw ex;
			}
			
			return instance;
	}

	private static final void handleAction(AdForm form, AdUtil loader, String action, String storeName, String data)
	{
		if (action == null) return;

		// Action names are matched without regard to case; an unknown action does nothing.
		if ( equalsIgnoreCase(action, "creaters"))
		{
			if (data == null) return;
			if (storeName == null) return;

			RecordStore rs = null;
			try
			{
				rs = RecordStore.openRecordStore(storeName, true);
				byte[] dataBytes = data.getBytes();

				// The data is always kept in record 1: an empty store, whose next id is 1, gets it
				// added, and otherwise record 1 is overwritten.
				if (rs.getNextRecordID() == 1) 
				{
					rs.addRecord(dataBytes, 0, dataBytes.length);
				} 
				else 
				{
					rs.setRecord(1, dataBytes, 0, dataBytes.length);
				}
			}
			catch (RecordStoreException rse)
			{
				rse.printStackTrace();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				if (rs != null)
					try { rs.closeRecordStore(); } catch (Exception ex) {}
			}
		}
		else if(equalsIgnoreCase(action, "deleters"))
		{
			if (storeName == null) return;

			try
			{
				// A store that does not exist makes deleteRecordStore throw, and that is ignored
				// here.
				RecordStore.deleteRecordStore(storeName);
			}
			catch (RecordStoreException rse)
			{
			}
		}
		else if(equalsIgnoreCase(action, "loginsuccess"))
		{
			// loader is the handler instance passed in from startElement, so loggedIn is set on
			// the object the caller received from startLoading.
			loader.loggedIn = true;
			form.append("\n");
			form.addCommand(form.continueStartCommand);
		}
	}


	//fields & methods implementing AdResultHandler *************************

	// The Url
	public String getUrl()
	{
		return url;
	}

	/**
	* Given a url from a link or image tag, resolve it to be a full path, by
	* adding it to the current doc url if necessary.
	*/
	public String resolveUrl(String urlString)
	{
		if (urlString == null) return null;
		// Any other URL that contains a scheme, such as "mailto:x", is returned unchanged.
		if (urlString.startsWith("http://")) return urlString;
		if (urlString.indexOf(':') >= 0) return urlString;

		String docUrl = getUrl();
		if (docUrl == null) return urlString;
		
		if (urlString.indexOf('/') == 0)
		{
			if (docUrl.startsWith("http://"))
			{
				String temp = docUrl.substring(7);
				int idx = temp.indexOf('/');
				if (idx != -1) temp = temp.substring(0, idx);
				return "http://" + temp + urlString;
			}
			else return urlString;
		}


		int idx = docUrl.lastIndexOf('?');
		if (idx != -1) docUrl = docUrl.substring(0, idx);

		if (docUrl.startsWith("http://"))
		{
			idx = docUrl.lastIndexOf('/');
			if (idx != -1) return docUrl.substring(0, idx) + "/" + urlString;
		}
		// Relative URLs against a document that is not http, such as a jar path, are returned
		// unchanged.
		return urlString;
	}// resolveUrl()

	public void setUrl(String location)
	{
		url = location;
	}

	public void startElement(AdForm form, String tag,
						   Hashtable attrs, String storeName)
		throws Exception
	{

		// Tags are stored in upper case, so the contains and peek checks elsewhere compare against
		// names such as "A", "BODY" and "OPTION".
		tag = tag.toUpperCase();
		tagStack.push(tag);
		attrStack.push(attrs);

		//line breaks for br and p tags
		if ( equalsIgnoreCase(tag, "br") || equalsIgnoreCase(tag, "p") ) 
		{ 
			// This same guard appears in every output path: nothing is appended once the form is
			// destroyed or while storeName is "saving".
			if (!form.destroyed && (storeName == null || (storeName != null && !equalsIgnoreCase(storeName, "saving"))))
				form.append(" \n");
		}
		else if ( equalsIgnoreCase(tag, "form") )
		{
			String formName = (String) attrs.get("name");
			String formAction = resolveUrl((String) attrs.get("action"));
			String formMethod = (String) attrs.get("method");

			currentForm = new  FormSubmitListener(form, formName, formMethod, formAction);
			new  FormSubmitListener(form, formName, formMethod, formAction);
		}
		else if ( equalsIgnoreCase(tag, "input") )
		{
			String inputType = (String) attrs.get("type");
			String inputName = (String) attrs.get("name");
			String inputValue = (String) attrs.get("value");
			String inputSizeStr = (String) attrs.get("size");
			String inputMaxLengthStr = (String) attrs.get("maxlength");

			// The field is still recorded in currentForm when it isn't shown, so a form being
			// saved keeps its fields.
			FormField f = new FormField(currentForm, form, inputName, inputType, inputValue, inputMaxLengthStr);
			if (f.item != null && !form.destroyed && (storeName == null || (storeName != null && !equalsIgnoreCase(storeName, "saving"))))
			{
				form.append(f.item);
			}
			if (currentForm != null)
				currentForm.fields.addElement(f);

		}
		else if ( equalsIgnoreCase(tag, "img") )
		{
			byte[] data = null;

			String imgSource = resolveUrl((String) attrs.get("src"));
			if (!form.destroyed)
			{
				// With a store, the image comes from a record: imageCount is increased first, so
				// the first image reads record 6 and the second reads record 7.
				if (storeName != null) // get from recordstore
				{
					if (equalsIgnoreCase(storeName, "saving") == false)
					{
						if (form.getWidth() > 176)
							form.append(" ");
							
						imageCount++;
						
						// read the stored image, download it if it is missing
						RecordStore rs = null;
						try
						{
							rs = RecordStore.openRecordStore(storeName, false);
							try 
							{
								data = rs.getRecord(imageCount + 6 - 1);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							finally
							{
								if (rs != null)
									rs.closeRecordStore();
								rs = null;
							}
							
							// If the record could not be read, data stays null and the image is
							// downloaded instead.
							if (data == null)
								data = download(imgSource);
								
						}
						catch (Exception e)
						{
							if (rs != null)
								rs.closeRecordStore();
							e.printStackTrace();
						}
					}
					
					System.out.println("Ad Loaded");
					// This is set for every image when a store is in use, including while
					// "saving", even though no record is read then.
					AdFetcher.ready = true;
				}
				else
				{
					data = download(imgSource);
				}
			}


			if (!form.destroyed && (storeName == null || (storeName != null && !equalsIgnoreCase(storeName, "saving"))) && data != null)
			{

				int appearanceMode = Item.PLAIN;
				String imgHref = "";

				inLink = false;
				// Any enclosing link draws the image as a hyperlink, but a link command is
				// attached only when inLink is true.
				if (tagStack.contains("A"))
				{
					try
					{
						// IMG is already on top of the stack, so size()-2 is its parent element;
						// the exception path covers a stack that is too short.
						if ( tagStack.elementAt(tagStack.size()-2).equals("A") )
							inLink = true;
					}
					catch (Exception e)
					{
						inLink = false;
					}
					appearanceMode = Item.HYPERLINK;
					// lastIndexOf finds the innermost open link, and the same index gives its
					// attributes in attrStack.
					int thishref = tagStack.lastIndexOf("A");

					if( thishref >= 0 && thishref < attrStack.size())
					{
						Hashtable hashAttrs = (Hashtable) attrStack.elementAt(thishref);

						if (hashAttrs != null)
						{
							imgHref = (String) hashAttrs.get("href");
						}
					}

				}

				// finally draw the image
				Image img = Image.createImage(data, 0, data.length);
				Item itemImg = new ImageItem("", img, Item.LAYOUT_DEFAULT, "", appearanceMode);

				// clickable image only if it is directly inside a link
				if (imgHref != null && inLink)
				{
					imgHref = resolveUrl(imgHref);
					itemImg.setDefaultCommand(form.clickCommand);
					itemImg.setItemCommandListener(new LinkCommandListener(form, imgHref, ""));
				}
					
				form.append(itemImg);
			}//if img

		}
		else if ( equalsIgnoreCase(tag, "select"))
		{

			String inputName = (String) attrs.get("name");
			// The select is only added to the form when its end tag arrives, after the option text
			// has been collected.
			currentSelect = new FormField(currentForm, form, inputName, "select", "", "");

		}
		else if ( equalsIgnoreCase(tag, "option"))
		{
			optionValue = (String) attrs.get("value");
			// Concatenation turns a missing attribute into the string "null" and a present one
			// into its value.
			optionSelected = "" + attrs.get("selected");
		}
		else if (equalsIgnoreCase(tag, "hovr"))
		{
			String action = (String) attrs.get("action");
			String storeActionName = (String) attrs.get("recordstore");
			String data = (String) attrs.get("value");

			// Sets the ads flag on the form, then passes the same action to handleAction with the
			// recordstore and value attributes.
			if (action != null && equalsIgnoreCase(action, "loginsuccess"))
			{
				form.adsEnabled = true;
			}
			
			handleAction(form, this, action, storeActionName, data);
		}
		
	}

	public void endElement(AdForm form, String tag, String storeName)
		throws Exception
	{

		tag = tag.toUpperCase();

		String stackTop = (String) tagStack.peek();
		// A mismatch throws out of the parser, so unclosed inner tags such as "<b><i></b>" end the
		// whole parse.
		if ( !tag.equals(stackTop) )
		{
			System.out.println("Tag not closed  --"+stackTop+"  "+tag);
			throw new RuntimeException("Tag not closed  --"+stackTop+"  "+tag);
		}

		if ( tag.equals("FORM") )
		{
			currentForm = null;
		}
		else if (tag.equals("SELECT"))
		{
			if (!form.destroyed && (storeName == null || (storeName != null && !equalsIgnoreCase(storeName, "saving"))))
				currentSelect.addToForm(currentForm, form);

			currentSelect = null;
		}
		else
		{
			if (tag.equals("P") && !form.destroyed && (storeName == null || (storeName != null && !equalsIgnoreCase(storeName, "saving"))))
				form.append("\n");
		}

		// Both stacks are popped together to keep the tag indices and attribute indices in step.
		tagStack.pop();
		attrStack.pop();

	}// endElement()

	public void startDocument(AdForm form, String storeName) throws Exception
	{

		tagStack = new Stack();
		// The form is emptied only when this page is to be shown; when "saving", what is already
		// on screen stays.
		if (!form.destroyed && (storeName == null || (storeName != null && !equalsIgnoreCase(storeName, "saving"))))
		{
			form.deleteAll();
			long freemem = Runtime.getRuntime().freeMemory();
			// Asks for garbage collection when free memory is below 2048000 bytes.
			if (freemem < 2048000)
				Runtime.getRuntime().gc();
		}

		tagStack = new Stack();
		attrStack = new Stack();
		pageTitle = null;
	}

	public void endDocument(AdForm form, String storeName) throws Exception
	{
		// Dropping the stacks frees the parsed state; pageTitle is null here when the page had no
		// TITLE text.
		tagStack = null;
		attrStack = null;
		currentForm = null;
		form.setTitle(pageTitle);
		pageTitle = null;
		
		long freemem = Runtime.getRuntime().freeMemory();
		if (freemem < 2048000)
			Runtime.getRuntime().gc();

	}


	public void characters(AdForm form, String text, String storeName)
	{

		// Text that arrives before the first element, or after the document has ended, is ignored.
		if (tagStack.isEmpty())
			return;

		if("TITLE".equals( tagStack.peek() ) )
		{
			pageTitle = text;
		}
		// Option text becomes an entry of the open select together with the value and selected
		// attributes saved at the option start tag.
		if ( tagStack.peek().equals("OPTION"))
		{
			if (currentSelect != null)
				currentSelect.addOption(text, optionValue, optionSelected);
		}
		// is this event in a body tag?
		else if ( tagStack.contains("BODY") )
		{

			String eventWhitespace = collapseWhitespace(text);

			int style = Font.STYLE_PLAIN;

			boolean linkDo = false;
			if ( tagStack.contains("A") ) { linkDo = true; }

			if ( tagStack.contains("B") ) { style |= Font.STYLE_BOLD; }
			if ( tagStack.contains("U") ) { style |= Font.STYLE_UNDERLINED; }
			if ( tagStack.contains("I") ) { style |= Font.STYLE_ITALIC; }

			Font f = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM);
	
			// After whitespace is collapsed and trimmed, a run such as "  a \n b  " becomes "a b".
			StringItem t = new StringItem(null, eventWhitespace.trim(), ((!linkDo) ? StringItem.PLAIN : StringItem.HYPERLINK) );


			t.setLayout(Item.LAYOUT_LEFT);
			t.setFont(f);

			
			if (linkDo == true)
			{
				// The innermost enclosing "A" supplies href and target; a link without href is
				// drawn as a hyperlink but gets no command.
				int thisHrefTagPos = tagStack.lastIndexOf("A");

				if( thisHrefTagPos >= 0 && thisHrefTagPos < attrStack.size())
				{
					Hashtable h = (Hashtable) attrStack.elementAt(thisHrefTagPos);

					if (h != null)
					{
						
						String href = (String) h.get("href");
						String target = (String) h.get("target");
						t.setLayout(Item.LAYOUT_LEFT);
						
						if (href != null)
						{
							href = resolveUrl(href);
							t.setDefaultCommand(form.clickCommand);
							t.setItemCommandListener(new LinkCommandListener(form, href, target));
						}
					}
				}
			}

			if (!form.destroyed && (storeName == null || (storeName != null && !equalsIgnoreCase(storeName, "saving"))))
				form.append(t);	
		
		} //if ( tagStack.contains("BODY") )

	} // characters

	public static final String collapseWhitespace(String s)
	{

		int length = s.length();
		StringBuffer out = new StringBuffer(length);
		// Starting as if a space had been seen drops leading whitespace; the inner loop collapses
		// each later run to one space, so "  a \n b  " becomes "a b " with one trailing space.
		boolean prevIsSpace = true;

		for (int cnt = 0; cnt < length; ++cnt)
		{
			char ch = s.charAt(cnt);
			boolean isSpace = AdForm.isWhitespace(ch);

			if (prevIsSpace)
			{
				if (!isSpace)
				{
					out.append(ch);
					prevIsSpace = false;
				}
			}
			else
			{
				if (isSpace)
				{
					out.append(' ');
					// if we have multiple whitespaces, eat them
					while ((cnt + 1 < length) && (AdForm.isWhitespace(s.charAt(cnt + 1)))) 
					{
						cnt++;
					}
				}
				else
				{
					out.append(ch);
				}
			}

		}

		return out.toString();

	}// collapseWhitespace()


	public void run()
	{
 
		try
		{	
			// Parsing waits until AdFetcher's fetch thread, if any, has finished.
			Thread t = AdFetcher.fetchThread;
			if ( t != null) t.join();
  
			// Callbacks go to the static instance, not to this loader; without a store name parse
			// is used, which prints parse errors itself.
			if (storeName == null)
				parse(screen, instance, new InputStreamReader(input));
			else
				parseDocument(screen, instance, new InputStreamReader(input), storeName);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}


	/**
	 * Leaves storeName null, so run uses the plain parse path and images are downloaded.
	 */
	public AdUtil(AdForm screen, String url, InputStream input)
	{
		this.screen = screen;
		this.sourceUrl = url;
		this.input = input;
		imageCount = 0;
	}

	public AdUtil(AdForm screen, String url, InputStream input, String storeName)
	{
		this.screen = screen;
		this.sourceUrl = url;
		this.input = input;
		this.storeName = storeName;
		imageCount = 0;
	}

 
	public  AdUtil()
	{
	}

	/**
	 * Same as startLoading, except that the loader carries storeName, so images and hovr actions
	 * use RecordStore and "saving" stops output.
	 */
	public static final AdUtil startLoadingWithStore(AdForm screen, String url, InputStream input, String storeName)
		throws IOException, Exception
	{
			instance = new AdUtil();
			instance.setUrl(url);

			try
			{
			AdUtil loader = new AdUtil(screen, url, input, storeName);
			loaderThread = new Thread(loader);
			loaderThread.start();
			}
			catch (Exception ex)
			{
				throw ex;
			}
			
			return instance;
	}
		


}
