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

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
	Used to fetch documents/pages from the storage. It contains methods such as 
	<ul>
	<li>	GetPage_MT
	<li>	GetDocInFile_MT
	</ul>
 
*/

public class CPISDocumentTxn implements JPISErrors,JPISConstants
{	

	/**
		Reads a document from the storage and writes it in to the specified output stream.

		@param connection Connection to the transaction server. If this is null, a connection is established to the server using the server name and port specified
		@param	cabinetName A String value encoding the name of the cabinetName whose document has to be read
		@param	m_sVolumeId A value representing the index of the volume where the document is present.
		@param  siteId A value representing the index of the site where the volume is present.
		@param	m_nDocIndex A value identifying the document which has to be read from the storage
		@param	userInfo An user specified input.
		@param  outputFile An output stream to which the document has to be written.
		@param	siteName A JPDBString variable within which the siteName should be stored
		@exception	JPISException An exception containing the error Code, Message is thrown.
		@return	This function has no return value
		*/
	public static void GetDocInFile_MT( JtsConnection connection,String srvrName, short portId,String cabinetName,short siteId,short m_sVolumeId,int m_nDocIndex,String userInfo, OutputStream outputFile, JPDBString siteName) throws JPISException
	{

		time1 = System.currentTimeMillis();
		JtsImgSrvr myNGOImgSrvr = null;
		// -1 means this method opened the server connection itself and must close it on every
		// exit. 0 means the caller owns the connection and it is left open.
		int  NGOConnectFlag=0;
		String charEncoding=CImageServer.ISEncoding;
		// Either a live connection or a server name must be given. Under JNDI neither is used, yet
		// this check still applies.
		if(connection == null && srvrName == null)
		{			
			CPISGeneral.ErrorLog_MT(3,-6001,"GetDocInFile_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false, null);		
			throw new JPISException(-6001, "GetDocInFile_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
		}

		// portId is a short, so it never exceeds 32767 and the upper bound never triggers; only
		// negative ports are rejected here.
		if (portId < 0 || portId > 65535)
		{			
			CPISGeneral.ErrorLog_MT(3,-6001,"GetDocInFile_MT","Invalid PortId specified.",false,null);
			String strtmp =  "GetDocInFile_MT : Invalid PortId : " + portId + " specified.";
		    throw new JPISException(-6001,strtmp);		
		}
		if(cabinetName == null)
		{			
			CPISGeneral.ErrorLog_MT(3,-6001,"GetDocInFile_MT","Invalid cabinet name specified.",false, null);		
			String strtmp =  "GetDocInFile_MT : Invalid cabinetName : " + cabinetName + " specified.";
		    throw new JPISException(-6001,strtmp);		
		}
		// Volume and site ids must be positive, while a document index of 0 is accepted.
		if(m_sVolumeId <= 0)
		{			
			CPISGeneral.ErrorLog_MT(3,-6001,"GetDocInFile_MT","Invalid VolumeId specified.",false, null);		
			String strtmp =  "GetDocInFile_MT : Invalid VolumeId : " + m_sVolumeId + " specified.";
		    throw new JPISException(-6001,strtmp);		
		}
		if(siteId <= 0)
		{			
			CPISGeneral.ErrorLog_MT(3,-6001,"GetDocInFile_MT","Invalid SiteId specified.",false, null);		
			String strtmp =  "GetDocInFile_MT : Invalid SiteId : " + siteId + " specified.";
		    throw new JPISException(-6001,strtmp);		
		}
		// A missing userInfo is sent as an empty string rather than rejected.
		if (userInfo == null)
		{
			userInfo = new String("");
		}
		if (m_nDocIndex < 0)
		{			
			CPISGeneral.ErrorLog_MT(3,-6001,"GetDocInFile_MT","Invalid DocIndex specified.",false, null);		
			String strtmp =  "GetDocInFile_MT : Invalid DocIndex : " + m_nDocIndex + " specified.";
		    throw new JPISException(-6001,strtmp);		
		}
		// siteName is an output holder filled by the server call, so the caller must supply it.
		if (siteName == null)
		{			
			CPISGeneral.ErrorLog_MT(3,-6001,"GetDocInFile_MT","Invalid Output Parameter For SiteName:NULL specified.",false, null);		
			String strtmp =  "GetDocInFile_MT : Invalid Output Parameter For SiteName: " + siteName + "specified .";
		    throw new JPISException(-6001,strtmp);		
		}
		time2 = System.currentTimeMillis();
		// In JNDI mode the connection argument, server name and port are ignored, and a new
		// connection is always opened.
		if (CImageServer.IsJNDI==true) {
			try
			{
				myNGOImgSrvr = new JtsImgSrvr(charEncoding); 
				myNGOImgSrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean);
				NGOConnectFlag = -1;
			}
			catch(JtsException NGOe)
			{
				long errCode = NGOe.getErrorCode();
				String errMessage = NGOe.errorMsg;
				CPISGeneral.ErrorLog_MT(5,(int)errCode,"GetDocInFile_MT",errMessage,false,null);
				String strtmp =  "GetDocInFile_MT : " + errMessage;
				throw new JPISException((int)errCode,strtmp);
			}
			time3 = System.currentTimeMillis();
		} else {
			if(connection == null)
			{
				try
				{
					myNGOImgSrvr = new JtsImgSrvr(charEncoding); 
					myNGOImgSrvr.NGOConnectToServer(srvrName,portId,0);
					NGOConnectFlag = -1;
				}
				catch(JtsException NGOe)
				{
					long errCode = NGOe.getErrorCode();
					String errMessage = NGOe.errorMsg;
					CPISGeneral.ErrorLog_MT(5,(int)errCode,"GetDocInFile_MT",errMessage,false,null);
					String strtmp =  "GetDocInFile_MT : " + errMessage;
					throw new JPISException((int)errCode,strtmp);
				}
				time3 = System.currentTimeMillis();
			}
			else
			{
				// Wraps the caller's connection; NGOConnectFlag stays 0, so it is not closed here.
				myNGOImgSrvr = new JtsImgSrvr(connection,charEncoding); 
			}
		}
		JPDBInteger m_pnDocSize = new JPDBInteger();
		JPDBShort m_psDocType = new JPDBShort();
		JPDBString m_pszDocName = new JPDBString();
		JPDBInteger m_pnObjOffset = new JPDBInteger();
		JPDBInteger m_pnObjLen = new JPDBInteger();
		JPDBInteger status = new JPDBInteger();
		JPDBShort m_pVolId = new JPDBShort();

		JPDBShort m_pSMSPort = new JPDBShort();

		JPDBString m_pSMSIP = new JPDBString();

		JPISIsIndex ptmpVolIndex = new JPISIsIndex();
		ptmpVolIndex.m_sVolumeId = m_sVolumeId;
		ptmpVolIndex.m_nDocIndex = m_nDocIndex;

		JPDBString m_szISPath= new JPDBString();
		JPDBShort m_sStubLength = new JPDBShort();
		JPDBShort m_sImgType = new JPDBShort();
		JPDBShort m_sCompression = new JPDBShort();
		JPDBShort m_sCache = new JPDBShort();

		try{
			// Fills the holders with where the document lives: storage volume, offset and length,
			// server address, type and compression. siteName receives the site's name.
			myNGOImgSrvr.NGOISGetDocument(cabinetName,m_sVolumeId,siteId,m_nDocIndex,userInfo,m_pnDocSize,m_psDocType,m_pszDocName,m_pnObjOffset,m_pnObjLen,siteName,m_pVolId,m_pSMSIP,m_pSMSPort,m_szISPath,m_sStubLength,m_sImgType,m_sCompression,m_sCache,status);
			if(status.value != 0)
			{
				// A nonzero status is a server-side failure. The JPISException thrown here passes
				// through the JtsException catch below unchanged.
				CPISGeneral.ErrorLog_MT(2,(int)status.value,"GetDocInFile_MT",status.errorMsg,false,null);
				String strtmp =  "GetDocInFile_MT : " + status.errorMsg;
				if (NGOConnectFlag==-1) myNGOImgSrvr.NGOCloseConnection();	
				throw new JPISException((int)status.value,strtmp);
			}
		}
		catch(JtsException NGOe)
		{
			long errCode = NGOe.getErrorCode();
			String errMessage = NGOe.errorMsg;
			CPISGeneral.ErrorLog_MT(5,(int)errCode,"GetDocInFile_MT",errMessage,false,null);
			String strtmp =  "GetDocInFile_MT : " + errMessage;
			if (NGOConnectFlag==-1) myNGOImgSrvr.NGOCloseConnection();					
			throw new JPISException((int)errCode,strtmp);
		}
		// The read covers the object plus its stub. For example, an object length of 1000 and a
		// stub of 24 read 1024 bytes starting at offset.
		m_pnObjLen.value += m_sStubLength.value;		
		int offset = m_pnObjOffset.value ;

		short tmpport=0;
		String tmpip="";
		boolean flag = true;
		try
		{	
			// An SMSIp/SMSPort entry configured for the returned volume overrides the address sent
			// back by the server.
			tmpip = CImageServer.readIniForSMS( "SMSIp",(short)m_pVolId.value,cabinetName) ;
			String tmpportStr = CImageServer.readIniForSMS( "SMSPort",(short)m_pVolId.value,cabinetName);
			try {
				 // A port above 32767 or non-numeric text fails to parse, and the request then
				 // goes to the server-given address instead.
				 tmpport = Short.parseShort(tmpportStr);
			}catch(NumberFormatException ex)
			{
				flag = false;
			}
			time4 = System.currentTimeMillis();
			// Falls back to the server-given address when either setting is empty or the port did
			// not parse.
			if(tmpip.equalsIgnoreCase("") || tmpportStr.equalsIgnoreCase("") ||flag == false)
			{
				CPISIOInterface.ISGetRemoteDocInFile_MT( (JPISIsIndex)ptmpVolIndex, (short)m_pVolId.value, m_pSMSIP.value,m_pSMSPort.value, m_psDocType.value, m_pszDocName.value, offset, m_pnObjLen.value, 	outputFile,m_sImgType.value,m_sCompression.value,m_szISPath.value);
				time5 = System.currentTimeMillis();
			}
			else
			{
				CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tmpip+": Port :"+tmpport+":");
				CPISIOInterface.ISGetRemoteDocInFile_MT( (JPISIsIndex)ptmpVolIndex, (short)m_pVolId.value, tmpip,tmpport, m_psDocType.value, m_pszDocName.value, offset, m_pnObjLen.value, 	outputFile,m_sImgType.value,m_sCompression.value,m_szISPath.value);
				time5 = System.currentTimeMillis();
			}

		}
		catch(JPISException pise)
		{
			// Closes only a connection this method opened, then passes the error on.
			if (NGOConnectFlag==-1) myNGOImgSrvr.NGOCloseConnection();
			throw pise;
		}											
		
		endtime = System.currentTimeMillis();
		if(CImageServer.ISPACKTIMELOG)
		 CPISGeneral.SMSTimeLog_MT("Time taken by DocIndex: "+m_nDocIndex," in GetDocInFile_MT",time1,time2,time3,time4,time5,endtime);
		// Normal exit closes a connection opened here; a caller-supplied one stays open.
		if (NGOConnectFlag==-1) myNGOImgSrvr.NGOCloseConnection();		
		return;
	}


	/**
		Gets the specified page of the document from the storage.

		@param connection Connection to the transaction server. If this is null, a connection is established to the server using the server name and port specified
		@param	cabinetName A String value encoding the name of the cabinetName whose document has to be read
		@param	m_sVolumeId An value representing the index of the volume where the given document is present.
		@param  siteId A value representing the index of the site where the volume is present.
		@param	m_nDocIndex An value identifying the document which has to be read from the storage
		@param	userInfo An user specified input.
		@param	pageNo The page number which has to be fetched from the storage
		@param  buf The page is written into this parameter.
		@exception	JPISException An exception containing the error Code, Message is thrown.
		@return	This function has no return value
		*/
	public static void GetPage_MT(JtsConnection connection,String srvrName, short portId,String cabinetName,short siteId,short m_sVolumeId,int m_nDocIndex,String userInfo, int pageNo, ByteArrayOutputStream buf)  throws JPISException
	{

		// Same validation, connection and location lookup as GetDocInFile_MT, but only page pageNo
		// is read, into buf.
		time1 = System.currentTimeMillis();
		JtsImgSrvr myNGOImgSrvr = null;
		int  NGOConnectFlag=0;

		String charEncoding=CImageServer.ISEncoding;
		if(connection == null && srvrName == null)
		{			
			CPISGeneral.ErrorLog_MT(3,-6001,"GetPage_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false, null);		
			throw new JPISException(-6001, "GetPage_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
		}

		// portId is a short, so only negative values can fail this check.
		if (portId < 0 || portId > 65535)
		{			
			CPISGeneral.ErrorLog_MT(3,-6001,"GetPage_MT","Invalid PortId specified.",false,null);
			String strtmp =  "GetPage_MT : Invalid PortId : " + portId + " specified.";
		    throw new JPISException(-6001,strtmp);		
		}

		if(cabinetName == null)
		{			
			CPISGeneral.ErrorLog_MT(3,-6001,"GetPage_MT","Invalid cabinet name specified.",false, null);		
			String strtmp =  "GetPage_MT : Invalid cabinetName : " + cabinetName + " specified ";
		    throw new JPISException(-6001,strtmp);		
		}
		if(m_sVolumeId <= 0)
		{			
			CPISGeneral.ErrorLog_MT(3,-6001,"GetPage_MT","Invalid VolumeId specified.",false, null);		
			String strtmp =  "GetPage_MT : Invalid VolumeId : " + m_sVolumeId + " specified ";
		    throw new JPISException(-6001,strtmp);		
		}
		if(siteId <= 0)
		{			
			CPISGeneral.ErrorLog_MT(3,-6001,"GetPage_MT","Invalid SiteId specified.",false, null);		
			String strtmp =  "GetPage_MT : Invalid SiteId : " + siteId + " specified ";
		    throw new JPISException(-6001,strtmp);		
		}
		if (userInfo == null)
		{
			userInfo = new String("");
		}
		if (m_nDocIndex < 0)
		{			
			CPISGeneral.ErrorLog_MT(3,-6001,"GetPage_MT","Invalid DocIndex specified.",false, null);		
			String strtmp =  "GetPage_MT : Invalid DocIndex : " + m_nDocIndex + " specified ";
		    throw new JPISException(-6001,strtmp);		
		}
		// Pages are numbered from 1; 0 and negative numbers are rejected.
		if (pageNo <= 0)
		{			
			CPISGeneral.ErrorLog_MT(3,-6001,"GetPage_MT","Page number requested is not valid. It should be greater than 0",false, null);
		    throw new JPISException(-6001,"GetPage_MT : Page number requested is not valid. It should be greater than 0");		
		}
		if (buf == null)
		{			
			CPISGeneral.ErrorLog_MT(3,-6001,"GetPage_MT","Invalid Output Parameter For Buf:NULL specified.",false, null);		
			String strtmp =  "GetPage_MT : Invalid Output Parameter For Buf: " + buf + " specified ";
		    throw new JPISException(-6001,strtmp);		
		}
		time2 = System.currentTimeMillis();
		// In JNDI mode the connection argument, server name and port are ignored, and a new
		// connection is always opened.
		if (CImageServer.IsJNDI==true) {
			try
			{
				myNGOImgSrvr = new JtsImgSrvr(charEncoding); 
				myNGOImgSrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean);
				NGOConnectFlag = -1;
			}
			catch(JtsException NGOe)
			{
				long errCode = NGOe.getErrorCode();
				String errMessage = NGOe.errorMsg;
				CPISGeneral.ErrorLog_MT(5,(int)errCode,"GetPage_MT",errMessage,false,null);
				String strtmp =  "GetPage_MT : " + errMessage;
				throw new JPISException((int)errCode,strtmp);
			}
			time3 = System.currentTimeMillis();
		} else {
			if(connection == null)
			{
				try
				{
					myNGOImgSrvr = new JtsImgSrvr(charEncoding); 
					myNGOImgSrvr.NGOConnectToServer(srvrName,portId,0);
					// Marks this connection as opened here, so every exit below must close it.
					NGOConnectFlag = -1;
				}
				catch(JtsException NGOe)
				{
					long errCode = NGOe.getErrorCode();
					String errMessage = NGOe.errorMsg;
					CPISGeneral.ErrorLog_MT(5,(int)errCode,"GetPage_MT",errMessage,false,null);
					String strtmp =  "GetPage_MT : " + errMessage;
					throw new JPISException((int)errCode,strtmp);
				}
				time3 = System.currentTimeMillis();
			}
			else
			{
				// Caller-owned connection; it is never closed by this method.
				myNGOImgSrvr = new JtsImgSrvr(connection,charEncoding); 
			}
		}
		JPDBInteger m_pnDocSize = new JPDBInteger();
		JPDBShort m_psDocType = new JPDBShort();
		JPDBString m_pszDocName = new JPDBString();
		JPDBInteger m_pnObjOffset = new JPDBInteger();
		JPDBInteger m_pnObjLen = new JPDBInteger();
		JPDBInteger status = new JPDBInteger();
		JPDBShort m_pVolId = new JPDBShort();

		JPDBShort m_pSMSPort = new JPDBShort();

		JPDBString m_pSMSIP = new JPDBString();
		JPDBString m_szPageInfo = new JPDBString();
		JPISIsIndex ptmpVolIndex = new JPISIsIndex();
		ptmpVolIndex.m_sVolumeId = m_sVolumeId;
		ptmpVolIndex.m_nDocIndex = m_nDocIndex;

		JPDBString m_szISPath= new JPDBString();
		JPDBShort m_sStubLength = new JPDBShort();
		JPDBShort m_sImgType = new JPDBShort();
		JPDBShort m_sCompression = new JPDBShort();
		JPDBShort m_sCache = new JPDBShort();

		try{
			// The site-name slot is filled into m_szPageInfo, which is not read afterwards.
			myNGOImgSrvr.NGOISGetDocument(cabinetName,m_sVolumeId,siteId,m_nDocIndex,userInfo,m_pnDocSize,m_psDocType,m_pszDocName,m_pnObjOffset,
									m_pnObjLen,m_szPageInfo,m_pVolId,m_pSMSIP,m_pSMSPort,m_szISPath,m_sStubLength,m_sImgType,m_sCompression,m_sCache,status);
			if(status.value != 0)
			{
				CPISGeneral.ErrorLog_MT(2,(int)status.value,"GetPage_MT",status.errorMsg,false,null);
				String strtmp =  "GetPage_MT : " + status.errorMsg;
				// Close before throwing; the JPISException is not caught by the JtsException
				// handler below.
				if (NGOConnectFlag==-1) myNGOImgSrvr.NGOCloseConnection();	
				throw new JPISException((int)status.value,strtmp);
			}
		}
		catch(JtsException NGOe)
		{
			long errCode = NGOe.getErrorCode();
			String errMessage = NGOe.errorMsg;
			CPISGeneral.ErrorLog_MT(5,(int)errCode,"GetPage_MT",errMessage,false,null);
			String strtmp =  "GetPage_MT : " + errMessage;
			if (NGOConnectFlag==-1) myNGOImgSrvr.NGOCloseConnection();					
			throw new JPISException((int)errCode,strtmp);
		}
		// Object length plus stub, as in GetDocInFile_MT: 1000 + 24 gives 1024.
		m_pnObjLen.value += m_sStubLength.value;

		int offset = m_pnObjOffset.value ;

		short tmpport=0;
		String tmpip="";
		boolean flag = true;
		try
		{
			tmpip = CImageServer.readIniForSMS( "SMSIp",(short)m_pVolId.value,cabinetName) ;
			String tmpportStr = CImageServer.readIniForSMS( "SMSPort",(short)m_pVolId.value,cabinetName);
			try {
				 tmpport = Short.parseShort(tmpportStr);
			}catch(NumberFormatException ex)
			{
				flag = false;
			}
			time4 = System.currentTimeMillis();
			// Configured SMSIp/SMSPort for the volume take precedence. Empty or unparseable values
			// fall back to the server-given address.
			if(tmpip.equalsIgnoreCase("") || tmpportStr.equalsIgnoreCase("") ||flag == false)
			{
				CPISIOInterface.ISGetPage_MT( (JPISIsIndex)ptmpVolIndex, (short)m_pVolId.value, m_pSMSIP.value,m_pSMSPort.value, m_psDocType.value, m_pszDocName.value, offset, m_pnObjLen.value, pageNo, buf,m_sImgType.value,m_sCompression.value,m_szISPath.value);
				time5 = System.currentTimeMillis();
			}
			else
			{
				CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tmpip+": Port :"+tmpport+":");
				CPISIOInterface.ISGetPage_MT( (JPISIsIndex)ptmpVolIndex, (short)m_pVolId.value, tmpip,tmpport, m_psDocType.value, m_pszDocName.value, offset, m_pnObjLen.value, pageNo, buf,m_sImgType.value,m_sCompression.value,m_szISPath.value);
				time5 = System.currentTimeMillis();
			}
		}
		catch(JPISException pise)
		{
			// Closes only a connection this method opened, then passes the error on.
			if (NGOConnectFlag==-1) myNGOImgSrvr.NGOCloseConnection();
			throw pise;
		}											
		
		endtime = System.currentTimeMillis();
		if(CImageServer.ISPACKTIMELOG)
		 CPISGeneral.SMSTimeLog_MT("Time taken by DocIndex: "+m_nDocIndex," in GetPage_MT",time1,time2,time3,time4,time5,endtime);
		// Normal exit closes a connection opened here; a caller-supplied one stays open.
		if (NGOConnectFlag==-1) myNGOImgSrvr.NGOCloseConnection();		
		return;
	}








	/**
	 * These marks are static and shared by every call of both methods. A mark not set in this
	 * call, such as time3 when a connection is passed in, keeps the value from an earlier call.
	 */
	public static long time1=0,time2=0,time3=0,time4=0,time5=0,endtime=0;

	}
