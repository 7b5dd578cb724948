package cydarex.jrun.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *
 * HTMLTools is a library of routines to make handling HTML documents
 * easier.
 *
 * <P> A few of the routines, such as postForm() and getForm(),
 * are simple and do not handle every case an actual
 * programming project may need.</p>
 *
 *
 */
public class HTMLTools 
{

    /**
     * Matched case-sensitively by getCharEncoding.
     */
    private static final String CHAR_ENCODING_KEY = "charset=";


    /**
     *
     * Copies the document at the given URL to a file.
     *
     * @param url 
     * @param filename
     *
     */

    public static void copyURLToFile(String url, String filename) throws MalformedURLException, IOException { 

	DataInputStream  inStream=null;
	FileOutputStream outStream=null;

	URLConnection conn = new URL(url).openConnection();
	conn.connect();
	InputStream c = conn.getInputStream();
	File outfile = new File(filename);

	try { 
	    inStream = new DataInputStream(c);

	    outStream = new FileOutputStream(outfile);

	    // URLConnection's stream holds the document without the HTTP header, so
	    // every byte is written, from the first one on.
	    while (true) { 
		// readByte throws EOFException at end of stream; that is the loop's only normal exit.
		outStream.write(inStream.readByte());
	    }
	} 
	catch (EOFException e) {  // this invariably gets thrown at the end of the stream
	}
	catch (IOException e) { 
	    // Other I/O errors are printed, not rethrown, and the partly written file is kept.
	    System.out.println("copyURLToFile: " +  e);
	}
	finally { 
	    if (inStream != null) { 
		try {
		    inStream.close();
		}
		catch (IOException e) { }
	    }
	    if (outStream != null) { 
		try {
		    outStream.close();
		}
		catch (IOException e) { }
	    }
	}
    }


    /**
     *
     * Copies the document at the given URL to a string.
     * On failure, returns "Error: " followed by the exception.
     *
     * @param url  
     *
     * @return Document at URL
     * 
     */

    public static String copyURLToString(String url) {
	StringBuffer newstring = new StringBuffer();   
	String line=null;
	BufferedReader c = null;

	try {  

	    URLConnection req = new URL(url).openConnection();

	    // The text is decoded in the charset that the Content-Type names, by default ISO-8859-1.
	    c = new BufferedReader(new InputStreamReader(req.getInputStream(), getCharEncoding(req.getContentType())));

	    // readLine strips line terminators, and each line is rejoined with CR LF whatever the
	    // source used.
	    while ((line = c.readLine()) != null) {
		newstring.append(line + "\r\n");
	    }

	} catch (Exception e) {
	    // Callers can detect failure only by the "Error: " prefix.
	    return "Error: " + e.toString();

	} finally {
	    if (c != null) try { c.close(); } catch (IOException e) { }
	}

	return newstring.toString();
    }


    /**
     *
     * Extracts the character encoding type from a Content-Type
     * header value. If no encoding specified, returns the default:
     * ISO-8859-1.
     * 
     * @param contentTypeString    Content-Type value
     * @return charset  character encoding
     * 
     */
    public static String getCharEncoding(String contentTypeString) {

	if (contentTypeString == null || contentTypeString.indexOf(CHAR_ENCODING_KEY) == -1) {
	    return "ISO-8859-1";
	}

	// For "text/html; charset=UTF-8; x=y" the result is "UTF-8". Quotes or spaces around the value
	// are kept.
	int end, start = contentTypeString.indexOf(CHAR_ENCODING_KEY) + CHAR_ENCODING_KEY.length();
	String fromStart = contentTypeString.substring(start);

	if ((end = fromStart.indexOf(";")) > -1) {
	    return fromStart.substring(0, end);
	} else return fromStart;
    }


    /**
     *
     * Gets an HTML document via a method similar to a form with GET
     * data.  All data names
     * and values are appropriately encoded for URLs.  This call is 
     * blocking, so only use it when you need to make sure the 
     * HTML is returned.  If you need your program to run while 
     * the form is being submitted, write your own code similar
     * to this routine and run it within a thread.
     *
     * <P> This routine calls copyURLToString.</p>
     * 
     * @param url base URL
     * @param ht Hashtable with keys being form names, values being form values
     * 
     */

    public static String getForm(String url, Hashtable ht) {

	// firstPair is true only before the first pair, so '&' goes between pairs and never before the
	// first one.
	boolean firstPair=true;
	String key, value, getdata="";
	
	for (Enumeration e = ht.keys(); e.hasMoreElements() ;)  {

	    key = (String) e.nextElement();
	    // Keys and values must be Strings. Pair order follows the Hashtable's enumeration order.
	    value = (String) ht.get(key);

	    if (firstPair==false)
		getdata += "&";

	    getdata += urlEncode(key) +"="+ urlEncode(value);

	    if (firstPair==true)
		firstPair=false;

	}

	// With an empty table the URL still ends in '?'.
	return copyURLToString(url+"?"+getdata);
    }


    /*
     * Method used in parsing that returns value in hex of hex string 
     */

    private static int hexit(char c) {
	if ( c >= '0' && c <= '9' )
	    return c - '0';
	if ( c >= 'a' && c <= 'f' )
	    return c - 'a' + 10;
	if ( c >= 'A' && c <= 'F' )
	    return c - 'A' + 10;
	return 0;      /* shouldn't happen, we're guarded by isHexit() */
    }


    /*
     * Method used in parsing that returns true if you have a hexit 
     */

    private static boolean isHexit(char c) {
	String legalHexChars = "0123456789abcdefABCDEF";
	return (legalHexChars.indexOf( c ) != -1);
    }


    /**
     *
     * Method to parse a query string and return a hashtable full of 
     * the keys and values from each key/value pair.  This is
     * useful for processing form data.  Handles URL decoding.
     * 
     * @param query 
     * @return hashtable filled with query key/value pairs
     */
    public static Hashtable parseQueryString(String query) {
	StringBuffer sbuf    = null;
	Hashtable    hashtable = null;
	String       key, value;

	if (query == null)
	    throw new IllegalArgumentException();

	hashtable = new Hashtable();
	// One buffer is shared by every unescape call; unescape clears it first and returns its
	// contents as a String.
	sbuf = new StringBuffer();

	// StringTokenizer skips empty tokens, so "a=1&&b=2" yields two pairs.
	StringTokenizer st = new StringTokenizer(query, "&");
	while (st.hasMoreTokens()) {
	    String pair = st.nextToken();
	    // Only the first '=' splits the pair: "a=b=c" gives key "a" and value "b=c".
	    int pos = pair.indexOf('=');
	    if (pos == -1) {
		// No '=': the whole token is the key, with an empty value
		key = unescape(pair, sbuf);
		value = unescape("", sbuf);
	    } else {
		key = unescape(pair.substring(0, pos), sbuf);
		value = unescape(pair.substring(pos+1, pair.length()), sbuf);
	    }

	    // Values are String arrays in arrival order. A repeated key is copied into an array one
	    // element longer.
	    String[] oldValues;      
	    if (hashtable.containsKey(key)) {
		oldValues = (String[]) hashtable.get(key);
		String[] newValues = new String[oldValues.length + 1];

		for (int i = 0; i < oldValues.length; i++) {
		    newValues[i] = oldValues[i];
		}

		newValues[oldValues.length] = value;
		oldValues = newValues;
	    } else {
		oldValues = new String[1];
		oldValues[0] = value;
	    }

	    hashtable.put(key, oldValues);
	}

	return hashtable;    
    }


    /**
     *
     * Converts a list of key/value pairs in a string into
     * an array of values associated with that key (in a hashtable).
     * the value of each hashtable key is a vector.
     *
     * In a query string like "a=1&a=2&b=3", key "a" will have a value of Vector(1,2)
     * and "b" will have a value Vector(3).  Any key with multiple values
     * will have those values extracted and placed in the Vector.
     * The vector always has at least one element.  
     * This method will append more info onto the hashtable passed in by you.
     * If it contains the key already, then this method will append more values onto
     * the Vector associated with that key.
     *
     * <pre>
     *   Parse a string of form "a=1&b=2&c=dog" into its component values, 
     *   putting the pairs in a hash table.
     *   
     *     HTMLTools.parseValues(hashtable,
     *                         formstring, // also may be a query string
     *                         "/?&",
     *                         '=',
     *                         true);
     * </pre>
     *
     * 
     * @param hashtable hashtable to fill with a vector of values for each key
     * @param query formstring, in form key1=val1&key2=val2...
     * @param delimiters characters to use as delimiters between key/value pairs
     * @param nameValueSeparator character to use to divide key/value pairs
     * @param decodeValues if true, run names and values through urlDecode
     */
    public static void parseValues(Hashtable hashtable, String query, String delimiters, char nameValueSeparator, boolean decodeValues) {

	// A null table or query leaves the table untouched.
	if (query == null || hashtable == null) return;

	Enumeration e = new StringTokenizer(query, delimiters);

	while (e.hasMoreElements()) {

	    String pair = ((String) e.nextElement()).trim();
	    // Tokens that are blank after trimming are skipped.
	    if ((pair == null) || pair.equals("")) continue;

	    int separator = pair.indexOf(nameValueSeparator);

	    // A token without the separator is dropped, unlike in parseQueryString.
	    if (separator != -1) { 

		String name  = (decodeValues ? urlDecode(pair.substring(0, separator)) : pair.substring(0, separator));

		String value = "";

		// handles cases where there is nothing after the equal sign
		if ((separator >= pair.length()))  {
		    value = "";
		} else {
		    // For "a=" the substring is "", so the value is empty. Values are trimmed after
		    // decoding; names are not.
		    value = (decodeValues ? urlDecode(pair.substring(separator + 1)) : pair.substring(separator + 1)).trim();
		}

		Vector values=null;

		// If name is already in table, append this new value to that Vector
		// (blank values are not appended);
		// otherwise create a new Vector and add it to table.
		if (hashtable.containsKey(name)) {
		    // An existing entry must be a Vector, or this cast throws ClassCastException.
		    values = (Vector) hashtable.get(name);
		    if (value.equals("") == false)
			values.addElement(value);
		}
		else {
		    values = new Vector(1);
		    values.addElement(value);
		}

		hashtable.put(name, values);
	    }
	}

    }


    /**
     * HTMLTools.postForm()
     *
     * Uses java.net.URLConnection to simulate form submission
     * using the POST method.
     *
     * @param yoururl  The URL you wish to post to, specified
     *                 as a string
     * @param urldata  The URL encoded ASCII string of key=value
     *                 pairs that you wish to submit.
     *
     */

    public static String postForm(String yoururl, String urldata) {
	DataOutputStream printout = null;
	BufferedReader input = null;

	try {
	    // Send data
	    URL url = new URL(yoururl);

	    URLConnection conn = url.openConnection();
	    conn.setDoInput(true);
	    conn.setDoOutput(true);
	    conn.setUseCaches(false);
	    conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded"); 
 
	    // Create a new data stream, which is a subset of conn's OutputStream.
	    printout = new DataOutputStream(conn.getOutputStream());

	    // writeBytes keeps only the low byte of each char, so urldata must already be URL-encoded
	    // ASCII.
	    printout.writeBytes(urldata);
	    printout.flush ();
	    // The output is closed before getInputStream, which sends the request and reads the
	    // response.
	    printout.close ();
 
	    // Get response data
	    input = new BufferedReader(new InputStreamReader(conn.getInputStream(), getCharEncoding(conn.getContentType())));

	    String str;
	    StringBuffer newstring = new StringBuffer();

	    while (null != ((str = input.readLine()))) {
		// Lines are rejoined with LF, unlike copyURLToString, which uses CR LF.
		newstring.append(str + "\n");
	    }

	    input.close();
    
	    return newstring.toString();
	} 
	catch (Exception e) {
	    if (input != null) try { input.close(); } catch (IOException x) { }
	    if (printout != null) try { printout.close(); } catch (IOException x) { }
	    ByteArrayOutputStream b = new ByteArrayOutputStream(); 
	    PrintStream ps = new PrintStream(b); 
	    e.printStackTrace(ps);
	    ps.close();
	    byte data[] = b.toByteArray();

	    // The String(byte[], int) constructor with hibyte 0 maps each byte directly to a char.
	    return "Error: " + new String(data, 0);  
	}
    }


    /**
     *
     * Submits a form to an HTTP server and gets data back from it.
     * The data hashtable consists of keys and values.  The 
     * routine automatically
     * converts from ASCII to the URL-encoded format they'd be
     * sent as if they were called from a browser.
     *
     */

    public static String postForm(String url, Hashtable ht) {

	boolean firstPair=true;
	String key, value, urldata="";

	for (Enumeration e = ht.keys(); e.hasMoreElements();) {
	    key = (String) e.nextElement();
	    value = (String) ht.get(key);

	    if (firstPair == false) urldata += "&";

	    urldata += urlEncode(key) + "=" + urlEncode(value);

	    if (firstPair == true) firstPair = false;
	}

	return postForm(url, urldata);

    }


    /**
     * Posts form data using only java.net.Socket calls
     * instead of java.net.URLConnection. The HTTP response headers
     * are skipped and only the body is returned.
     */

    public static String postForm1(String yoururl, String urlData) {
	Socket s = null;
	try {
	    URL url = new URL(yoururl);
	    String myhost = url.getHost();
	    int myport = url.getPort();
	    // getFile() includes any query string.
	    String afile = url.getFile();
      
	    // getPort() returns -1 when the URL has no explicit port.
	    if (myport ==  -1) {
		myport=80;
	    }

	    // Open socket
	    s = new Socket(myhost, myport);

	    // Create data streams.
	    DataInputStream input = new DataInputStream(s.getInputStream());
	    DataOutputStream printout = new DataOutputStream(s.getOutputStream());
      
	    String postString = "POST " + afile + " HTTP/1.0\r\n" +
		"Content-type: application/x-www-form-urlencoded\r\n" + 
		"Content-length: " + urlData.getBytes().length + "\r\n" + 
		"\r\n";

	    printout.writeBytes(postString);
	    printout.writeBytes(urlData);

	    String str="";
	    String charset="ISO-8859-1";

	    StringBuffer newstring = new StringBuffer();

	    // Stops at the first empty line, which ends the HTTP headers.
	    while( (( str = input.readLine()) != null)&&(!str.equals(""))) {
		// The reason for this is that we want to skip the HTTP 
		// header and only get the actual HTML file.
		if (str.regionMatches(true, 0, "Content-type:", 0, 13)) charset = getCharEncoding(str);
	    }
	    // After normal headers, str is the empty separator line, so this appends nothing.
	    newstring.append(str); 

	    // The body is decoded in the charset of the Content-type header, by default ISO-8859-1.
	    BufferedReader body = new BufferedReader(new InputStreamReader(input, charset));
	    while ( (str = body.readLine()) != null) {
		newstring.append(str + "\n");
	    }

	    try { s.close(); } catch ( Exception e ) { }
	    return newstring.toString();
	} 
	catch (Exception e) {
	    if (s != null) try { s.close(); } catch (IOException x) { }
	    return "Error: " + e.toString();  
	}
    }





    /**
     * Method used in parsing that does the hex char escape decoding trick 
     */

    private static String unescape(String s, StringBuffer sbuf) {
	sbuf.setLength( 0 );
	for ( int i = 0; i < s.length(); ++i ) {
	    char c = s.charAt( i );
	    switch ( c ) {
	    case '+':
		sbuf.append( ' ' );
		break;
			
	    case '%':
				
		// Look for an embedded %u00A9 type string
		if (s.startsWith( "u", i + 1 )) {
			    
		    try {
			// %uXXXX reads four hex digits: "%u0041" gives 'A' and skips five more characters.
			sbuf.append((char)Integer.parseInt(
							   s.substring( i + 2, i + 6 ), 16 ));
			    
			i += 5;
		    } catch (RuntimeException e) {
			// Malformed or missing hex becomes IllegalArgumentException, which propagates
			// out of parseQueryString.
			throw new IllegalArgumentException();
		    }
		} else {
		    try {
			sbuf.append((char)Integer.parseInt(
							   s.substring( i + 1, i + 3 ), 16 ));
			i += 2;
		    } catch (RuntimeException e) {
			throw new IllegalArgumentException();
		    }
		}
		break;
				
	    default:

		sbuf.append( c );
		break;
	    }
	}
		
	return sbuf.toString();
    }

	

    /**
     *
     * Method to return a URL-decoded string.
     * Converts '+' to spaces and %hex-codes back into 
     * ascii character.
     * 
     * Also decodes unicode characters, which are represented
     * by a %uxxxx.
     * 
     * 
     * @param str  input string
     * @return decoded version of input string
     */

    public static String urlDecode(String str) {
	// Without '%', only '+' needs replacing.
	if (str.indexOf('%') == -1) {
	    return str.replace('+', ' ');
	} else {

	    int len = str.length();
	    StringBuffer result = new StringBuffer();

	    for (int i = 0; i < len; i++) {
		char c;
		if ((c = str.charAt(i)) == '+') {
		    result.append(' ');
		} else if ((c == '%') && (i+2 < len) && (str.charAt(i+1) != 'u')) {
		    char chi = str.charAt(i+1), clo = str.charAt(i+2);
		    if (isHexit(chi) && isHexit(clo)) {
			// For "%41": 4 * 16 + 1 = 65.
			result.append((char)((hexit(chi)*16) + hexit(clo)));
			i += 2;
		    } else {
			result.append(c);
		    }
		} else if ((c == '%') && (i+5 < len) && (str.charAt(i+1) == 'u')) {
		    char ch3 = str.charAt(i+2), ch2 = str.charAt(i+3), ch1 = str.charAt(i+4), ch0 = str.charAt(i+5);

		    if (isHexit(ch3) && isHexit(ch2) && isHexit(ch1) && isHexit(ch0)) {
			// For "%u00e9": (14 << 4) + 9 = 233.
			result.append((char)((hexit(ch3) << 12) + (hexit(ch2) << 8) + (hexit(ch1) << 4) + hexit(ch0)));
			i += 5;
		    } else {
			result.append(c);
		    }
		} else {
		    result.append(c);
		}
	    }
	    return result.toString();
	}
    } 

    /**
     *
     * Method to return a URL-encoded string.
     * 
     * @param str  input string
     * @return encoded version of input string
     */

    public static String urlEncode(String str) {

	// This URLEncoder overload uses the platform default charset and encodes spaces as '+'.
	return URLEncoder.encode(str);

    } 


}
