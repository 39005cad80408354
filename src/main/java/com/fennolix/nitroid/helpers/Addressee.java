/*
 * Parses and formats mail recipients given as a separate name and address or as one combined
 * string. The constructor splits combined strings with tryExtractName and tryExtractEmail. When no
 * name is left, it falls back to the part of the address before '@'. Static helpers split
 * ';'-separated lists into Addressee objects, with ParseAddresses also looking up a Contact for
 * each one. Other helpers join lists back into "Name<email>" strings, and canonicalizeAddressList
 * escapes stray angle brackets so only each entry's final <...> stays.
 */
package com.fennolix.nitroid.helpers;

import com.fennolix.data.appobjects.Contact;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Addressee  {
	
	protected static Pattern mMailPattern = Pattern.compile(".+@.+\\.[a-z]+");
		
    public Contact tdContact = null;
	public String Name = null;
	public String Email = null;
	public boolean bSMTPStyle = true;
	
	public Addressee(String semail, String name)
	{
		//accept separate name and email, or a formatted name and email (Name <email> format), or a combination

		try
		{
		    if(semail != null)
		    	semail = semail.trim();
		    
		    if(name != null)
		    	name = name.trim().replace('<', '[').replace('>', ']');
		    
		    if(name==null || name.length()==0)
		    {		
				name = tryExtractName(semail);
				semail = tryExtractEmail(semail);
			}
		    
		    // Must be set before extractNameFromEmail runs, since that method returns null when
		    // this is false.
		    this.bSMTPStyle = IsValidEmail(semail);
		    Email = semail;	    
			Name = name;
			if((name==null || name.length()<=0))
			{				 
				Name = extractNameFromEmail(semail);
			}			
		    
		} catch(Exception e) { }
		
	}
	
	
	public static String getEmailFromX400(String email)
	{
		if (email != null && email.contains("="))
		{
			int i = email.lastIndexOf('=');
			if (i >= 0)
			{
				// Returns the text after the last '=', so "/O=x/CN=bob" gives "bob"; input without
				// '=' comes back unchanged.
				return email.substring(i+1);
			}
		}
		
		return email;
	}

	public static String canonicalizeAddressList(String al)
	{
		String res;
		
		if(al == null || al.length() == 0)
		{
			return al;
		}
		
		try
		{
			StringBuilder sAdd = new StringBuilder(al.length());
			boolean bExpectEmail = true;
			boolean bInEmail = false;
			
			// Commas right after a closing bracket become separators.
			al = al.replace(">,", ">;");
			
			// Lets walk backwards
			for(int i = al.length() - 1; i >= 0; i--)
			{
				char ch = al.charAt(i);
				
				if(ch == '>' && bExpectEmail)
				{
					sAdd.insert(0, ch);
					bExpectEmail = false;
					bInEmail = true;
				}
				else if(ch == '>' && !bExpectEmail)
					sAdd.insert(0, '}');
				else if(ch == '<' && bInEmail)
				{
					sAdd.insert(0, ch);				
					bExpectEmail = false;
					bInEmail = false;
				}				
				else if(ch == '<' && !bInEmail)
				{
					sAdd.insert(0, '{');				
					bExpectEmail = false;
					bInEmail = false;
				}
				else if(ch == ';' && !bInEmail && !bExpectEmail)
				{
					sAdd.insert(0, ';');
					bExpectEmail = true;
				}
				else
					sAdd.insert(0, ch);

			}
			
			res = sAdd.toString();
		}
		catch(Exception e)
		{
			// On failure the input is returned with the separator change above but otherwise
			// unescaped.
			res = al;
		}
		
		// Quotes are stripped on both the normal and the failure path.
		return res.replaceAll("\"", "");
	}
	
	
	/**
	 * Prefers the text inside the last <...>. Otherwise, if the extracted name is not an email,
	 * returns the text before '(' or the text after the last space before '@'.
	 */
	public static String tryExtractEmail(String semail)
	{
		if(semail == null)
			return null;
		
	    String sname = tryExtractName(semail);
	    int ndxPar = semail.indexOf('(');
	    int ndxAng = semail.lastIndexOf('<');

	    if(ndxAng >= 0)
	    {
	    	int ndxClose = semail.lastIndexOf('>');
	    	if(ndxClose > ndxAng)
	    	{
	    		 sname = semail.substring(ndxAng + 1, ndxClose);
	    		 return sname;
	    	}
	    }

	    if(!IsValidEmail(sname))
	    {
	        if(ndxPar > 0)
	            sname = semail.substring(0, ndxPar).trim();
	        else
	            sname = semail.substring(semail.lastIndexOf(' ', semail.indexOf('@')) + 1);
	    }
		    
	    return sname;
	}
	
	
	public static String tryExtractName(String semail)
	{
		String result = "";
		if(semail==null)
			return result;

		String sName = "";
	    int ndxat = semail.indexOf('@');
	    
	    int atoff=-1;

	    
        if(ndxat >= 0)
        {
        	// Leaves atoff at the last space at or before '@', or at 0 when there is none.
        	for(int i = ndxat; i >=0 ; i--)
        	{ 
        		atoff = i;
        		if(semail.charAt(i)==' ') 
        			break; 
        	}

        }

	    int ndxPar = semail.indexOf('(');
	    int ndxAng = semail.lastIndexOf('<');
	    
	    if(ndxPar >= 0)
	    {
	    	int ndxClose = semail.indexOf(')', ndxPar);
	    	if(ndxClose > ndxPar)
	    		sName = semail.substring(ndxPar + 1, ndxClose);
	    }
	    
	    if(atoff > 0)
	    	ndxAng = Math.max(atoff, ndxAng);
	    	
	    if(ndxAng > 0)
		    sName = semail.substring(0, ndxAng);
	    
		sName = sName.trim();
		
		if(sName.startsWith(";") || sName.startsWith(","))
			sName = sName.substring(1);
		
		if(sName.endsWith(";") || sName.endsWith(","))
			sName = sName.substring(0, sName.length() - 1) ;
		
		result = sName.replace("\"", "");
	   
	    return result;
		
	}
	
	private String extractNameFromEmail(String semail)
	{
		String result = "";
		if(semail==null)
			return result;
		
		// Returns the part before '@', or null when the address is not SMTP style or '@' is
		// missing or first.
		if(!bSMTPStyle)
			return null;

	    int i = semail.indexOf('@');
	    if(i > 0)
	    {
	    	result = semail.substring(0, i);
	    }
	    else
	    	return null;
	    
	    return result;
		
	}
	

	public static boolean IsValidEmail(String currAddr)
	{
		if(currAddr == null)
			return false;
		
		boolean isValid = false;
		
		    Matcher m = mMailPattern.matcher(currAddr);
		    isValid = m.matches();
		    
		    return isValid;
	}
	
	
	@Override
	public String toString() {
		
		if(bSMTPStyle && Email != null && Email.length()>0)
			return Name+"<"+Email+">";
		else
			return Name;
	}
	

	
	public static ArrayList<Addressee> ParseAddresses(String stradd) {
		ArrayList<Addressee> arr = new ArrayList<Addressee>();
		if (stradd == null || stradd.length() == 0)
			return arr;

		// Only ';' separates entries here; entries whose address ends up empty are skipped.
		String adds[] = stradd.split(";");
		
		for(int i=0; adds != null && i < adds.length; i++)
		{
			Addressee ae = new Addressee(adds[i], null);
			if(StoopidHelpers.isNullOrEmpty(ae.Email))
				continue;
			ae.tdContact = Contact.getContactForEmail(BaseServiceProvider.getAppDatabase(), ae.Email);
			arr.add(ae);
		}

		return arr;
	}

	
	
	public static ArrayList<Addressee> ParseAddressesOld(String stradd) {
		ArrayList<Addressee> arr = new ArrayList<Addressee>();
		if (stradd == null || stradd.length() == 0)
			return arr;

		// Text outside <...>, minus ';' and quotes, builds up as the name. Each '>' emits an
		// Addressee when an address was collected, and text after the last '>' is dropped.
		boolean bInEmail = false;
		String currAddr = "";
		String currName = "";
		for (int i = 0; i < stradd.length(); i++) {
			char ch = stradd.charAt(i);

			if (ch == '<') {
				bInEmail = true;
			} else if (bInEmail) {
				if (ch == '>') {
					bInEmail = false;
					if (currAddr.length() > 0)
						arr.add(new Addressee(currAddr, currName.trim()));
					currAddr = "";
					currName = "";
				} else {
					currAddr += ch;
				}
			} else {
				if (ch == ';' || ch == '\"')
					continue;

				currName += ch;
			}
		}

		return arr;
	}

	
	public String getFormattedAddress()
	{
		String sadd = "";
		
		if (Name != null)
			sadd += Name.trim().replace('<', '[').replace('>', ']');

		if (Email != null)
			sadd += ("<" + Email + ">");
		
		return sadd;
	}


	public static String getAddressesAsString(AddresseeList al) {
		String sadd = "";
		// Returns null instead of an empty string for a null or empty list; this overload skips
		// null entries.
		if(al == null || al.getCount() < 1)
			return null;
			
		
		for(int i=0; i < al.getCount() ;i++)
		{
			Addressee ad = al.getItem(i);
			if(ad!= null)
			{
				if(sadd.length() > 0)
					sadd += ";";
				sadd += ad.getFormattedAddress();
				
			}
		}
		
		
		return sadd;
	}

	public static String getAddressesAsString(ArrayList<Addressee> al) {
		String sadd = "";
		if(al == null || al.size() < 1)
			return null;
			
		
		for(int i=0; i < al.size() ;i++)
		{
			Addressee ad = al.get(i);
			if(sadd.length() > 0)
				sadd += ";";
			sadd += ad.getFormattedAddress();
		}
		
		
		return sadd;
	}
}
