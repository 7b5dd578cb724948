/*
 * Runs a line-based script that edits properties files. parse_line splits each line into a command
 * word, a key and the rest as value, and executeScript applies the command to the
 * OrderedProperties currently loaded. A "file" command saves the current set and switches to
 * another file, starting an empty set if that file does not exist. The current set is saved again
 * when the script ends.
 */
package cydarex.jrun.install;

import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.UnixCrypt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
 * A class that can execute a set of commands within a script of property values.
 */
public class PropertyScript {

    /**
     * Reports in "name", line N form, using the reader's count of lines read so far; for a
     * continued line it points at the last physical line.
     */
    private static void execError(String fileName, LineNumberReader stdin, String message) 
    {
		System.err.println("\"" + fileName + "\", line " + stdin.getLineNumber() + ": " + message);
    }
    
    /**
     * Executes a script of commands.
     */
    public static void executeScript( String scriptName, String propFileName ) throws FileNotFoundException, IOException {
        LineNumberReader stdin = null;
        OrderedProperties currentFile = null;
        
        try {
            stdin = new LineNumberReader(new BufferedReader(new FileReader(scriptName)) );
            
            if (propFileName != null)
                currentFile = loadFileProperties(propFileName);
            
        } catch (FileNotFoundException fnfe) {
            // Only a missing script file or initial property file is handled here: a message is
            // printed and no command runs.
            if (stdin != null)
                stdin.close();
            System.err.println(scriptName + ": Cannot open file");
            System.err.println(fnfe.getMessage());
            return;
        }       

		StringBuffer commandBuffer = new StringBuffer(1024);
		StringBuffer keyBuffer = new StringBuffer(1024);
		StringBuffer valueBuffer = new StringBuffer(10240);
		
		String inputLine = null;
		while ((inputLine = stdin.readLine()) != null)
		{

		    // A trailing backslash joins the next physical line, with a newline in place of the
		    // backslash; this repeats while the joined line still ends in one.
		    while (inputLine.endsWith("\\"))
				inputLine = inputLine.substring( 0, inputLine.length() - 1) + "\n" + stdin.readLine();		
		    inputLine = inputLine.trim();

		    parse_line( inputLine, commandBuffer, keyBuffer, valueBuffer );
		    
		    String command = commandBuffer.toString();
		    String key = keyBuffer.toString();
		    String value = valueBuffer.toString();
		    
		    // A comment line starts with # in the command word; a blank line gives an empty
		    // command.
		    if (command.startsWith("#"))
				continue;
		    if (command.length() == 0)
				continue;
		    if (command.equalsIgnoreCase("file"))
		    {
				try
				{
					// The previous file is written back before switching, so its edits are kept. A
					// name that does not exist starts an empty set, and the next save creates that
					// file.
					if ( propFileName != null )
						saveOrderedProperties(currentFile, propFileName);
					propFileName = key;
					File f = new File( propFileName );
					if (f.exists())
				        currentFile = loadFileProperties(propFileName);
			        else
			            currentFile = new OrderedProperties();						
				} catch (FileNotFoundException f) {
				    execError( scriptName, stdin, propFileName + ": file not found" );
				    stdin.close();
				    return;
				}
				continue;
		    }
			
			// Every command other than file needs a loaded set. With no initial property file and
			// no earlier file command, the script stops here.
			if ( currentFile == null )
			{
				execError( scriptName, stdin, "\"file\" must be first command in script.");
				stdin.close();
				return;
			}

		    if (command.equalsIgnoreCase("replace") || command.equalsIgnoreCase("add"))
		        currentFile.put(key, value);
		    else if (command.equalsIgnoreCase("adduser"))	
		    {
				// adduser writes the same two entries as AddUser: the key is the user name and the
				// value is the plain password.
				currentFile.putProperty( "password.login." + key,
						UnixCrypt.crypt( key, value )
						);
				currentFile.putProperty( "permission.login." + key, "*");
		    }
			else if (command.equalsIgnoreCase("comment"))
		    {
				currentFile.putProperty(value + "\n", key, (String) currentFile.get(key));
		    }
			else if (command.equalsIgnoreCase("delete"))
		    {
				currentFile.remove(key);
		    }
			else if (command.equalsIgnoreCase("time"))
		    {
				// stores the current time with its 32-bit halves swapped and masked
				long i = 0xcafebabe;
				long time = System.currentTimeMillis();
				time = (time >>> 32 | time << 32) ^ i;
				currentFile.putProperty(key, String.valueOf(time));
		    }
            else if (command.equalsIgnoreCase("unplug"))            
            {
				// unplug servlet calls removeProperties with each listed pattern, and unplug ejb
				// only with ejb.*; any other key changes nothing.
				if (key.equalsIgnoreCase("servlet"))
				{
				    currentFile.removeProperties("servlet.*");
				    currentFile.removeProperties("webapp.*");
				    currentFile.removeProperties("session.*");
				    currentFile.removeProperties("jcp.*");
				    currentFile.removeProperties("web.*");
				    currentFile.removeProperties("jsp.*");
				    currentFile.removeProperties("jsprt.*");
				    currentFile.removeProperties("file.*");
				    currentFile.removeProperties("authentication.*");
				    currentFile.removeProperties("ssifilter.*");
				    currentFile.removeProperties("urlfilter.*");
				    currentFile.removeProperties("template.*");
				    currentFile.removeProperties("templatefilter.*");
				    currentFile.removeProperties("invoker.*");
				    currentFile.removeProperties("remote.*");
				}
				else if (key.equalsIgnoreCase("ejb"))
				    currentFile.removeProperties("ejb.*");
		    }
			else if (command.equalsIgnoreCase("clear"))
			{
				// clear keeps the key but sets its value to the empty string, whereas delete
				// removes the key entirely.
				currentFile.put(key, "");
			}
			else if (command.equalsIgnoreCase("append")) 
			{
				// Concatenates with no separator, so the value must carry its own comma, as in
				// ",x". A missing or empty property simply takes the value.
				String strValue = (String) currentFile.get(key);
				if ( strValue == null || strValue.length() == 0)
					currentFile.putProperty( key, value );
				else
					currentFile.putProperty( key, strValue + value);
			}
			else if (command.equalsIgnoreCase("ejb_append"))
			{
				String strValue = (String) currentFile.get(key);
				if ( strValue == null || strValue.length() == 0)
				{
					currentFile.putProperty( key, value );
				}
				else
				{
					// Traced: "{servlet.services},{ejb.services}" plus ",a" becomes
					// "{ejb.services},a,{servlet.services}". Every {servlet.services} token is
					// dropped and one is re-added at the end, and the leading comma is cut by
					// substring(1).
					strValue = strValue + value;
					int se = strValue.indexOf("{servlet.services}");
					int ejb = strValue.indexOf("{ejb.services}");
					if ( se != -1 && ejb != -1 && se < ejb)
					{
					    StringTokenizer st = new StringTokenizer(strValue, ",");
					    String newValue = "";
					    while (st.hasMoreTokens())
					    {
							String token = st.nextToken();
							if (!token.equals("{servlet.services}")) 
							{
							    newValue += ",";
							    newValue += token;
							}
					    }
					    newValue += ",";
					    newValue += "{servlet.services}";
					    strValue = newValue.substring(1);
					}
					currentFile.putProperty(key, strValue);
				}
			}
			else if ( command.equalsIgnoreCase("append_space"))
			{
				String strValue = (String) currentFile.get(key);
				if ( strValue == null || strValue.length() == 0)
				    currentFile.putProperty( key, value );
				else
				    currentFile.putProperty( key, strValue + " " + value);
			}
			else if (command.equalsIgnoreCase("token_remove"))
			{
				String strValue = (String) currentFile.get(key);
				if ( strValue != null && strValue.length() != 0)
				{
				    // Delimiters come back as tokens, so separators are kept. A match is dropped
				    // together with the token right after it, so removing b from "a,b,c" gives
				    // "a,c".
				    StringTokenizer st = new StringTokenizer(strValue, ",;: ", true);
				    String newValue = "";
				    boolean skip = false;
				    while (st.hasMoreTokens())
				    {
						String token = st.nextToken();
						if (!token.equals(value))
						{
						    if (!skip)
						        newValue += token;
						    else
								skip = false;
						}
						else
						{
						    skip = true;
						    continue;
						}
				    }
				    currentFile.putProperty(key, newValue);
				}
			}
			else if (command.equalsIgnoreCase("port"))
			{
			    // The value must hold "min,max". Without a comma, substring throws and the script
			    // ends with that exception. Otherwise the key stores scan's result, or "-1" on
			    // error.
			    String ports[] = new String[2];
			    ports[0] = value.substring(0, value.indexOf(","));
			    ports[1] = value.substring(value.indexOf(",") + 1);
			    currentFile.put(key, GetControlPort.scan(ports) );
			}
			else 
			{
			    execError( scriptName, stdin, "unknown command: " + command );
			}
		}
		// The file in use at the end is written even if no command changed it.
		if (propFileName != null) 
		    saveOrderedProperties( currentFile, propFileName );
		stdin.close();
    }
    
    /**
     * A missing file throws FileNotFoundException to the caller, which in the file command ends
     * the script.
     */
    private static OrderedProperties loadFileProperties(String fileName) throws FileNotFoundException, IOException {
		InputStreamReader r = new FileReader( fileName );
		OrderedProperties op = new OrderedProperties();
		op.load( r );
		r.close();	    	
        return op;
    }

    /**
     * Main method.     
     */
    public static void main(String[] args) throws FileNotFoundException, IOException {

        String propertyFileName = null;
        String scriptName = null;
        
        if ((args.length != 1) && (args.length != 2)) {
            System.err.println("Usage: java cydarex.jrun.install.propertyScript [property-file] script-file");
            return;
        }

        // One argument is the script alone; two are the property file followed by the script.
        if ( args.length == 1 ) {
            scriptName = args[0];
        } else {
            propertyFileName = args[0];
            scriptName = args[1];
        }
        
        executeScript( scriptName, propertyFileName );
	}

    /**
     * Splits on Character.isSpace (space, tab, newline, form feed, carriage return): the first
     * word is the command, the second the key, and everything after the following whitespace is
     * the value, inner spaces included. For example, "append_space path /opt/x y" gives key path
     * and value "/opt/x y". Missing parts leave their buffers empty.
     */
    private static void parse_line( String inputLine, StringBuffer commandBuffer, StringBuffer keyBuffer, StringBuffer valueBuffer )
    {
		StringBuffer line = new StringBuffer(inputLine);
		int i = 0;

		if (commandBuffer.length() > 0) commandBuffer.setLength(0);
		if (keyBuffer.length() > 0) keyBuffer.setLength(0);
		if (valueBuffer.length() > 0) valueBuffer.setLength(0);
		
		for ( ; i < inputLine.length()  && Character.isSpace( line.charAt( i ) ); i++ );
		
		if (i >= inputLine.length() )
		    return;
		
		int start = i;
		for ( ; i < inputLine.length() && !Character.isSpace( line.charAt( i ) );  i++ );
		
		commandBuffer.append( line.toString().substring( start, i ) );
		
		if ( i >= inputLine.length() ) 
		    return;
		
		for ( ; i < inputLine.length() && Character.isSpace( line.charAt( i ) ); i++ );

		if ( i >= inputLine.length() ) 
		    return;
		
		start = i;
		
		for ( ; i < inputLine.length() && !Character.isSpace( line.charAt( i ) ); i++ );	
		
		keyBuffer.append( line.toString().substring( start, i ) );		
		
		for ( ; i < inputLine.length() && Character.isSpace( line.charAt( i ) ); i++ );
	
		if (i < inputLine.length() )
		valueBuffer.append( line.toString().substring(i, inputLine.length()) );
    }

    /**
     * Overwrites the named file with the set's contents through OrderedProperties.store.
     */
    private static void saveOrderedProperties(OrderedProperties op, String fileName) throws FileNotFoundException, IOException {
		OutputStreamWriter w = new FileWriter(fileName);
		op.store( new PrintWriter(w) );
		w.close();
    }

}
