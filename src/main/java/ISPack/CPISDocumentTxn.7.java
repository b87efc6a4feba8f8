package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import java.io.OutputStream;

/**
 * Static helpers that fetch a document's location from the Transaction Server and then read its
 * content through the SMS into a file or a stream. All parameter errors are reported as -6001.
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants
{
  /**
   * Timestamps for the optional time log. They are static, so every call overwrites the values
   * stored by the previous call.
   */
  public static long time1,time2,time3,time4,time5,endtime;
  
  /**
   * Public Method GetDocInFile_MT. It returns documnet from IS onto file. If an exception occurs ,
   * a JPISException is thrown.
   * @param m_nSocketHandle Connection already present to the Transaction Server. Null if no connection is present.
   * @param sessionHandler Connection parameter to connect to IS. Null if no connection is present.
   * @param m_nPortId Connection parameter to connect to IS. Valid Values >=0
   * @param cabinetName Name of the cabinet as String. Valid string.Input parameter.
   * @param m_sSiteId Site Id Specific to documnet fetched. Valid values >0.Input, not null
   * @param m_sVolumeId VolumeId Specific to documnet fetched. Valid values >0. Input. not null
   * @param m_nDocIndex DocIndex Specific to documnet fetched. Valid values >=0.Input,not null.
   * @param m_szUserName  User Name. Valid String. Can be Null.Input.
   * @param fileName Name of the local file to which the document is written. Input.
   * @param siteName SiteName The SiteName of the Transaction Server(IS) is returned. Not null. Output.
   * @exception JPISException Thrown
   * when an error occurs in executing the above method. 
   * It has the error code -6001 for invalid input parameters,
   * and Transaction Server Error values otherwise.
   */
   public static void GetDocInFile_MT(JtsConnection m_nSocketHandle,String sessionHandler,short m_nPortId,
			      String cabinetName, short m_sSiteId, short  m_sVolumeId,
			      int m_nDocIndex, String  m_szUserName, String fileName,JPDBString siteName)
   throws JPISException
   {
   time1 = System.currentTimeMillis();
     JtsImgSrvr p=null;
     JPISIsIndex obj=new JPISIsIndex();
     boolean bConn = false;
       JtsImgSrvr isServer=null;
     //----------- Code for checking the input parameters-----------
     String encryption = CImageServer.ISEncoding;
     // Checks run in this order and stop at the first failure: connection, port, cabinet, volume,
     // site, doc index, output holder. Each failure is logged and thrown with -6001.
     if(m_nSocketHandle==null && sessionHandler==null)
     {
	CPISGeneral.ErrorLog_MT(3, -6001,"GetDocInFile_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
	throw(new JPISException(-6001,
				"GetDocInFile_MT : Invalid Socket Handle or Connection parameters to "+
				"connect to Transaction Server."));
     }
     else
     {
      if(m_nPortId<0 || m_nPortId>65535)
      {
	CPISGeneral.ErrorLog_MT(3, -6001,"GetDocInFile_MT","Invalid PortId specified.",false,null);
	throw(new JPISException(-6001,
				"GetDocInFile_MT : Invalid PortId  : "+
				m_nPortId+
				"specified ."));
      }
      else
      {
	if(cabinetName==null)
	{
	  CPISGeneral.ErrorLog_MT(3, -6001,"GetDocInFile_MT","Invalid cabinet name specified.",false,null);
	throw(new JPISException(-6001,
				"GetDocInFile_MT : Invalid cabinet name  : "+
				cabinetName+
				"specified ."));
	}
	else
	{
	  if(m_sVolumeId<=0)
	  {
	    CPISGeneral.ErrorLog_MT(3, -6001,"GetDocInFile_MT","Invalid VolumeId specified.",false,null);
	throw(new JPISException(-6001,
				"GetDocInFile_MT : Invalid VolumeId  : "+
				m_sVolumeId+
				"specified ."));
	   }
	  else
	  {
	    if(m_sSiteId<=0)
	    {
	      CPISGeneral.ErrorLog_MT(3, -6001,"GetDocInFile_MT","Invalid SiteId specified.",false,null);
	throw(new JPISException(-6001,
				"GetDocInFile_MT : Invalid SiteId  : "+
				m_sSiteId+
				"specified ."));
	    }
	    else
	    {
	      // A null user name is sent as an empty string rather than rejected.
	      if(m_szUserName==null)
		 m_szUserName=new String("");
	      if(m_nDocIndex<0)
	      {
	      CPISGeneral.ErrorLog_MT(3, -6001,"GetDocInFile_MT","Invalid DocIndex specified.",false,null);
	throw(new JPISException(-6001,
				"GetDocInFile_MT : Invalid DocIndex  : "+
				m_nDocIndex+
				"specified ."));
	    }
	    else
	    {
                if(siteName==null)
                {
                    CPISGeneral.ErrorLog_MT(3, -6001,"GetDocInFile_MT","Invalid Output Parameter For SiteName:NULL specified.",false,null);
		    throw(new JPISException(-6001,
                                         "GetDocInFile_MT : Invalid Output Parameter For SiteName: "+
                                         siteName+
                                         "specified ."));
                }
                else
                {
                time2 = System.currentTimeMillis();
		// When JNDI is configured it takes precedence: m_nSocketHandle and sessionHandler are then
		// not used for connecting, although one of them must still be non-null to pass the first
		// check.
		if(CImageServer.IsJNDI)
		{
		    try{
		    isServer = new JtsImgSrvr(encryption);
		    isServer.NGOConnectToServer(CImageServer.ISProviderURL,
				CImageServer.ISJndiContextFactory,
				CImageServer.ISLookupBean);
			bConn=true;
			}
			catch(JtsException jfe)
			{
		      	  isServer = null; 
			  int errorcode= jfe.getErrorCode();
			  CPISGeneral.ErrorLog_MT(5,errorcode, "GetDocInFile_MT", (String)jfe.errorMsg , false, null); 
			  throw(new JPISException(
						  errorcode, 
						  "GetDocInFile_MT : "+
						  jfe.errorMsg));
	
			}

		time3 = System.currentTimeMillis();
		}
		else
		{
			// Without JNDI, an existing socket handle is reused; only when it is null is a new
			// connection opened from sessionHandler and m_nPortId.
			if(m_nSocketHandle==null)
			{
				try{
				   isServer = new JtsImgSrvr(encryption);
				   isServer.NGOConnectToServer(sessionHandler,m_nPortId,0); 
				   bConn=true;
				}
				catch(JtsException jfe) {
					 isServer = null; 
					 int errorcode= jfe.getErrorCode();
					 CPISGeneral.ErrorLog_MT(5,errorcode, "GetDocInFile_MT", (String)jfe.errorMsg , false, null); 
					 throw(new JPISException(
							  errorcode, 
							 "GetDocInFile_MT : "+
							 jfe.errorMsg));

					}
				time3 = System.currentTimeMillis();
			}
			else
			{
			    // Wrapping the caller's connection leaves bConn false, which keeps every close in
			    // this method from touching it.
			    isServer = new JtsImgSrvr(m_nSocketHandle,encryption);
				
				}
		}
		
	      JPDBInteger nLength = new JPDBInteger();
	      JPDBShort nDocType = new JPDBShort();
	      JPDBString filename = new JPDBString();
	      JPDBInteger nFileSize = new JPDBInteger();
	      JPDBInteger nOffset = new JPDBInteger();
	      JPDBShort nExtLength = new JPDBShort();
	      JPDBShort nSMSSiteId = new JPDBShort();
	      JPDBShort nSMSPortId = new JPDBShort();
	      JPDBString nSMSServerIp = new JPDBString();
	      // obj carries the volume and doc index to the IO layer, which identifies the document by
	      // them.
	      obj.m_sVolumeId=m_sVolumeId;
	      obj.m_nDocIndex=m_nDocIndex;
	      JPDBString szDoc=new JPDBString();
	      JPDBShort  chFileMoved=new JPDBShort() ;
	      JPDBShort flag=new JPDBShort() ;
	      
	      
	      JPDBShort Grouping=new JPDBShort();
	      JPDBInteger nErrorCode = new JPDBInteger();
	      try
	      {
		  // The server fills all of these holders; a non-zero nErrorCode reports a server-side
		  // failure without throwing a JtsException.
		  isServer.NGOISGetDocument(cabinetName,m_sVolumeId,m_sSiteId,
				    m_nDocIndex,m_szUserName,
				    nLength, nDocType, filename,
				    nFileSize,nOffset,siteName,
				    nSMSPortId,nSMSServerIp,nSMSSiteId,
				    szDoc,nExtLength,
				    Grouping,flag,chFileMoved,nErrorCode);
		
		// A server error is logged and thrown with the server's own code instead of -6001.
		if(nErrorCode.value!=0)
	      {
		CPISGeneral.ErrorLog_MT(2, nErrorCode.value, "GetDocInFile_MT", nErrorCode.errorMsg, false, null);
	     	// bConn is true only when this method opened the connection itself, so only that
	     	// connection is closed here. A JtsConnection passed in by the caller is wrapped but
	     	// stays open and remains the caller's to close.
	     	if(bConn)
			isServer.NGOCloseConnection();
		// This throw is a JPISException, so the JtsException handler below does not catch it and
		// the connection is not closed a second time.
		throw(new JPISException(                           nErrorCode.value, "GetDocInFile_MT : "+
			 nErrorCode.errorMsg));
	      }
	      }
	     
	      catch(JtsException jfe)
	      { 
		int errorcode= jfe.getErrorCode();
		
		CPISGeneral.ErrorLog_MT(5, errorcode, "GetDocInFile_MT", (String)jfe.errorMsg, false, null);
		if(bConn)
		  isServer.NGOCloseConnection();
		throw(new JPISException(errorcode, "GetDocInFile_MT : "+jfe.errorMsg));
	      }
	      
	      // The byte count passed on covers the extension as well, e.g. a size of 1000 with an
	      // extension length of 24 reads 1024 bytes starting at nOffset.
	      nFileSize.value += nExtLength.value ;
          
          int nDocOffset = nOffset.value;
          
		try
		{      
	    boolean bSMSBreakup = false;
	    short sSMSPortNo=0;
          // An SMS address configured for the cabinet takes precedence over the one returned by the server
          String szIsSMSIP = CImageServer.readIniForSMS("SMSIp", nSMSPortId.value,  cabinetName);
	    String sSMSPort = CImageServer.readIniForSMS("SMSPort", nSMSPortId.value,  cabinetName);
                  try
                  {
				sSMSPortNo = Short.parseShort(sSMSPort);
				}
			catch(NumberFormatException e)
	    		{
				bSMSBreakup=true;
			}
		  time4 = System.currentTimeMillis();	
              // The configured SMS address is used only if both the IP and the port are non-empty
              // and the port parses as a short. For example "9000" is used, while "70000" or "abc"
              // falls back to the address and site id returned by the server.
              if (!szIsSMSIP.equalsIgnoreCase("") && (!sSMSPort.equalsIgnoreCase("")) && bSMSBreakup==false)
              {
              	CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+szIsSMSIP+": Port :"+sSMSPortNo+":");
                   CPISIOInterface.ISGetRemoteDocInFile_MT(obj, nSMSPortId.value,
                                          szIsSMSIP, sSMSPortNo,
                                          nDocType.value, filename.value, nDocOffset,
                                          nFileSize.value, fileName, chFileMoved.value,
                                          flag.value, szDoc.value);
		time5 = System.currentTimeMillis();	
              }
              else
              {
            	CPISIOInterface.ISGetRemoteDocInFile_MT(obj, nSMSPortId.value, 
                                            nSMSServerIp.value, 
                                            nSMSSiteId.value, nDocType.value,
                                            filename.value, nDocOffset, nFileSize.value,
                                            fileName, chFileMoved.value,
                                            flag.value, szDoc.value);
		time5 = System.currentTimeMillis();
              }
              
  		}
		catch(JPISException jre)
		{
		    if(bConn)
                  isServer.NGOCloseConnection();

			throw(jre);
		}

	        endtime = System.currentTimeMillis();
		if(CImageServer.ISPACKTIMELOG)
		{
		 // The time log is written only on success; failed fetches throw before this point.
		 CPISGeneral.SMSTimeLog_MT("Time taken by DocIndex: " + m_nDocIndex , " in GetDocInFile_MT", time1, time2, time3, time4, time5, endtime);
		   
		}
		// Normal completion closes only a connection opened by this method.
		if(bConn)
			isServer.NGOCloseConnection();
		
              
	        }
	    }
	    }
	  }
	}
      }
     }
   }
   
 /**
   * Public Method GetDocattrib_MT. It returns the attributes of a documnet into the passed output holders.
   * If an exception occurs , a JPISException is thrown.
   * @param m_nSocketHandle Connection already present to the Transaction Server. Null if no connection is present.
   * @param sessionHandler Connection parameter to connect to IS. Null if no connection is present.
   * @param m_nPortId Connection parameter to connect to IS. Valid Values >=0
   * @param cabinetName Name of the cabinet as String. Valid string.Input parameter.
   * @param m_sSiteId  SiteId Specific to documnet fetched. Valid values >0.Input,not null.
   * @param m_sVolumeId VolumeId Specific to documnet fetched. Valid values >0. Input. not null
   * @param m_nDocIndex DocIndex Specific to documnet fetched. Valid values >=0.Input,not null.
   * @param m_szUserName as String. User Name. Can be null.
   * @param sz_SiteName Name of the server where the docuent resides .Output. not NULL
   * @param nErrorCode Error code returned by the Transaction Server. Output. not NULL.
   * @exception JPISException Thrown
   * when an error occurs in executing the above method. 
   * It has the error code -6001 for invalid input parameters,
   * and the Transaction Server error code otherwise.
   */
  public static void GetDocattrib_MT(JtsConnection m_nSocketHandle,String sessionHandler,short m_nPortId,
			      String cabinetName, short  m_sSiteId, short  m_sVolumeId,
			      int m_nDocIndex, String  m_szUserName,
			      JPDBString sz_SiteName ,
			      JPDBShort  sNoOfDocs,
			      JPDBShort  sNoFaxes,
			      JPDBShort  sNoAnndocs,
			      JPDBShort  sNoImgDocs,
			      JPDBShort  sNoObjectDoc,
			      JPDBString  szFileNames,
			      JPDBString  sz_SMSServerIP,
			      JPDBString  szListIP,
			      JPDBShort  ListPort,
			      JPDBInteger nFileSize,
			      JPDBInteger nNumPas,
			      JPDBInteger nErrorCode,
			      JPDBInteger nFileOffset,
			      JPDBShort nUserName) 
   throws JPISException
  {
    JtsImgSrvr p=null;
    boolean bConn = false;
      JtsImgSrvr isServer=null;
     String encryption = CImageServer.ISEncoding;
    //-----------------CODE FOR CHECKING INPUT PARAMETERS -------------------------------------------
    
     if(m_nSocketHandle==null && sessionHandler==null)
     {
  CPISGeneral.ErrorLog_MT(3, -6001,"GetDocattrib_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
	throw(new JPISException(                                      -6001,
				"GetDocattrib_MT : Invalid Socket Handle or Connection parameters to "+
				"connect to Transaction Server."));
     }
     else
     {
      if(m_nPortId<0 || m_nPortId>65535)
      {
	  CPISGeneral.ErrorLog_MT(3, -6001,"GetDocattrib_MT","Invalid PortId specified.",false,null);
	throw(new JPISException(-6001,
				"GetDocattrib_MT : Invalid PortId  : "+
				m_nPortId+
				"specified ."));
      }
      else
      {
	if(cabinetName==null)
	{
	  CPISGeneral.ErrorLog_MT(3, -6001,"GetDocattrib_MT","Invalid cabinet name specified.",false,null);
	throw(new JPISException(-6001,
				"GetDocattrib_MT : Invalid cabinet name  : "+
				cabinetName+
				"specified ."));
	}
	else
	{
	  if(m_sVolumeId<=0)
	  {
	    CPISGeneral.ErrorLog_MT(3, -6001,"GetDocattrib_MT","Invalid VolumeId specified.",false,null);
	throw(new JPISException(-6001,
				"GetDocattrib_MT : Invalid VolumeId  : "+
				m_sVolumeId+
				"specified ."));
	   }
	  else
	  {
	    if(m_sSiteId<=0)
	    {

	      CPISGeneral.ErrorLog_MT(3, -6001,"GetDocattrib_MT","Invalid SiteId specified.",false,null);
	throw(new JPISException(-6001,
				"GetDocattrib_MT : Invalid SiteId  : "+
				m_sSiteId+
				"specified ."));
	    }
	    else
	    {
	      if(m_szUserName==null)
		 m_szUserName=new String("");
	      if(m_nDocIndex<0)
	      {
		  CPISGeneral.ErrorLog_MT(3, -6001,"GetDocattrib_MT","Invalid DocIndex specified.",false,null);
		  throw(new JPISException(-6001,
				"GetDocattrib_MT : Invalid DocIndex  : "+
				m_nDocIndex+
				"specified ."));
	      }
	    else
	    {
                // Only sz_SiteName is checked. The other output holders are written by the server
                // call, so the caller must pass them all non-null.
                if(sz_SiteName==null)
                {
                                         CPISGeneral.ErrorLog_MT(3, -6001,"GetDocattrib_MT","Invalid Output Parameter For SiteName:NULL specified.",false,null);
		    throw(new JPISException(-6001,
                                           "GetDocattrib_MT : Invalid Output Parameter For SiteName: "+
                                            sz_SiteName+
                                            "specified ."));

                }
                else
                {
			if(CImageServer.IsJNDI)
			{
			    try{
		    isServer = new JtsImgSrvr( encryption);
		    isServer.NGOConnectToServer(CImageServer.ISProviderURL,
				CImageServer.ISJndiContextFactory,
				CImageServer.ISLookupBean);
			bConn= true;
					}	
			catch(JtsException jfe) {
					isServer = null; 
                    int errorcode= jfe.getErrorCode();
			        CPISGeneral.ErrorLog_MT(5,errorcode, "GetDocattrib_MT", (String)jfe.errorMsg , false, null); 
                    throw(new JPISException(errorcode,"GetDocattrib_MT : "+
                               jfe.errorMsg));
					}
			}
			else
			{
				if(m_nSocketHandle==null)
				{
					try
					{
					isServer = new JtsImgSrvr( encryption );
					    isServer.NGOConnectToServer(sessionHandler,m_nPortId,0); 
					    bConn = true;
					}
                	catch(JtsException jfe)
					{
						isServer = null;
                   		 int errorcode= jfe.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,errorcode, "GetDocattrib_MT", (String)jfe.errorMsg , false, null); 
                                                
                    		throw(new JPISException(errorcode,"GetDocattrib_MT : "+
                             	 	jfe.errorMsg));
					}
				}
				else
				{
                        isServer = new JtsImgSrvr(m_nSocketHandle,encryption);
				   }
			}
			try
			{	
                // All attribute values are returned through the passed holders. Nothing is
                // returned when nErrorCode is non-zero, because an exception is thrown instead.
                isServer.NGOISGetDocument(cabinetName, m_sVolumeId,m_sSiteId,m_nDocIndex,
								  m_szUserName,nFileSize, sNoOfDocs,
								  szFileNames,nNumPas,nFileOffset,
								  sz_SiteName,sNoAnndocs,sz_SMSServerIP,
								  sNoFaxes,szListIP,
								  sNoImgDocs,sNoObjectDoc,ListPort,nUserName,nErrorCode );
    
              // A server error is thrown with the server's code. Being a JPISException, it
              // bypasses the JtsException handler below, so the close is not repeated.
              if(nErrorCode.value!=0)
	      {
		  CPISGeneral.ErrorLog_MT(2, nErrorCode.value, "GetDocattrib_MT", nErrorCode.errorMsg, false, null);
		  if(bConn)
			isServer.NGOCloseConnection();
                  
		  throw(new JPISException(                           nErrorCode.value, "GetDocattrib_MT : "+
			 nErrorCode.errorMsg));
	      }
			}
			catch(JtsException jfe)
			{
			int errorcode= jfe.getErrorCode();
                        	CPISGeneral.ErrorLog_MT(5,errorcode, "GetDocattrib_MT", (String)jfe.errorMsg , false, null); 
				if(bConn)
                        	isServer.NGOCloseConnection();

				throw(new JPISException(errorcode,"GetDocattrib_MT : "+
                               jfe.errorMsg));
			}
		
			// Normal completion closes only a connection opened by this method; a caller's handle
			// is left open.
			if(bConn)
			isServer.NGOCloseConnection();

                }
	    }
	    }
	  }
	}
      }
     }
  }

   /**
   * Public Method GetDocInFile_MT. It writes the document, whose attributes were already fetched
   * from IS, onto the passed output stream. If an exception occurs , a JPISException is thrown.
   * @param m_sVolumeId VolumeId Specific to documnet fetched. Input.
   * @param stream Output stream to which the content of the document is written. Input.
   * @param nDocType The document type. Input.
   * @param nSMSSiteId The site id of the SMS. Input.
   * @param nSMSPortId The portid of the SMS. Input.
   * @param szFileName Actual file name of the document in IS. Input.
   * @param szSMSServerIP The IP of the SMS server. Input.
   * @param szDoc Document value passed on to the SMS. Input.
   * @param flag Flag passed on to the SMS. Input.
   * @param nFileSize Size of the document. The extension size is added to it.
   * @param nExtSize Extension size added to the file size. Input.
   * @param nOffset Offset of the document. Input.
   * @param Grouping Grouping of the document. Input.
   * @param m_nDocIndex DocIndex Specific to documnet fetched. Input.
   * @exception JPISException Thrown when an error occurs in executing the above method.
   */
   public static void GetDocInFile_MT(short m_sVolumeId, OutputStream stream, JPDBShort nDocType, JPDBShort nSMSSiteId,
                  JPDBShort nSMSPortId, JPDBString szFileName, JPDBString szSMSServerIP, JPDBString szDoc, JPDBShort flag,
                  JPDBInteger nFileSize, JPDBShort nExtSize, JPDBInteger nOffset, JPDBShort Grouping,
                  int m_nDocIndex)
   throws JPISException
   {
    // This variant does no validation and no server call. It expects holders already filled by an
    // earlier attribute fetch and writes the content to the caller's stream, which it does not
    // close.
    JPISIsIndex obj=new JPISIsIndex();
    obj.m_sVolumeId=m_sVolumeId;
    obj.m_nDocIndex=m_nDocIndex;
    // This adds to the caller's holder in place, so passing the same holder again adds the
    // extension a second time, e.g. 1000 becomes 1024 and then 1048.
    nFileSize.value += nExtSize.value ;
    int nDocOffset = nOffset.value;
    CPISIOInterface.ISGetRemoteDocInFile_MT(obj, nSMSPortId.value,
                    szSMSServerIP.value,
                    nSMSSiteId.value, nDocType.value, szFileName.value,
                    nDocOffset, nFileSize.value, stream, Grouping.value, flag.value, szDoc.value);
   }

   /**
   * Public Method GetDocInFile_MT. It writes the document, whose attributes were already fetched
   * from IS, onto the passed output stream. The SMS address configured for the cabinet is used
   * when present. If an exception occurs , a JPISException is thrown.
   * @param m_sVolumeId VolumeId Specific to documnet fetched. Input.
   * @param cabinetName Name of the cabinet whose SMS configuration is read. Input.
   * @param stream Output stream to which the content of the document is written. Input.
   * @param nDocType The document type. Input.
   * @param nSMSSiteId The site id of the SMS. Input.
   * @param nSMSPortId The portid of the SMS. Input.
   * @param szFileName Actual file name of the document in IS. Input.
   * @param szSMSServerIP The IP of the SMS server. Input.
   * @param szDoc Document value passed on to the SMS. Input.
   * @param flag Flag passed on to the SMS. Input.
   * @param nFileSize Size of the document. The extension size is added to it.
   * @param nExtSize Extension size added to the file size. Input.
   * @param nOffset Offset of the document. Input.
   * @param Grouping Grouping of the document. Input.
   * @param m_nDocIndex DocIndex Specific to documnet fetched. Input.
   * @exception JPISException Thrown when an error occurs in executing the above method.
   */
   public static void GetDocInFile_MT(short m_sVolumeId, String cabinetName, OutputStream stream, JPDBShort nDocType,
                  JPDBShort nSMSSiteId, JPDBShort nSMSPortId, JPDBString szFileName, JPDBString szSMSServerIP,
                  JPDBString szDoc, JPDBShort flag, JPDBInteger nFileSize, JPDBShort nExtSize, JPDBInteger nOffset,
                  JPDBShort Grouping, int m_nDocIndex)
   throws JPISException
   {
    // This overload records its own timings in the shared static timestamps, starting from this
    // point.
    time1 = System.currentTimeMillis();
    JPISIsIndex obj=new JPISIsIndex();
    obj.m_sVolumeId=m_sVolumeId;
    obj.m_nDocIndex=m_nDocIndex;
    // This adds to the caller's holder in place, so passing the same holder again adds the
    // extension a second time.
    nFileSize.value += nExtSize.value ;
    int nDocOffset = nOffset.value;
		try
		{
	    boolean bSMSBreakup = false;
	    short sSMSPortNo=0;
          // An SMS address configured for the cabinet takes precedence over the passed one
          String szIsSMSIP = CImageServer.readIniForSMS("SMSIp", nSMSPortId.value,  cabinetName);
	    String sSMSPort = CImageServer.readIniForSMS("SMSPort", nSMSPortId.value,  cabinetName);
                  try
                  {
				sSMSPortNo = Short.parseShort(sSMSPort);
				}
			catch(NumberFormatException e)
	    		{
				bSMSBreakup=true;
			}
		  time2 = System.currentTimeMillis();
              // Same rule as the file variant: the configured IP and port are used only if both
              // are non-empty and the port parses as a short; otherwise the passed SMS IP and site
              // id are used.
              if (!szIsSMSIP.equalsIgnoreCase("") && (!sSMSPort.equalsIgnoreCase("")) && bSMSBreakup==false)
              {
              	CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+szIsSMSIP+": Port :"+sSMSPortNo+":");
                   CPISIOInterface.ISGetRemoteDocInFile_MT(obj, nSMSPortId.value,
                                          szIsSMSIP, sSMSPortNo,
                                          nDocType.value, szFileName.value, nDocOffset,
                                          nFileSize.value, stream, Grouping.value,
                                          flag.value, szDoc.value);
		time3 = System.currentTimeMillis();
              }
              else
              {
            	CPISIOInterface.ISGetRemoteDocInFile_MT(obj, nSMSPortId.value,
                                            szSMSServerIP.value,
                                            nSMSSiteId.value, nDocType.value,
                                            szFileName.value, nDocOffset, nFileSize.value,
                                            stream, Grouping.value,
                                            flag.value, szDoc.value);
		time3 = System.currentTimeMillis();
              }
		}
		catch(JPISException jre)
		{
			throw(jre);
		}
	        endtime = System.currentTimeMillis();
		if(CImageServer.ISPACKTIMELOG)
		{
		 // This overload has only two measured stages, so zeros fill the remaining timestamp
		 // slots.
		 CPISGeneral.SMSTimeLog_MT("Time taken by DocIndex: " + m_nDocIndex , " in GetDocInFile_MT", time1, time2, time3, 0L, 0L, endtime);
		}
   }
    }
