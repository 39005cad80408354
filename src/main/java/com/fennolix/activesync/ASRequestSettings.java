/*
 * Builds the body of an ActiveSync Settings request that asks the server for user information and
 * sends device details: model, OS, display language, friendly name, IMEI and, when one is known,
 * the phone number. getRequestBody serializes the WBXML into a byte array through
 * writeOOFGetRequest. getDevicePhoneNo reads the line-1 number from the telephony service and
 * caches it in a static field that every instance shares.
 */
package com.fennolix.activesync;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

public class ASRequestSettings extends ActiveSyncRequestBase 
{
  protected String mUserID="";  
  protected String  mDomain="";
  /**
   * Static cache for getDevicePhoneNo, so the telephony lookup is shared by all instances. It
   * stays null until a lookup completes, so later calls look it up again.
   */
  protected static String mPhone=null;
  
  public ASRequestSettings(String BaseURL, String User, String Domain) 
  {
      // Command byte 17 is the same code that ActiveSyncResponseBase.parseResponse maps to
      // ASResponseSettings.
      super((byte)17,BaseURL,User,Domain);
      mUserID=User;
      // The leading underscore is stored here so the friendly name reads, for example,
      // "Android_CORP_jdoe" for domain "CORP" and user "jdoe", or "Android_jdoe" when there is no
      // domain.
      mDomain= (StoopidHelpers.isNullOrEmpty(Domain)? "" : "_" + Domain);
  }
  
  /**
   * Returns null if serialization throws, after logging the exception.
   */
  public byte[] getRequestBody()
  {
      byte[]  res=null; 
      ByteArrayOutputStream bos=new ByteArrayOutputStream();
      WBXMLSerializer   ser=new WBXMLSerializer();
      
      try
      {    
        
        ser.setOutput(bos, "UTF-8");
        writeOOFGetRequest(ser);      
        bos.flush();
        res=bos.toByteArray();
        bos.close();
        
      }
      catch(Exception e)
      {
        CallLogger.Log("Exception forming Get Email request",e);
      }
      return res;
  }
  
  private void writeOOFGetRequest(WBXMLSerializer ser)  throws IllegalArgumentException, IllegalStateException, IOException
  {
      ser.startDocument(null, false);
      // Settings code page
      ser.setCodePage((byte)18);do {
 // The do/while(false) blocks only mirror the element nesting; each startTag(..., true) is closed
 // by the endTag after its block.
 ser.startTag(CodePages.Settings.Settings.ordinal(),true); do {

 ser.startTag(CodePages.Settings.UserInformation.ordinal(),true); do {
 // Get is written without a matching endTag of its own, so the endTag that follows this block
 // closes UserInformation.
 ser.startTag(CodePages.Settings.Get.ordinal(),false);
  
 } while(false); ser.endTag(); ser.startTag(CodePages.Settings.DeviceInformaton.ordinal(),true); do {
 ser.startTag(CodePages.Settings.Set.ordinal(),true); do {
 
 ser.startTag(CodePages.Settings.Model.ordinal(),true); do {
 ser.text(android.os.Build.MODEL); // model
 } while(false); ser.endTag();
 
 ser.startTag(CodePages.Settings.OS.ordinal(),true); do {
 ser.text("Android " + android.os.Build.VERSION.RELEASE); // OS
 } while(false); ser.endTag();
 
 ser.startTag(CodePages.Settings.OSLanguage.ordinal(),true); do {
 ser.text("" + Locale.getDefault().getDisplayLanguage()); // OS Language
 } while(false); ser.endTag();
 
 ser.startTag(CodePages.Settings.FriendlyName.ordinal(),true); do {
 ser.text("Android" + mDomain + "_" + mUserID);
 } while(false);  ser.endTag();
 
 
 ser.startTag(CodePages.Settings.IMEI.ordinal(),true); do {
 ser.text(getIMEI(MainApp.Instance)); // IMEI
 } while(false); ser.endTag(); 
 
 // PhoneNumber is left out entirely when the lookup yields null or an empty string.
 String sPhone=getDevicePhoneNo();
 if (!StoopidHelpers.isNullOrEmpty(sPhone))
 {
 ser.startTag(CodePages.Settings.PhoneNumber.ordinal(),true); do {
 
 ser.text(sPhone);
 } while(false);  ser.endTag();
 }
 
 } while(false); ser.endTag();
 } while(false); ser.endTag();
 } while(false); ser.endTag();
 
 } while(false);
      ser.endDocument();
  }
  
 
  
 public static String getDevicePhoneNo()
 {
   if (mPhone!=null)
     return mPhone;
   
   // This local shadows the static cache, so a failed lookup returns "" without caching and the
   // next call tries again.
   String mPhone="";
   try
   {
   TelephonyManager    mTelephonyMgr;
   mTelephonyMgr =  (TelephonyManager) MainApp.Instance.getSystemService(Context.TELEPHONY_SERVICE); 
   mPhone = mTelephonyMgr.getLine1Number();
   // cache the number for later calls
   ASRequestSettings.mPhone = mPhone;
   return mPhone;
   }
   catch (Exception ex)
   {
     
   }
   return mPhone;
   
 }
  

  
 }
