/*
 * Turns a servlet deployment descriptor into flat dotted properties and reads groups of them back.
 * deploymentDescriptorToProperties runs a SAX parse into a SAXReader, takes its first collected
 * element as the root, and toProps walks that tree, writing keys such as
 * web-app.servlet.NAME.servlet-class through the addProp and addOptional helpers. The static
 * getters only slice an already filled OrderedProperties by key prefix through
 * PropertiesUtil.getChildren, so they find nothing until a descriptor has been loaded into that
 * same object. getServletNames also orders servlets by load-on-startup.
 */
package cydarex.jrun.util;

import java.io.InputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.Parser;

public class WebAppUtil
{
	/**
	 * Shared by every instance and call and never reset here, so generated web-resource names keep
	 * counting up across descriptors parsed in the same process.
	 */
	protected static int webResourceNameCounter=0;
	
	/**
	 * A null d, meaning the icon element was absent, writes nothing; otherwise each present icon
	 * child is stored as value.small-icon or value.large-icon.
	 */
	protected void addIcon(
		OrderedProperties props,
		String value,
		DocumentElement d)
	{
		if(d!=null)
		{
			addOptional(props,value,d,"small-icon");
			addOptional(props,value,d,"large-icon");
		}
	}

	protected boolean addOptional(
		OrderedProperties props,
		String value,
		DocumentElement d,
		String key)
	{
		return addOptional(props,value,d,key,null);
	}
	
	/**
	 * Looks up the child named key and, if found, writes it under value.key and returns true. An
	 * empty child first has defValue written into the element itself, so the tree is changed. For
	 * example, an empty load-on-startup becomes the text of Integer.MAX_VALUE.
	 */
	protected boolean addOptional(
		OrderedProperties props,
		String value,
		DocumentElement d,
		String key,
		String defValue)
	{
		boolean result=false;
		
		d=d.getElement(key);
		if(d!=null)
		{
			if(d.getValue()==null)
				d.setValue(defValue);
				
			addProp(props,value,d,true);
			result=true;
		}
		
		return result;
	}
	
	protected void addProp(
		OrderedProperties props,
		String value,
		DocumentElement d)
	{
		addProp(props,value,d,false);
	}

	/**
	 * With append set, the element name is added after a dot, so value "web-app" and element
	 * display-name give key web-app.display-name. A null value prefix turns into the text "null"
	 * through String.valueOf. A missing element value is stored as "" rather than null.
	 */
	protected void addProp(
		OrderedProperties props,
		String value,
		DocumentElement d,
		boolean append)
	{
		if(append)
			value=new StringBuffer(String.valueOf(value)).append(".").append(d.getName()).toString();
			
		String s=d.getValue();
		if(s==null)
			s="";

		props.put(value,s);
	}
	
	public static Vector[] deploymentDescriptorToProperties(
		InputStream in,
		OrderedProperties props)
		throws Exception
	{
		return deploymentDescriptorToProperties(new InputSource(in),props);		
	}
	
	public static Vector[] deploymentDescriptorToProperties(
		Reader r,
		OrderedProperties props)
		throws Exception
	{
		return deploymentDescriptorToProperties(new InputSource(r),props);
	}
	
	public static Vector[] deploymentDescriptorToProperties(
		String s,
		OrderedProperties props)
		throws Exception
	{
		return deploymentDescriptorToProperties(new InputSource(s),props);
	}
	
	protected static Vector[] deploymentDescriptorToProperties(
		InputSource is,
		OrderedProperties props)
		throws Exception
	{
		// The dtd-mapping children of props are handed to the reader for entity
		// resolution.
		OrderedProperties localProps=PropertiesUtil.getChildren(props,"webapp.dtd-mapping");
		SAXReader sr=new SAXReader(localProps);

		SAXParserFactory spf=SAXParserFactory.newInstance();
		SAXParser sp=spf.newSAXParser();

		// The SAXReader acts as document handler, error handler and entity resolver, so warnings,
		// errors and DTD lookups all land in the same object.
		Parser parser=sp.getParser();
		parser.setDocumentHandler(sr);
		parser.setErrorHandler(sr);
		parser.setEntityResolver(sr);
		parser.parse(is);

		(new WebAppUtil()).toProps(
			props,
			"",
			(DocumentElement)sr.getElements().elementAt(0));

		// Index 0 holds the parser warnings and index 1 the errors. Both come back to the caller
		// rather than being thrown.
		Vector[] result={sr.getWarnings(),sr.getErrors()};
		return result;
	}

	/**
	 * Prints the tree depth first to standard output, one line per element, indented one extra
	 * space per level.
	 */
	protected void dump(DocumentElement d,int spaces)
	{
		String s="";
		for(int i=0;i<spaces;i++)
			s=new StringBuffer(s).append(" ").toString();
		
		System.out.println(new StringBuffer(s).append(d).toString());
		
		Vector v=d.getElements();
		if(v!=null)
		{		
			for(int i=0;i<v.size();i++)
			{
				dump((DocumentElement)v.elementAt(i),spaces+1);
			}
		}
	}
	
	public static OrderedProperties getContextParams(OrderedProperties props)
	{
		return PropertiesUtil.getChildren(props,"web-app.context-param");
	}

	/**
	 * A null or non-numeric value yields Integer.MAX_VALUE, which is positive, so getServletNames
	 * sorts such a servlet after all numbered ones rather than among the unnumbered ones.
	 */
	private static int getLoadOnStartup(String s)
	{
		int result=Integer.MAX_VALUE;
		try
		{
			result=Integer.parseInt(s);
		}
		catch(Exception e)
		{
		}
		return result;
	}
	
	public static OrderedProperties getMimeMappings(OrderedProperties props)
	{
		return PropertiesUtil.getChildren(props,"web-app.mime-mapping");
	}

	/**
	 * The key init-param has no web-app prefix, so props must already be scoped to one servlet,
	 * for example the result of getServletProperties.
	 */
	public static OrderedProperties getServletInitParams(Properties props)
	{
		return PropertiesUtil.getChildren(props,"init-param");
	}
	
	public static OrderedProperties getServletMappings(OrderedProperties props)
	{
		return PropertiesUtil.getChildren(props,"web-app.servlet-mapping");
	}
	
	/*
	 * Servlet names are ordered by their load-on-startup value. Names with
	 * no value, or a value of zero or less, are appended at the end.
	 */
	public static Vector getServletNames(OrderedProperties props)
	{
		String PREFIX="web-app.servlet.";
		String JSPFILE=".jsp-file";
		String SERVLETCLASS=".servlet-class";
		String key;
		// Keyed by servlet name, so a servlet matched by both its servlet-class and jsp-file keys
		// is counted once.
		Hashtable servletNames=new Hashtable();
		String servletName;
		String loadOnStartup;
		Enumeration names=props.keys();
		while(names.hasMoreElements())
		{
			key=(String)names.nextElement();
			if(key.startsWith(PREFIX))
			{
				key=key.substring(PREFIX.length());

				servletName=null;

				// For example, web-app.servlet.hello.servlet-class is cut down to the name hello.
				if(key.endsWith(SERVLETCLASS))
				{
					servletName=key.substring(0,key.length()-SERVLETCLASS.length());
				}
				else if(key.endsWith(JSPFILE))
				{
					servletName=key.substring(0,key.length()-JSPFILE.length());
				}

				if(servletName!=null)
				{
					loadOnStartup=props.getProperty(PREFIX+servletName+".load-on-startup");

					if(loadOnStartup==null)
					{
						loadOnStartup="";
					}

					servletNames.put(servletName,loadOnStartup);
				}
			}
		}

		Vector result=new Vector();
		int index;
		names=servletNames.keys();
		// Hashtable enumeration order is unspecified, so unnumbered servlets, and servlets with
		// equal values, come out in whatever order the table yields.
		while(names.hasMoreElements())
		{
			key=(String)names.nextElement();
			loadOnStartup=(String)servletNames.get(key);

			/*
			 * No load-on-startup. Just add it to the end.
			 */
			if(loadOnStartup.length()==0)
			{
				result.addElement(key);
				continue;
			}
			
			index=-1;
			int thisLoadOnStartup=getLoadOnStartup(loadOnStartup);
			// Values of zero or less skip the search and keep index at -1, so they are appended.
			// Because the comparison is strict, a new servlet goes after existing entries with the
			// same value. Trace with list [a(3), b("")]: adding c(1) stops at a and gives [c, a,
			// b]. Adding d(5) passes a, stops at the empty b, and gives [c, a, d, b].
			if(thisLoadOnStartup>0)
			{
				for(int i=0;i<result.size();i++)
				{
					// Insert before the first entry that is empty, zero or less, or larger, so
					// positive values come out ascending, e.g. 1, 3, 5.
					loadOnStartup=(String)servletNames.get(result.elementAt(i));
					if(loadOnStartup.length()==0)
					{
						index=i;
						break;
					}
					
					int listedLoadOnStartup=getLoadOnStartup(loadOnStartup);
					if(listedLoadOnStartup<=0)
					{
						index=i;
						break;
					}
					
					if(thisLoadOnStartup<listedLoadOnStartup)
					{
						index=i;
						break;
					}
				}
			}

			if(index<0)
				result.addElement(key);
			else
				result.insertElementAt(key,index);
		}
		
		return result;
	}
	
	public static OrderedProperties getServletProperties(
		OrderedProperties props,
		String name)
	{
		return PropertiesUtil.getChildren(props,"web-app.servlet."+name);
	}
	
	/**
	 * Picks a case from the parent key path in value and the element name. Each matched case
	 * writes its own flattened keys and does not descend further. Any other element extends the
	 * path and recurses. The first call passes "" with the root, so its children see value
	 * "web-app".
	 */
	protected void toProps(
		OrderedProperties props,
		String value,
		DocumentElement d)
	{
		String key=d.getName();

		// servlet
		if(value.equals("web-app") && key.equals("servlet"))
		{
			// A servlet without servlet-name, or without both servlet-class and jsp-file, matches
			// no case and falls out of the chain. Nothing is recorded for it.
			DocumentElement tmp=d.getElement("servlet-name");
			if(tmp!=null)
			{
				DocumentElement attr=d.getElement("servlet-class");
				if(attr==null)
					attr=d.getElement("jsp-file");

				if(attr!=null)
				{
					// The key becomes web-app.servlet.NAME, so init params land at, for example,
					// web-app.servlet.hello.init-param.debug.
					value=new StringBuffer(value).append(".").append(key).append(".").append(tmp.getValue()).toString();

					addProp(props,value,attr,true);

					Vector v=d.getElements("init-param");
					DocumentElement initParam;
					for(int i=0;i<v.size();i++)
					{
						initParam=(DocumentElement)v.elementAt(i);
						attr=initParam.getElement("param-name");
						tmp=initParam.getElement("param-value");
						
						if(attr!=null && tmp!=null)
						{
							addProp(props,value+"."+initParam.getName()+"."+attr.getValue(),tmp);
						}
					}

					// The default makes a present but empty load-on-startup read as
					// Integer.MAX_VALUE, which getServletNames sorts after numbered servlets.
					addOptional(props,value,d,"load-on-startup",String.valueOf(Integer.MAX_VALUE));
					addOptional(props,value,d,"display-name");
					addOptional(props,value,d,"description");
					addIcon(props,value,d.getElement("icon"));

					v=d.getElements("security-role-ref");
					for(int i=0;i<v.size();i++)
					{
						DocumentElement rr=(DocumentElement)v.elementAt(i);

						addOptional(
							props,
							value+"."+rr.getName(),
							rr,
							"description");

						DocumentElement roleName=rr.getElement("role-name");
						DocumentElement roleLink=rr.getElement("role-link");

						if(roleName!=null && roleLink!=null)
						{
							// Each role reference is stored as
							// value.security-role-ref.role.ROLENAME with the role-link text as its
							// value.
							addProp(
								props,
								value+"."+rr.getName()+".role."+roleName.getValue(),
								roleLink);
						}
					}
					return;
				}
			}
		}
		else if(value.equals("web-app") && key.equals("icon"))
		{
			addIcon(props,value,d);
		}
		else if(value.equals("web-app") && key.equals("display-name"))
		{
			addProp(props,value,d,true);
		}
		else if(value.equals("web-app") && key.equals("description"))
		{
			addProp(props,value,d,true);
		}
		else if(value.equals("web-app") && key.equals("login-config"))
		{
			value=new StringBuffer(value).append(".").append(key).toString();
			addOptional(props,value,d,"auth-method");
			addOptional(props,value,d,"realm-name");

			DocumentElement tmp=d.getElement("form-login-config");
			if(tmp!=null)
			{
				addOptional(props,value,tmp,"form-login-page");
				addOptional(props,value,tmp,"form-error-page");
			}
		}
		else if(value.equals("web-app") && key.equals("security-role"))
		{
			DocumentElement tmp=d.getElement("role-name");
			if(tmp!=null)
			{
				// The stored value is the description when one exists, otherwise the role name
				// repeated.
				String s=tmp.getValue();

				DocumentElement t=d.getElement("description");
				if(t!=null)
					s=t.getValue();

				props.put(
					new StringBuffer(value)
						.append(".")
						.append(key)
						.append(".")
						.append(tmp.getValue())
						.toString(),
					s);
			}
		}
		else if(value.equals("web-app.session-config") && key.equals("session-timeout"))
		{
			// Reached only through the default branch, which first builds the path
			// web-app.session-config.
			addProp(props,value,d,true);
		}
		else if(value.equals("web-app") && key.equals("distributable"))
		{
			// distributable is an empty marker element, so the value is forced to "true" to give
			// web-app.distributable=true.
			d.setValue("true");
			addProp(props,value,d,true);
		}
		else if(value.equals("web-app") && key.equals("servlet-mapping"))
		{
			DocumentElement attr=d.getElement("servlet-name");
			if(attr!=null)
			{
				DocumentElement tmp=d.getElement("url-pattern");
				if(tmp!=null)
				{
					addProp(props,value+"."+key+"."+tmp.getValue(),attr);
				}
			}
		}
		else if(value.equals("web-app") && key.equals("mime-mapping"))
		{
			DocumentElement attr=d.getElement("extension");
			if(attr!=null)
			{
				DocumentElement tmp=d.getElement("mime-type");
				if(tmp!=null)
				{
					addProp(props,value+"."+key+"."+attr.getValue(),tmp);
				}
			}
		}
		else if(value.equals("web-app") && key.equals("resource-ref"))
		{
			DocumentElement attr=d.getElement("res-ref-name");
			if(attr!=null)
			{
				value=new StringBuffer(value).append(".").append(key).append(".").append(attr.getValue()).toString();

				addOptional(props,value,d,"description");
				addOptional(props,value,d,"res-type");
				addOptional(props,value,d,"res-auth");
			}
		}
		else if(value.equals("web-app") && key.equals("security-constraint"))
		{
			DocumentElement attr=null;
			DocumentElement tmp=null;
			String name;
			String authConstraintKey;
			String dataConstraintKey;
			String resourceCollectionKey;
			String webResourceName;
			Vector v=d.getElements("web-resource-collection");
			for(int i=0;i<v.size();i++)
			{
				attr=(DocumentElement)v.elementAt(i);

				tmp=attr.getElement("web-resource-name");
				if(tmp==null)
				{
					// An unnamed collection gets a generated name with the static counter, so its
					// keys do not collide with other unnamed collections.
					webResourceName=new StringBuffer("JRun-web-resource-name-")
										.append(webResourceNameCounter++).toString();
				}
				else
				{
					webResourceName=tmp.getValue();
				}

				resourceCollectionKey=
					new StringBuffer(value)
						.append(".")
						.append(key)
						.append(".")
						.append(webResourceName)
						.toString();

				addOptional(props,resourceCollectionKey,attr,"description");

				name=valuesToList(attr.getElements("url-pattern"));
				if(name.length()>0)
				{
					props.put(resourceCollectionKey+".url-pattern-list",name);
				}

				name=valuesToList(attr.getElements("http-method"));
				if(name.length()>0)
				{
					props.put(resourceCollectionKey+".http-method-list",name);
				}

				// auth-constraint and user-data-constraint are read from the enclosing
				// security-constraint, not from the collection. They are therefore written again
				// under every collection's key.
				tmp=d.getElement("auth-constraint");
				if(tmp!=null)
				{
					authConstraintKey=new StringBuffer(resourceCollectionKey).append(".").append(tmp.getName()).toString();
					addOptional(props,authConstraintKey,tmp,"description");
					name=valuesToList(tmp.getElements("role-name"));
					if(name.length()>0)
					{
						props.put(authConstraintKey+".role-name-list",name);
					}
				}

				tmp=d.getElement("user-data-constraint");
				if(tmp!=null)
				{
					dataConstraintKey=new StringBuffer(resourceCollectionKey).append(".").append(tmp.getName()).toString();
					addOptional(props,dataConstraintKey,tmp,"description");
					addOptional(props,dataConstraintKey,tmp,"transport-guarantee");
				}
			}
		}
		else if(value.equals("web-app.welcome-file-list") && key.equals("welcome-file"))
		{
			// Welcome files accumulate into one comma-separated value in document order, for
			// example index.html,index.jsp. Entries after the first go through replaceProperty.
			String s=props.getProperty(value);
			
			if(s==null)
				props.put(value,d.getValue());
			else
				props.replaceProperty(value,new StringBuffer(s).append(",").append(d.getValue()).toString());
		}
		else if(value.equals("web-app") && key.equals("context-param"))
		{
			DocumentElement attr=d.getElement("param-name");
			if(attr!=null)
			{
				key=new StringBuffer(value).append(".").append(key).append(".").append(attr.getValue()).toString();
				
				DocumentElement tmp=d.getElement("param-value");
				if(tmp!=null)
				{
					addProp(props,key,tmp);
				}
				
				addOptional(props,key,d,"description");
			}
		}
		else if(value.equals("web-app") && key.equals("error-page"))
		{
			DocumentElement attr=null;
			DocumentElement tmp=d.getElement("error-code");
			if(tmp==null)
				tmp=d.getElement("exception-type");

			if(tmp!=null)
			{
				attr=d.getElement("location");
				if(attr!=null)
				{
					// error-code wins over exception-type, giving keys such as
					// web-app.error-page.error-code.404 mapped to the location.
					String tmpKey=new StringBuffer(value).append(".").append(key).append(".").append(tmp.getName()).append(".").append(tmp.getValue()).toString();
					addProp(props,tmpKey,attr);
				}
			}
		}
		else if(value.equals("web-app") && key.equals("taglib"))
		{
			DocumentElement tmpUri=d.getElement("taglib-uri");
			DocumentElement tmpLoc=d.getElement("taglib-location");

			if(tmpUri!=null && tmpLoc!=null)
			{
				// The key uses the taglib-uri element's name, so it reads web-app.taglib-uri.URI,
				// not web-app.taglib.
				value=new StringBuffer(value).append(".").append(tmpUri.getName()).append(".").append(tmpUri.getValue()).toString();
				addProp(props,value,tmpLoc);
			}
		}
		else if(value.equals("web-app") && key.equals("env-entry"))
		{
			DocumentElement tmpName=d.getElement("env-entry-name");
			if(tmpName!=null)
			{
				key=new StringBuffer(value).append(".").append(key).append(".").append(tmpName.getValue()).toString();

				DocumentElement tmpValue=d.getElement("env-entry-value");
				if(tmpValue!=null)
				{
					addProp(props,key,tmpValue);
				}

				addOptional(props,key,d,"description");
				addOptional(props,key,d,"env-entry-type");
			}
		}
		else if(value.equals("web-app") && key.equals("ejb-ref"))
		{
			DocumentElement tmpName=d.getElement("ejb-ref-name");
			if(tmpName!=null)
			{
				key=new StringBuffer(value).append(".").append(key).append(".").append(tmpName.getValue()).toString();

				addOptional(props,key,d,"description");
				addOptional(props,key,d,"ejb-ref-type");
				addOptional(props,key,d,"home");
				addOptional(props,key,d,"remote");
				addOptional(props,key,d,"ejb-link");
			}
		}
		else
		{
			// At the root value is "", so no leading dot is added. A childless element stores its
			// own value as a leaf. A null child vector stores nothing.
			if(value.length()>0)
				value=new StringBuffer(value).append(".").toString();

			value=new StringBuffer(value).append(key).toString();

			Vector v=d.getElements();
			if(v!=null)
			{
				if(v.size()==0)
				{
					addProp(props,value,d);
				}	
				else
				{
					for(int i=0;i<v.size();i++)
					{
						toProps(props,value,(DocumentElement)v.elementAt(i));
					}
				}
			}
		}
	}

	/**
	 * Joins the element values with commas and returns "" for a null or empty vector. Callers rely
	 * on that "" to skip writing the key. A null element value is appended as the text "null".
	 */
	protected String valuesToList(Vector v)
	{
		String result="";
		
		if(v!=null)
		{
			for(int i=0;i<v.size();i++)
			{
				if(result.length()>0)
					result=new StringBuffer(result).append(",").toString();
				
				result=new StringBuffer(result).append(((DocumentElement)v.elementAt(i)).getValue()).toString();
			}
		}
		
		return result;
	}
}
