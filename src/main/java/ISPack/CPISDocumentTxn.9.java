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

/**
 * Static entry points that look up a document's page location through the transaction server and
 * read page bytes through CPISIOInterface, or delete a document. Invalid arguments are logged and
 * raised as JPISException -6001.
 */
public class CPISDocumentTxn implements JPISErrors , JPISConstants
{

	/**
	 * These timestamps are static, so every overload and every thread writes the same fields. A
	 * time log shows whatever the latest writer left in them.
	 */
	public static long time1,time2,time3,time4,time5,endtime;

	/**
	 * Validates the request, asks the transaction server where the document's pages are stored,
	 * then streams pages in_npageno through request_page_no2 into tempByteOutStream.
	 */
	public static void GetPage_MT(JtsConnection jtsConnhand, String in_server_name,
			short in_portId, String in_cabinet_n, short in_siteno, short in_sVolumeId,
			int in_ndocindex, String volumeType_str, int in_npageno, int request_page_no2, ByteArrayOutputStream
			tempByteOutStream) throws JPISException
	{

		time1 = System.currentTimeMillis();

		JtsImgSrvr from_server = null;

		JPISIsIndex is_index = new JPISIsIndex();

		boolean connection_reqd_b=false;

		String txn_encoding = CImageServer.ISEncoding;

		// At least one of a live handle or a server name is required, even though JNDI mode below
		// uses neither.
		if (jtsConnhand == null && in_server_name == null)
		{
			CPISGeneral.ErrorLog_MT(3,-6001, "GetPage_MT", 
					"Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
			throw new JPISException(-6001, "GetPage_MT : "+"Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
		}

		// in_portId is a short, so it can never exceed 65535. Only negative values are rejected
		// here, and ports above 32767 cannot be passed at all.
		if(in_portId <0 || in_portId > 65535)        // check the port range                              
		{
			CPISGeneral.ErrorLog_MT(3,-6001, "GetPage_MT", "Invalid PortId specified.", false, null);
			String param_e_Msg = "GetPage_MT : Invalid PortId : "+in_portId +" specified.";
			throw new JPISException(-6001,param_e_Msg);
		}

		else if(in_cabinet_n==null)
		{
			CPISGeneral.ErrorLog_MT(3,-6001, "GetPage_MT", "Invalid cabinet name specified.", false, null);
			String param_e_Msg = "GetPage_MT : Invalid cabinetName : "+ in_cabinet_n +" specified ";
			throw new JPISException(-6001,param_e_Msg);
		}

		else if(in_sVolumeId <=0)
		{
			CPISGeneral.ErrorLog_MT(3,-6001, "GetPage_MT", "Invalid VolumeId specified.", false, null);
			String param_e_Msg = "GetPage_MT : Invalid VolumeId : "+ in_sVolumeId +" specified ";
			throw new JPISException(-6001,param_e_Msg);
		}
		else if(in_siteno <=0)
		{
			CPISGeneral.ErrorLog_MT(3,-6001, "GetPage_MT", "Invalid SiteId specified.", false, null);
			String param_e_Msg = "GetPage_MT : Invalid SiteId : "+ in_siteno +" specified ";
			throw new JPISException(-6001,param_e_Msg);
		}
		// A null volume type is sent to the server as an empty string.
		if(volumeType_str == null) volumeType_str = new String("");


		// A document index of 0 is accepted. Page numbers start at 1, and the range
		// in_npageno..request_page_no2 may be a single page when both are equal.
		if(in_ndocindex <0)
		{
			CPISGeneral.ErrorLog_MT(3,-6001, "GetPage_MT", "Invalid DocIndex specified.", false, null);
			String param_e_Msg = "GetPage_MT : Invalid DocIndex : "+ in_ndocindex +" specified ";
			throw new JPISException(-6001,param_e_Msg);
		}

		else if(in_npageno <=0)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Start Page number requested is not valid. It should be greater than 0", false, null);
			throw new JPISException(-6001,"GetPage_MT : Start Page number requested is not valid. It should be greater than 0");
		}

		else if(request_page_no2 <=0)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "End Page number requested is not valid. It should be greater than 0", false, null);
			throw new JPISException(-6001,"GetPage_MT : End Page number requested is not valid. It should be greater than 0");
		}

		else if (in_npageno > request_page_no2)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Start Page can not greater than End Page", false, null);
			throw new JPISException(-6001,"GetPage_MT : Start Page can not greater than End Page");
		}

		else if(tempByteOutStream ==null)
		{
			CPISGeneral.ErrorLog_MT(3,-6001, "GetPage_MT", "Invalid Output Parameter For Buf:NULL specified.", false, null);
			String param_e_Msg = "GetPage_MT : Invalid Output Parameter For Buf: "+ tempByteOutStream +" specified ";
			throw new JPISException(-6001,param_e_Msg);
		}

		time2 = System.currentTimeMillis();

		// In JNDI mode jtsConnhand, in_server_name and in_portId are not used to connect. A fresh
		// connection is always opened here and closed before returning or throwing.
		if(CImageServer.IsJNDI == true)
		{
			try
			{
				from_server = new JtsImgSrvr(txn_encoding);
				from_server.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean);
				// connection_reqd_b marks a connection that this method opened itself. Only such
				// connections are closed on each exit; a caller's jtsConnhand is left open.
				connection_reqd_b = true;
			}
			catch(JtsException jtsExc)
			{
				int nerr_code = jtsExc.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,nerr_code, "GetPage_MT", jtsExc.errorMsg, false, null);
				String txn_excp_Msg = "GetPage_MT : "+jtsExc.errorMsg;

				throw new JPISException(nerr_code,txn_excp_Msg);
			}

			time3 = System.currentTimeMillis();

		}
		else
		{
			if(jtsConnhand == null)
			{
				try
				{
					from_server = new JtsImgSrvr(txn_encoding);
					from_server.NGOConnectToServer(in_server_name,in_portId,0);
					connection_reqd_b = true;
				}
				catch(JtsException jtsExc)
				{
					int nerr_code = jtsExc.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,nerr_code, "GetPage_MT", jtsExc.errorMsg, false, null);
					String txn_excp_Msg = "GetPage_MT : "+jtsExc.errorMsg;

					throw new JPISException(nerr_code,txn_excp_Msg);


				}
				time3 = System.currentTimeMillis();

			}else
				from_server = new JtsImgSrvr(jtsConnhand,txn_encoding);
		}   




		JPDBInteger pNpageno = new JPDBInteger(); 
		JPDBShort pNPageType = new JPDBShort();
		JPDBString pPageName = new JPDBString();
		JPDBInteger pPageOffset=new JPDBInteger();
		JPDBInteger pPageLength=new JPDBInteger();   // int
		JPDBInteger pDocStatus=new JPDBInteger();// int
		JPDBShort pVolume = new JPDBShort();           // short
		JPDBShort pIpPort = new JPDBShort();           // short
		JPDBString pIpAddr = new JPDBString();
		JPDBString pExtendedInfo=new JPDBString();
		JPDBShort pExtendedLength=new JPDBShort();           // short
		JPDBShort pOptionA=new JPDBShort();           // short
		JPDBShort pOptionB=new JPDBShort();           // short
		JPDBShort pOptionC=new JPDBShort();           // short

		is_index.m_sVolumeId = in_sVolumeId;
		is_index.m_nDocIndex = in_ndocindex;

		JPDBString pDocName = new JPDBString();


		try
		{

			from_server.NGOISGetDocument(in_cabinet_n, in_sVolumeId
					, in_siteno,in_ndocindex,volumeType_str, pNpageno,
					pNPageType, pPageName, pPageOffset, pPageLength,
					pDocName, pVolume, pIpAddr, pIpPort, pExtendedInfo,
					pExtendedLength, pOptionA, pOptionB, pOptionC, pDocStatus);

			// The server can report failure through pDocStatus without throwing. The connection is
			// closed before the JPISException is thrown, and the JtsException handler below does
			// not catch it, so the close happens only once.
			if(pDocStatus.value != 0)
			{
				CPISGeneral.ErrorLog_MT(2,pDocStatus.value, "GetPage_MT", pDocStatus.errorMsg, false, null);
				String txn_excp_Msg = "GetPage_MT : "+pDocStatus.errorMsg;
				if(connection_reqd_b) from_server.NGOCloseConnection();
				throw new JPISException(pDocStatus.value,txn_excp_Msg);
			}
		}


		catch(JtsException jtsExc)
		{
			int nerr_code = jtsExc.getErrorCode();
			CPISGeneral.ErrorLog_MT(5,nerr_code, "GetPage_MT", jtsExc.errorMsg, false, null);
			String txn_excp_Msg = "GetPage_MT : "+jtsExc.errorMsg;
			if(connection_reqd_b) from_server.NGOCloseConnection();
			throw new JPISException(nerr_code,txn_excp_Msg);
		}


		// The read starts pExtendedLength bytes after the stored page offset. An offset of 1000
		// with an extended length of 24 reads from 1024. The holder is changed in place.
		pPageOffset.value += pExtendedLength.value;

		int pageLength = pPageLength.value; 

		// Read From Ini file 

		try
		{

			int smsconnectionfailed=0;
			short port=0;
			String smsip,smsport;
			// The SMS override is looked up per volume and cabinet name. It is used only when both
			// the address and the port are non-empty.
			smsip = CImageServer.readIniForSMS("SMSIp", pVolume.value,in_cabinet_n);
			smsport = CImageServer.readIniForSMS("SMSPort", pVolume.value,in_cabinet_n);


			try
			{
				// A port that is not a number or does not fit in a short sets the flag. The page
				// is then read from the address stored with the document.
				port=Short.parseShort(smsport);
			}
			catch(NumberFormatException ne)
			{
				smsconnectionfailed=1;
			}

			time4 = System.currentTimeMillis();

			// Use the SMS address from the ini file when it is configured, else the one stored with the document
			if(!smsip.equalsIgnoreCase("")&&!smsport.equalsIgnoreCase("")&&smsconnectionfailed==0)
			{
				CPISGeneral.ErrorLog(6,0, "RegisterConnection","Connecting to SMS using IP:"+smsip+": Port :"+port+":");
				
				
				// This overload passes pOptionC then pOptionB, where the other overloads pass
				// pOptionB then pOptionA.
				CPISIOInterface.ISGetPage_MT(is_index, pVolume.value,smsip,port, pNPageType.value,pPageName.value
						,pageLength,pPageOffset.value,in_npageno,request_page_no2,tempByteOutStream, pOptionC.value,pOptionB.value,pExtendedInfo.value);
				
				time5 = System.currentTimeMillis();


			}else
			{
				CPISIOInterface.ISGetPage_MT(is_index, pVolume.value,pIpAddr.value,pIpPort.value, pNPageType.value,pPageName.value
						,pageLength,pPageOffset.value,in_npageno,request_page_no2,tempByteOutStream, pOptionC.value,pOptionB.value,pExtendedInfo.value);
				/* Time taken by SMS. */
				time5 = System.currentTimeMillis();
			}



		}catch(JPISException ise)
		{
			// Only a JPISException from the page read is caught here. A connection opened above is
			// closed before it is rethrown.
			if(connection_reqd_b) from_server.NGOCloseConnection();
			throw ise;
		}
		endtime = System.currentTimeMillis();

		if(CImageServer.ISPACKTIMELOG)
			CPISGeneral.SMSTimeLog_MT("Time taken by DocIndex: " + in_ndocindex," in GetPage_MT",time1,time2,time3,time4,time5,endtime);

		// The connection is closed only when it was opened above; caller handles stay open.
		if(connection_reqd_b) from_server.NGOCloseConnection();

		return;
	}


	/**
	 * Reads a single page using location data the caller already holds. Nothing is validated, no
	 * transaction server is contacted, and no ini override is consulted; the stored address and
	 * port are used directly.
	 */
	public static void GetPage_MT(short in_sVolumeId, int in_ndocindex,
			int in_npageno, ByteArrayOutputStream tempByteOutStream, JPDBShort	pNPageType, JPDBString	pPageName, JPDBInteger
			pPageOffset,JPDBInteger pPageLength,JPDBShort pVolume,JPDBString pIpAddr,JPDBShort
			pIpPort,JPDBString pExtendedInfo,JPDBShort pExtendedLength,JPDBShort
			pOptionA,JPDBShort pOptionB) throws JPISException
	{

		JPISIsIndex is_index = new JPISIsIndex();

		is_index.m_sVolumeId = in_sVolumeId;
		is_index.m_nDocIndex = in_ndocindex;

		int pageLength ;           // int

		// This changes the caller's pPageOffset in place. Passing the same holders in twice adds
		// pExtendedLength twice.
		pPageOffset.value += pExtendedLength.value;

		pageLength = pPageLength.value; 

		CPISIOInterface.ISGetPage_MT(is_index, pVolume.value,pIpAddr.value,pIpPort.value, pNPageType.value,
				pPageName.value,pageLength,pPageOffset.value,in_npageno,tempByteOutStream, pOptionB.value,pOptionA.value,pExtendedInfo.value);

		return;
	 }

	/**
	 * Reads a single page from caller-supplied location data. An SMS address configured for this
	 * volume and server name is used in place of the stored one.
	 */
	public static void GetPage_MT(short in_sVolumeId, int in_ndocindex,
			int in_npageno, String in_serverNameToConnect,ByteArrayOutputStream tempByteOutStream,JPDBShort	    pNPageType,
			JPDBString	pPageName,JPDBInteger    pPageOffset,JPDBInteger
			pPageLength,JPDBShort	pVolume,
			JPDBString	pIpAddr,JPDBShort	pIpPort,JPDBString	pExtendedInfo,JPDBShort	    pExtendedLength,JPDBShort
			pOptionA, JPDBShort	 pOptionB) throws JPISException
	{
		time1 = System.currentTimeMillis();

		JPISIsIndex is_index = new JPISIsIndex();

		is_index.m_sVolumeId = in_sVolumeId;
		is_index.m_nDocIndex = in_ndocindex;

		int pageLength ;           // int

		// As in the overload above, the caller's pPageOffset is advanced in place by
		// pExtendedLength.
		pPageOffset.value += pExtendedLength.value;

		pageLength = pPageLength.value; 
            try
	    {
		    int smsconnectionfailed=0;
		    short port=0;
		    String smsip,smsport;
		    // Here the SMS override is keyed by volume and in_serverNameToConnect rather than by a
		    // cabinet name.
		    smsip = CImageServer.readIniForSMS("SMSIp", pVolume.value,in_serverNameToConnect);
		    smsport = CImageServer.readIniForSMS("SMSPort", pVolume.value,in_serverNameToConnect);
		    try
		    {
			 
			port=Short.parseShort(smsport);
		    }
		    catch(NumberFormatException ne)
		    {
			smsconnectionfailed=1;
		    }
		    
		    time2 = System.currentTimeMillis();

		    // Use the SMS address from the ini file when it is configured, else the one passed in
		    if(!smsip.equalsIgnoreCase("")&&!smsport.equalsIgnoreCase("")&&smsconnectionfailed==0)
		    {
			CPISGeneral.ErrorLog(6,0, "RegisterConnection","Connecting to SMS using IP:"+smsip+": Port :"+port+":");
			CPISIOInterface.ISGetPage_MT(is_index, pVolume.value,smsip,port, pNPageType.value,pPageName.value
				,pageLength,pPageOffset.value,in_npageno,tempByteOutStream, pOptionB.value,pOptionA.value,pExtendedInfo.value);
			
			/* Time taken by SMS. */
			time3 = System.currentTimeMillis();


		    }else
		    {
			CPISIOInterface.ISGetPage_MT(is_index, pVolume.value,pIpAddr.value,pIpPort.value, pNPageType.value,pPageName.value
					,pageLength,pPageOffset.value,in_npageno,tempByteOutStream, pOptionB.value,pOptionA.value,pExtendedInfo.value);
			/* Time taken by SMS. */
			time3 = System.currentTimeMillis();
		    }



		}catch(JPISException ise)
		{
		   throw ise;
		}

		endtime = System.currentTimeMillis();

		// time4 and time5 are not measured on this path and are logged as 0.
		if(CImageServer.ISPACKTIMELOG)
			CPISGeneral.SMSTimeLog_MT("Time taken by DocIndex: " + in_ndocindex," in GetPage_MT",time1,time2,time3,0,0,endtime);

		return;
     }

	/**
	 * Same as the overload above, but reads pages in_npageno through request_page_no. Neither page
	 * number is checked here.
	 */
	public static void GetPage_MT(short in_sVolumeId, int in_ndocindex,
			int in_npageno, int request_page_no, String in_serverNameToConnect,ByteArrayOutputStream tempByteOutStream,JPDBShort	    pNPageType,
			JPDBString	pPageName,JPDBInteger    pPageOffset,JPDBInteger
			pPageLength,JPDBShort	pVolume,
			JPDBString	pIpAddr,JPDBShort	pIpPort,JPDBString	pExtendedInfo,JPDBShort	    pExtendedLength,JPDBShort
			pOptionA, JPDBShort	 pOptionB) throws JPISException
	{


		time1 = System.currentTimeMillis();

		JPISIsIndex is_index = new JPISIsIndex();

		is_index.m_sVolumeId = in_sVolumeId;
		is_index.m_nDocIndex = in_ndocindex;

		int pageLength ;           // int

		// As in the overloads above, the caller's pPageOffset is advanced in place by
		// pExtendedLength.
		pPageOffset.value += pExtendedLength.value;

		pageLength = pPageLength.value; 

		try
		{
		    int smsconnectionfailed=0;
		    short port=0;
		    String smsip,smsport;
		    smsip = CImageServer.readIniForSMS("SMSIp", pVolume.value,in_serverNameToConnect);
		    smsport = CImageServer.readIniForSMS("SMSPort", pVolume.value,in_serverNameToConnect);
		    try
		    {
			port=Short.parseShort(smsport);
		    }
		    catch(NumberFormatException ne)
		    {
			smsconnectionfailed=1;
		    }
		    
		    time2 = System.currentTimeMillis();
		    
		     // Use the SMS address from the ini file when it is configured, else the one passed in
		     if(!smsip.equalsIgnoreCase("")&&!smsport.equalsIgnoreCase("")&&smsconnectionfailed==0)
		     {
			CPISGeneral.ErrorLog(6,0, "RegisterConnection","Connecting to SMS using IP:"+smsip+": Port :"+port+":");			
			CPISIOInterface.ISGetPage_MT(is_index, pVolume.value,smsip,port, pNPageType.value,pPageName.value
				,pageLength,pPageOffset.value,in_npageno,request_page_no,tempByteOutStream, pOptionB.value,pOptionA.value,pExtendedInfo.value);
			
			/* Time taken by SMS. */
			time3 = System.currentTimeMillis();
		     }else
		     {
			
			CPISIOInterface.ISGetPage_MT(is_index, pVolume.value,pIpAddr.value,pIpPort.value, pNPageType.value,pPageName.value
				,pageLength,pPageOffset.value,in_npageno,request_page_no,tempByteOutStream, pOptionB.value,pOptionA.value,pExtendedInfo.value);
			/* Time taken by SMS. */
			time3 = System.currentTimeMillis();
		     }

		}catch(JPISException ise)
		{
		    throw ise;
		}
		endtime = System.currentTimeMillis();

		if(CImageServer.ISPACKTIMELOG)
			CPISGeneral.SMSTimeLog_MT("Time taken by DocIndex: " + in_ndocindex," in GetPage_MT",time1,time2,time3,0,0,endtime);

		return;
	}

	/**
	 * Asks the transaction server to delete the document identified by the volume and index in
	 * in_pIndex. It uses the same connection rules as GetPage_MT: JNDI, the caller's handle, or a
	 * new socket to in_server_name.
	 */
	public static void DeleteDoc_MT(JtsConnection jtsConnhand, String in_server_name,
			short in_portId, String in_cabinet_n, JPISIsIndex in_pIndex) throws JPISException
	{
		JtsImgSrvr from_server = null;

		boolean connection_reqd_b=false;

		String txn_encoding = CImageServer.ISEncoding;

		if (jtsConnhand == null && in_server_name == null)
		{
			CPISGeneral.ErrorLog_MT(3,-6001, "DeleteDoc_MT", 
					"Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
			throw new JPISException(-6001, "DeleteDoc_MT : "+"Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
		}

		// As in GetPage_MT, in_portId is a short, so only the negative test can fail.
		if(in_portId <0 || in_portId > 65535)        // check the port range                              
		{
			CPISGeneral.ErrorLog_MT(3,-6001, "DeleteDoc_MT", "Invalid PortId specified.", false, null);
			String param_e_Msg = "DeleteDoc_MT : Invalid PortId  : "+in_portId +" specified.";
			throw new JPISException(-6001,param_e_Msg);
		}
		else if(in_cabinet_n ==null)
		{
			CPISGeneral.ErrorLog_MT(3,-6001, "DeleteDoc_MT", "Invalid cabinetName specified", false, null);
			String param_e_Msg = "DeleteDoc_MT : Invalid cabinetName  : "+in_cabinet_n +" specified.";
			throw new JPISException(-6001,param_e_Msg);
		}
		else if(in_pIndex==null)
		{
			CPISGeneral.ErrorLog_MT(3,-6001, "DeleteDoc_MT", "Invalid IsIndex specified", false, null);
			String param_e_Msg = "DeleteDoc_MT : Invalid IsIndex  : "+in_pIndex +" specified.";
			throw new JPISException(-6001,param_e_Msg);
		}



		if(CImageServer.IsJNDI == true)
		{

			try
			{
				from_server = new JtsImgSrvr(txn_encoding);
				from_server.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean);
				connection_reqd_b = true;
			}
			catch(JtsException jtsExc)
			{
				int nerr_code = jtsExc.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,nerr_code, "DeleteDoc_MT", jtsExc.errorMsg, false, null);
				String txn_excp_Msg = "DeleteDoc_MT : "+jtsExc.errorMsg;

				throw new JPISException(nerr_code,txn_excp_Msg);
			}


		}
		else
		{
			if(jtsConnhand == null)
			{
				try
				{
					from_server = new JtsImgSrvr(txn_encoding);
					from_server.NGOConnectToServer(in_server_name,in_portId,0);
					connection_reqd_b = true;
				}
				catch(JtsException jtsExc)
				{
					int nerr_code = jtsExc.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,nerr_code, "DeleteDoc_MT", jtsExc.errorMsg, false, null);
					String txn_excp_Msg = "DeleteDoc_MT : "+jtsExc.errorMsg;

					throw new JPISException(nerr_code,txn_excp_Msg);


				}

			}
			else
				from_server = new JtsImgSrvr(jtsConnhand,txn_encoding);

		}



		JPDBInteger status = new JPDBInteger(); 

		try
		{
			from_server.NGOISDeleteDoc(in_cabinet_n,in_pIndex.m_sVolumeId,in_pIndex.m_nDocIndex, status);
			// A non-zero status is a server-side failure reported without an exception. It is
			// thrown as a JPISException with that status as its code.
			if(status.value != 0)
			{
				CPISGeneral.ErrorLog_MT(2,status.value, "DeleteDoc_MT", status.errorMsg, false, null);
				String txn_excp_Msg = "DeleteDoc_MT : "+status.errorMsg;
				if(connection_reqd_b) from_server.NGOCloseConnection();
				throw new JPISException(status.value,txn_excp_Msg);
			}
		}catch(JtsException jtsExc)
		{
			int nerr_code = jtsExc.getErrorCode();
			CPISGeneral.ErrorLog_MT(5,nerr_code, "DeleteDoc_MT", jtsExc.errorMsg, false, null);
			String txn_excp_Msg = "DeleteDoc_MT : "+jtsExc.errorMsg;
			if(connection_reqd_b) from_server.NGOCloseConnection();
			throw new JPISException(nerr_code,txn_excp_Msg);
		}
		if(connection_reqd_b) from_server.NGOCloseConnection();

		return;
	}
}
