package cydarex.jrun.util;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class Utils
{
	public static final String SERVLET_PATH="javax.servlet.include.servlet_path";

	/**
	 * Returns null for null input; if canonicalizing fails with an IOException, falls back to the
	 * absolute path instead of throwing.
	 */
	public static String getCanonicalPath(String path)
	{
		String s=null;
		if(path==null)
			return null;
		File f;
		try
		{
			f=new File(path);
			s=f.getCanonicalPath();
		}
		catch(IOException ie)
		{
			f=new File(path);
			s=f.getAbsolutePath();
		}
		return s;
	}
	
	/**
	 * Prefers the include attribute so an included servlet sees its own path rather than the outer
	 * request's.
	 */
	public static String getServletPath(HttpServletRequest request)
	{
		String result;

		/*
		 * If dispatcher.include was used to get to this servlet then we
		 * will have a .include request attribute. If that attribute is
		 * set then use its values.
		 */
		result=(String)request.getAttribute(SERVLET_PATH);
		if(result==null)
			result=request.getServletPath();
		
		return result;
	}

	/**
	 * Returns the version of the VM we are running on as an int
	 * computed from the java.version property. The int is formed by
	 * adding the weighted pieces.
	 * 
	 * v1.3.2 = 100302
	 * v1.9 = 100900
	 * 
	 * In the case of a -beta-1 or -dev-1 in the version it is stripped
	 * off. Examples include:
	 * 1.7.2-beta-1
	 * 1.7.2-dev-1
	 * 1.7.2-dev-104 
	 */
	public static int getVMVersion()
	{
		// Each dotted part is weighted, e.g. "1.3.2" gives 1*100000 + 3*100 + 2 = 100302; only the
		// first three parts count.
		int result=0;
		String version=System.getProperty("java.version");
		int[] scale=new int[3];

		scale[0]=100000;
		scale[1]=100;
		scale[2]=1;
		
		StringTokenizer st=new StringTokenizer(version,".");
		for(int i=0;st.hasMoreElements()&&i<scale.length;i++)
		{
			version=(String)st.nextElement();
			for(int j=0,l=version.length();j<l;j++)
			{
				// Cuts each part at its first non-digit, so "2-beta-1" becomes "2"; a part that
				// starts with a non-digit becomes empty.
				if(!Character.isDigit(version.charAt(j)))
				{
					version=version.substring(0,j);
					break;
				}
			}
			
			// An empty or unparsable part just adds nothing, so the result may be 0 but never
			// throws.
			try
			{
				result+=Integer.parseInt(version)*scale[i];
			}
			catch(Exception e)
			{
			}
		}
		
		return result;
	}
}
