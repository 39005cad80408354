/*
 * Turns a WBXML ActiveSync response into a command-specific response object. The static
 * parseResponse checks the four header bytes and chooses a subclass from the command byte and the
 * caller's extra data. The instance parseResponse walks the token stream, tracks the current tag
 * path with CodePageHelper, and hands text, opaque data, empty tags and end tags to overridable
 * hooks. Any status value that calls for a new policy sets a flag, which callers read through
 * requiresRepolicy.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePageHelper;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.OofSettings;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.wbxml.WBXMLPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class ActiveSyncResponseBase
{
  
  
  /**
   * Set while parsing when a status node carries one of the policy-related codes; it is never
   * cleared on an instance.
   */
  protected boolean bRepolicy=false;
  protected void setRepolicy()
  {
    bRepolicy=true;
  }
  
  /**
   * Parses from inp when it is given, otherwise from the byte array; null comes back when both are
   * null, when the header or parse fails, or when the command is unknown.
   */
  public static ActiveSyncResponseBase parseResponse(byte[] is, InputStream inp, byte bCommand, Object additionalData)
  {
    if (is==null&&inp==null)
      return null;
    ActiveSyncResponseBase asrb=null;
    try
    {   
      
      WBXMLPullParser   pp = new WBXMLPullParser();
      if (inp!=null)
        pp.setInput( inp  ,"UTF-8" );
      else
        pp.setInput( new ByteArrayInputStream(is)  ,"UTF-8" );
      if (!skipHeaders(pp))
          return null;
      // The type of additionalData must match the command: an ArrayList for 0, 9, 14 and 21, a
      // SecurityConfig for 20, an OofSettings for 17. A mismatch throws ClassCastException, which
      // is not caught here.
      switch (bCommand)
      {
        case 0:
          ASResponseSync frs=new ASResponseSync();
          ArrayList fllist=(ArrayList)additionalData;
          frs.setFolderArray(fllist);
          asrb=frs;
          break;
        case 9:
          ASResponseFolderSync   fr=new ASResponseFolderSync();
          fllist=(ArrayList)additionalData;
          fr.setFolderArray(fllist);
          asrb=fr;
          break;
        case 20:
          com.fennolix.data.appobjects.SecurityConfig config=(com.fennolix.data.appobjects.SecurityConfig)additionalData;
          asrb=new ASResponseProvision(config);
          break;
        case 19:
          // For command 19, the exact class of additionalData selects the handler; a subclass of
          // MailMessage or ASAttachmentFetch141 matches neither branch and leaves asrb null.
          if (additionalData!=null&&additionalData.getClass().equals(MailMessage.class))
          {
              MailMessage mail=(MailMessage)additionalData;
              ASResponseItemFetch  ifetch=new ASResponseItemFetch(mail);
              asrb=ifetch;
          }
          else if (additionalData!=null&&additionalData.getClass().equals(ASAttachmentFetch141.class))
          {
            ASAttachmentFetch141 parm =(ASAttachmentFetch141 )additionalData;
            ASResponseAttachmentFetch  ifetch=new ASResponseAttachmentFetch(parm.path,MailMessage.isIRMProtected(parm.IRMFlags));
            asrb=ifetch;
          }
          else if (additionalData==null)
          {
            // A null additionalData with command 19 selects the remove-rights response.
            ASResponseRemoveRights  ifetch=new ASResponseRemoveRights();
            asrb=ifetch;
          }
          break;
        case 14:
            ASResponseGetEstimate est=new ASResponseGetEstimate();
            fllist=(ArrayList)additionalData;
            est.setFolderArray(fllist);
            asrb=est;
            break;
        case 22:
            asrb=new ASResponseValidateCert();
            break;
        case 16:
            ASResponseSearch    sr=new ASResponseSearch();
            asrb=sr;
            break;  
        case 18:
            asrb=new ASResponsePing();
            break;
        case 17:
          OofSettings oof=(OofSettings)additionalData;
          ASResponseSettings    setr=new ASResponseSettings(oof);
          asrb=setr;
          break;
        case 2:
        case 3:
        case 1:
                  ASResponseSendMail    send=new ASResponseSendMail();
                  asrb=send;
                  break;
        case 15:
            asrb=new ASResponseMeetingRequest();
            break;
        case 21:
          ArrayList recipients=(ArrayList)additionalData;
          ASResponseResolveRecipients resr=new ASResponseResolveRecipients(recipients);
          asrb=resr;
      }
      // Reached for command bytes that no case handles, and for command 19 with unrecognized extra
      // data.
      if (asrb==null)
      {
        CallLogger.Log("ERROR: Unknown ActiveSync command (" + bCommand +") response not handled");
        return null;
      }
      // Subclasses override the one-argument parseResponse; the base version returns false, so a
      // response of the plain base type always fails here.
      if (asrb.parseResponse(pp))
        return asrb;
      CallLogger.Log("ERROR parsing ActiveSync Response");
      return null;
    }
    catch (XmlPullParserException e)
    {
    }
    catch (IOException ex)
    {  
      CallLogger.Log("IO Exception :" + ex.getMessage() );
      return null;
    }

    // An XmlPullParserException lands here without logging and also yields null.
    return null;   
  }
  
  // WBXML header: version, public id, UTF-8 charset, empty string table
  private static boolean skipHeaders(WBXMLPullParser   pp)  throws XmlPullParserException, IOException
  {
      // The bytes must be 3, 1, 106, 0 in that order (version 1.3, unknown public id, UTF-8
      // MIBenum, zero-length string table); any other byte stops parsing with false.
      if (pp.next() != 3)
      {
          return false;
      }

      if (pp.next() != 1)
      {
          return false;
      }

      if (pp.next() != 106)
      {
          return false;
      }

      if (pp.next() != 0)
      {
          return false;
      }
      return true;
  }

  protected boolean parseResponse(  WBXMLPullParser   pp) throws XmlPullParserException, IOException
  {
      return false;
  }
  
  /**
   * Loops until the parser returns -1 and then reports success. Errors inside the processEndTag
   * and processResponseNode hooks are logged and skipped, while parser exceptions and malformed
   * opaque data propagate to the caller.
   */
  protected boolean parseResponse( WBXMLPullParser   pp, byte initialCodePage) throws XmlPullParserException, IOException
  {
      CodePageHelper cphelp=new CodePageHelper(initialCodePage);
      byte NextToken;
      boolean bNullTagsFound=false;
      
      while ( true )
      {
          NextToken = (byte)pp.next();
          if (NextToken==-1)
              return true;
          // END token
          if (NextToken == 1)
          {
              StringBuilder sbProgress=new StringBuilder();
              try
              {
                // popTag below runs even when this hook throws, so the tag stack stays balanced.
                processEndTag(cphelp.getCurrentStack(),sbProgress);
              }
              catch (Exception ex)
              {
                StoopidHelpers.emergencyLog("Exception processing end Tag! - " + ex.getMessage());
                StoopidHelpers.emergencyLog("Tag - " + cphelp.getCurrentStack());
                StoopidHelpers.emergencyLog("Progress So Far :" + sbProgress.toString());
              }
              cphelp.popTag();
          }
          // OPAQUE data with multi-byte length prefix
          else if (NextToken == (byte)0xC3 )
          {
              CallLogger.Log("Parsing opaque string:");
              // The length is a multi-byte integer: each byte with the high bit set adds 7 bits
              // and continues. For example, 0x81 0x05 gives 1, then shifted to 128, then 128|5 =
              // 133.
              byte curr=((byte)pp.next());
              int len=0;
              CallLogger.Log("length byte:"+ curr);

              while((curr& 0x80)==0x80)
              {
                  curr^=0x80;
                  len|=curr;
                  // Checked before the shift so that len << 7 cannot overflow into a negative or
                  // wrapped length.
                  if (len > (Integer.MAX_VALUE >> 7))
                    throw new XmlPullParserException("Invalid opaque data length");
                  len<<=7;
     
                  curr=((byte)pp.next());
                  CallLogger.Log("next length byte:"+ curr);

              }
              // The final length byte has its high bit clear, so it adds its full 7 bits
              // unshifted.
              len|=curr;
              if (len>0)
              {
                CallLogger.Log("Opaque string length :" + len);
                StringBuilder sbOpaque=new StringBuilder();
                // Each byte becomes two lowercase hex digits; for example, 0x0A becomes "0a", so
                // the string is twice len characters long.
                for (int i=0;i<len;i++)    
                {
                  int next=pp.next();
                  if (next==-1)
                    throw new XmlPullParserException("Unexpected end of opaque data");
                  byte data=(byte)next;
                  String s=Integer.toHexString(data & 0xFF);
                  if (s.length()<2)
                    sbOpaque.append("0");
                  sbOpaque.append(s);
                }    
                processOpaqueBytes(cphelp.getCurrentStack(),sbOpaque.toString());
              }
          }
          // SWITCH_PAGE token
          else if (NextToken==(byte)0x00)
          {
            // The byte after a switch-page token is the new code page, which changes how following
            // tag tokens are named.
            NextToken = (byte)pp.next();
            CallLogger.Log("CodePage token:"+ NextToken);
            cphelp.setCodePage(NextToken);
          }
          // inline string
          else if (NextToken == 3)
          {
              // Streamable fields are read in 8 KB chunks until the terminator or the chunk limit,
              // with start and end hooks around the chunks, instead of being read into one String.
              if (isStreamableField(cphelp.getCurrentStack()))
              {
                startOpaqueProcessing(cphelp.getCurrentStack());
                int buffsize=1024*8;
                byte[] buffer=new byte[buffsize];
                int iread=pp.readBufferTillZeroOrMax(buffer, buffsize);
                while (iread>0)
                {
                  processOpaqueBytes(cphelp.getCurrentStack(),buffer,iread);
                  iread=pp.readBufferTillZeroOrMax(buffer, buffsize);
                }          
                endOpaqueProcessing(cphelp.getCurrentStack());
              }
              else
              {
                String sstring=pp.nextText();
                String stack=cphelp.getCurrentStack();
                // Any path ending in "/status" with 140, 142, 143 or 144 sets the repolicy flag;
                // setting it twice has no further effect.
                if ( stack.toLowerCase().endsWith("sync/status") &&
                    sstring.equals("143"))
                {
                  this.setRepolicy();
                }
                if ( stack.toLowerCase().endsWith("/status") && ( sstring.equals("140") ||
                 sstring.equals("142") || sstring.equals( "143" )  ||sstring.equals( "144" ))
                      )

                {
                  this.setRepolicy();
                }
                // Paths that contain "/null" or "/unused" are dropped, and the warning is logged
                // only once per parse.
                if (stack.contains("/null")||stack.contains("/unused"))
                {
                  if (!bNullTagsFound)
                  {
                      bNullTagsFound=true;
                      StoopidHelpers.emergencyLog("WARNING: One or more null tags found (corrupted data from server), skipping :" + stack);
                  }
                }
                else
                {
                  try
                  {
                    processResponseNode(stack,sstring);      
                  }
                  catch (Exception ex)
                  {
                    // The logged value is cut to at most 100 characters.
                    StoopidHelpers.emergencyLog("Exception processing Response Node! - " + stack + "=" + (sstring!=null?sstring.substring(0, Math.min(100, sstring.length())): "null String") );
                  }
                  
                }
              }
          } 
          // any other token is a tag
          else
          {
              // When pushTag returns a name, that name is appended to the current path and
              // reported with an empty value. Unlike the text branch, an exception from
              // processResponseNode here is not caught.
              String sEmptyTag=cphelp.pushTag(NextToken);
              if (sEmptyTag!=null)
              {
                String s=cphelp.getCurrentStack()+"/" + sEmptyTag;
                
                if (s.contains("/null")||s.contains("/unused"))
                {
                  if (!bNullTagsFound)
                  {
                      bNullTagsFound=true;
                      StoopidHelpers.emergencyLog("WARNING: One or more null tags found (corrupted data from server), skipping :" + s);
                  }
                }
                else
                processResponseNode(s,"");
                
              }
          }
          
      } 
      
  }

  /**
   * Subclasses return true for paths whose text should go through the chunked opaque hooks instead
   * of processResponseNode.
   */
  protected boolean isStreamableField(String currentStack)
  {
    return false;
  }
  
  protected void endOpaqueProcessing(String currentStack) throws IOException {
  }
  //use this to stream off to file possibly
  protected void processOpaqueBytes(String currentStack, byte[] buffer,
      int iread) throws IOException {
  }
  protected void startOpaqueProcessing(String currentStack) throws IOException {
  }
  //preformatted in hex
  protected void processOpaqueBytes(String currentStack, String sOpaque) 
  {
    // Default handling of OPAQUE data only logs the hex string.
    CallLogger.Log("Skipping OPAQUE Bytes:" + currentStack + "=" + sOpaque);
  }
  

  //text string version
  protected void processResponseNode(String currentStack, String sstring)
  {
    // Default text handling only logs the path and value; subclasses override it to store the
    // data.
    CallLogger.Log("Processing WBXML:" + currentStack + "=" + sstring);
  }
  
  protected void processEndTag(String currentStack,StringBuilder sbProgress)
  {
  }

  /**
   * True once any parsed status node has carried a policy-related code.
   */
  public boolean requiresRepolicy()
  {
    return bRepolicy;
  }
  
}
