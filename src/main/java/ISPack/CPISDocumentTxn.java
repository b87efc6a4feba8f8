package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISBoolean;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISDocRepStat;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBISSite;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Document transactions of the image server: adding, deleting, salvaging,
 * replicating and retrieving documents. Errors are logged and reported
 * through the common exception of the image server.
 */
public class CPISDocumentTxn implements JPISErrors,JPISConstants
{
	/**
	 * These timestamps are static, so every overload and every thread writes the same fields. A
	 * time log shows whatever the latest writer left in them.
	 */
	public static long time1, time2, time3, time4, time5, endtime;
	/**
	 * All members are static, so the class is never instantiated.
	 */
	private CPISDocumentTxn() { }



	/**************************************************************************************/
	//	Function: AddDoc
	//
	//	Description: This function is invoked to Add document, which is char buffer.
	//
	//	Parameter(s):
	//		sCabinetName	-	input argument, contains name of the cabinet.
	//		sSiteId			-	input argument, contains site id to which data should be added.
	//		strData			-	input argument, contains the contents of the document in char buffer.
	//		oDocInfo		-	input argument, contains information about the data.
	//		sDocName		-	input argument, contains name of the document.
	//		oIsIndex		-	input argument, holds the volume id and data key for the data.
	//	Return Value:
	//		For no error, returns.
	//		Else, throws JPISException.
	/**************************************************************************************/

	protected static void AddDoc(String sCabinetName, short sSiteId, String strData, 
		JPDBRecoverDocData oDocInfo, String sDocName, JPISIsIndex oIsIndex, 
		JPDBInteger oReturnCode, Vector vecDataDefn) throws JPISException{
	    
		 // Unsupported calls log the error and throw a new JPISException carrying -6001, not the
		 // shared CImageServer.oExcep. Every argument is ignored.
		 CPISGeneral.ErrorLog(3, -6001, "AddDoc", "This call is no longer Supported.");
		 throw (new JPISException(-6001, "This call is no longer Supported."));		
	} // "AddDoc"ends
	
	//Function: AddDocFromBuffer
	//
	//Description: This function is invoked to Add document, which is byte buffer.
	//
	//Parameter(s):
	//		sCabinetName -	input argument, contains name of the cabinet.
	//		sSiteId		 -	input argument, contains site id to which data should be added.
	//		strData		 -	input argument, contains the contents of the document in byte buffer.
	//		oDocInfo	 -	input argument, contains information about the data.
	//		sDocName	 -	input argument, contains name of the document.
	//		oIsIndex	 -	input argument, holds the volume id and data key for the data.
	//Return Value:
	//		For no error, returns.
	//		Else, throws JPISException.
	/**************************************************************************************/

	protected static void AddDocFromBuffer(String sCabinetName, short sSiteId,byte []strData, 
		JPDBRecoverDocData oDocInfo,  String sDocName, JPISIsIndex oIsIndex,
		JPDBInteger oReturnCode, Vector vecDataDefn) throws JPISException{
	    
		CPISGeneral.ErrorLog(3, -6001, "AddDocFromBuffer", "This call is no longer Supported.");
		throw (new JPISException(-6001, "This call is no longer Supported."));
	}//AddDocFromBuffer ends.

	/**************************************************************************************/
	//	Function: DeleteDoc
	//
	//	Description: Function to delete the already added document. If the specified document  
	//			     is the only document in its attach, then attach is also deleted.
	//	Parameter(s):
	//		sCabinetName	-	input argument, contains name of the cabinet.
	//		oISIndex		-   input argument, holds the data key and volume Id. These will
	//							be used in finding the data, which is to be deleted.
	//	Return Value:
	//		For no error, returns.
	//		Else, throws JPISException.
	/**************************************************************************************/

	protected static void DeleteDoc(String sCabinetName, JPISIsIndex oISIndex)throws JPISException{

		// The server fills this holder; any nonzero value after the call counts as failure.
		JPDBInteger errorCode=new JPDBInteger();
		//Validate the cabinet name
		if(sCabinetName==null){
			CPISGeneral.ErrorLog(3,-6001,"DeleteDoc","Invalid cabinetName specified");
			// Every failure in this class is logged with its own code and message. The caller then
			// receives the single shared CImageServer.oExcep, so the detail is only in the log.
			throw(CImageServer.oExcep);
		}
		//validate the oISIndex object
		if(oISIndex==null){
			CPISGeneral.ErrorLog(3,-6001,"DeleteDoc","Invalid IsIndex specified");
			throw(CImageServer.oExcep);
		}
		if(!CImageServer.JtsIsrvr.getConnectionStatus()){
			CPISGeneral.ErrorLog(3,-6003,"DeleteDoc","No connection with Transaction Server");
			throw(CImageServer.oExcep);
		}
		// A client site of zero or below means no valid site is registered, and server calls are
		// refused.
		if(CImageServer.oClientSite.getClientSite()<=0){
			CPISGeneral.ErrorLog(3,-6013,"DeleteDoc","Invalid Client Site");
			throw(CImageServer.oExcep);
		}
		try{
			// Deletion runs on the transaction server, and the document is found by volume id and
			// document index.
			CImageServer.JtsIsrvr.NGOISDeleteDoc(sCabinetName,oISIndex.m_sVolumeId,oISIndex.m_nDocIndex,errorCode);

			if(errorCode.value!=0){
				CPISGeneral.ErrorLog(2,errorCode.value,"DeleteDoc",errorCode.errorMsg);
				throw(CImageServer.oExcep);
			}
		}
		catch(JtsException e){
			CPISGeneral.ErrorLog(5,e.getErrorCode(),"DeleteDoc",e.errorMsg);
			throw(CImageServer.oExcep);
		}
	}//end of method DeleteDoc

	/**************************************************************************************/
	//	Function: SalvageDoc
	//
	//	Description: Function to Salvage the already deleted document.
	//	Parameter(s):
	//		sCabinetName	-	input argument, contains name of the cabinet.
	//		oISIndex		-   input argument, holds the data key and volume Id. These will
	//							be used in finding the docs, which is to be Salvaged.
	//	Return Value:
	//		For no error, returns.
	//		Else, throws JPISException.
	/**************************************************************************************/

	protected static void SalvageDoc(String sCabinetName, JPISIsIndex oISIndex)throws JPISException{
		
		JPDBInteger errorCode=new JPDBInteger();
		//Validate the cabinet name
		if(sCabinetName==null){
			CPISGeneral.ErrorLog(3,-6001,"SalvageDoc","Invalid cabinetName specified");
			throw(CImageServer.oExcep);
		}
		//validate the oISIndex object
		if(oISIndex==null){
			CPISGeneral.ErrorLog(3,-6001,"SalvageDoc","Invalid IsIndex specified");
			throw(CImageServer.oExcep);
		}
		if(!CImageServer.JtsIsrvr.getConnectionStatus()){
			CPISGeneral.ErrorLog(3,-6003,"SalvageDoc","No connection with Transaction Server");
			throw(CImageServer.oExcep);
		}
		if(CImageServer.oClientSite.getClientSite()<=0){
			CPISGeneral.ErrorLog(3,-6013,"SalvageDoc","Invalid Client Site");
			throw(CImageServer.oExcep);
		}
		try{
			// Salvage runs on the transaction server with the same volume id and document index
			// used by DeleteDoc.
			CImageServer.JtsIsrvr.NGOISSalvageDoc(sCabinetName,oISIndex.m_sVolumeId,oISIndex.m_nDocIndex,errorCode);

			if(errorCode.value!=0){
				CPISGeneral.ErrorLog(2,errorCode.value,"SalvageDoc",errorCode.errorMsg);
				throw(CImageServer.oExcep);
			}
		}
		catch(JtsException e){
			CPISGeneral.ErrorLog(5,e.getErrorCode(),"SalvageDoc",e.errorMsg);
			throw(CImageServer.oExcep);
		}
	  }//end of method SalvageDoc

	/**************************************************************************************/
	//	Function: ReplicateDoc
	//
	//	Description: The method is invoked to Replicate the document to remote site. 
	//			     Retrieves the document and downloads the document to remote site.
	//	Parameter(s):
	//		sCabinetName	-	input argument, contains name of the cabinet.
	//		oISIndex		-   input argument, holds the data key and volume Id. These will
	//							be used in finding the correct document which can be transmitted.
	//		sSiteId			-	input argument, specifies the site id to which data is to be sent.
	//		sSiteName		-	output argument, specifies the actual site on which the data was
	//							found.
	//	Return Value:
	//		For no error, returns.
//		Else, throws JPISException.
	/**************************************************************************************/

	protected static void ReplicateDoc(String sCabinetName, JPISIsIndex oISIndex, short sSiteId,
		JPDBString sSiteName)throws JPISException{
	
		CPISGeneral.ErrorLog(3, -6001, "ReplicateDoc", "This call is no longer Supported.");
		throw (new JPISException(-6001, "This call is no longer Supported."));
	}//ReplicateDoc ends

	/**************************************************************************************/
	//	Function: GetDocPartial
	//
	//	Description: Downloads a part of the document data into a file.
	//	Parameter(s):
	//		sCabinetName 	-	input argument, contains name of the cabinet.
	//		oISIndex	 	-   input argument, holds the data key and volume Id. These will
	//							be used in finding the correct document to be downloaded.
	//		sDocName		-	input argument, contains the name of the document to be downloaded.
	//		nOffset			-	input argument,specifies the offset from which to start downloading.
	//		nSize			-	input argument, specify the amount of document to be downloaded.
	//		sFileName		-	input argument, contains path and name of the file in which information
	//							is to be downloaded.
	//		sSiteName		-	output argument, specifies the actual site on which the data was
	//							found.
	//	Return Value:
	//		For no error, returns.
	//		Else, throws JPISException.
	/**************************************************************************************/

	protected static void GetDocPartial(String sCabinetName, JPISIsIndex oISIndex,String sDocName, int nOffset,int nSize,
		String sFileNameIn,JPDBString sSiteName)throws JPISException{

		
		
		String sFileName=sFileNameIn;
				//validate cabinetName
		if(sCabinetName==null){
			CPISGeneral.ErrorLog(3,-6001,"GetDocPartial","Invalid cabinetName specified");
			throw(CImageServer.oExcep);
		}
		//validate the oISIndex object
		if(oISIndex==null){
			CPISGeneral.ErrorLog(3,-6001,"GetDocPartial","Invalid IsIndex specified");
			throw(CImageServer.oExcep);
		}
		// A null name is treated as an empty name, so the check below only has to test for the
		// empty string.
		if(sDocName==null)
			sDocName="";

		// A document can be found by index or by name, so at least one must be given. A negative
		// index together with an empty name leaves nothing to look up.
		if(oISIndex.m_nDocIndex < 0 && sDocName.equals("")){
			CPISGeneral.ErrorLog(3,-6001,"GetDocPartial","No valid index passed");
			throw(CImageServer.oExcep);
		}
		//validate SiteName object.
		if(sSiteName==null){
			CPISGeneral.ErrorLog(3,-6001,"GetDocPartial",
				"Invalid Output Parameter For SiteName:NULL specified");
			throw(CImageServer.oExcep);
		}
		try{
			// A null sFileNameIn makes the File constructor throw NullPointerException, which is
			// caught below and reported as a missing file name.
			File oFile=new File(sFileName);
			// Opening the target in "rw" mode creates it if it does not exist and proves the path
			// is writable before any server call is made; the handle is closed at once because
			// only the check is needed here.
			RandomAccessFile r=new RandomAccessFile(oFile,"rw");
			r.close();
		}
		catch(NullPointerException npe)
		{
			CPISGeneral.ErrorLog(3,-6001,"GetDocPartial","FileName cannot be NULL");
			throw(CImageServer.oExcep);
		}
		catch(IOException ioe)
		{
			ioe.getMessage();
			CPISGeneral.ErrorLog(4,-7000,"GetDocPartial","Exception while creating the file");
			throw(CImageServer.oExcep);
		}

		if(!CImageServer.JtsIsrvr.getConnectionStatus()){
			CPISGeneral.ErrorLog(3,-6003,"GetDocPartial","No connection with Transaction server");
			throw(CImageServer.oExcep);
		}
		//Validate the client site.
		short sClientSite=CImageServer.oClientSite.getClientSite();
		if(sClientSite<=0){
			CPISGeneral.ErrorLog(3,-6013,"GetDocPartial","Invalid Client Site");
			throw(CImageServer.oExcep);
		}

		JPDBInteger sLocation=new JPDBInteger(),nDocOffset=new JPDBInteger(),nStartOffset=new JPDBInteger(), nDocSize=new JPDBInteger();
		JPDBInteger pErrorCode=new JPDBInteger();
		JPDBShort nDocType=new JPDBShort(),nDummy2=new JPDBShort();
		JPDBShort nSiteId=new JPDBShort(),nSMSPort=new JPDBShort();
		JPDBString sBlockPath=new JPDBString(),sSMSHost=new JPDBString(),sDocInfo=new JPDBString();
		JPDBShort nHeaderSize=new JPDBShort(),nDummy=new JPDBShort();JPDBShort nDocFlag=new JPDBShort();
		//just doing like this,to get the Document Info and size of the document.
		try{
			// Called only for its output holders: storage location, stored data offset, document
			// size, header size, flags and the site that holds the data. Nothing is downloaded
			// here.
			CImageServer.JtsIsrvr.NGOISGetDocument(sCabinetName,oISIndex.m_sVolumeId, sClientSite,oISIndex.m_nDocIndex,sDocName,sLocation,nDocType,sBlockPath,nDocOffset,
			nDocSize,sSiteName, nSiteId,sSMSHost,nSMSPort,sDocInfo,nHeaderSize,nDummy,nDummy2,nDocFlag,pErrorCode);
				
			// The server reports failures both through the error code holder and by throwing
			// JtsException. Both are logged (levels 2 and 5) and turned into the shared
			// image-server exception.
			if(pErrorCode.value !=0){
				CPISGeneral.ErrorLog(2,pErrorCode.value,"GetDocPartial",pErrorCode.errorMsg);
				throw(CImageServer.oExcep);
			}
		}
		catch(JtsException e){
			CPISGeneral.ErrorLog(5,e.getErrorCode(),"GetDocPartial",e.errorMsg);
			throw(CImageServer.oExcep);
		}
	
		
		// The requested range must lie within the document body, wherever it is read. For example,
		// nOffset 200 and nSize 900 against a document size of 1000 is rejected.
		if((nOffset + nSize) > nDocSize.value){
			CPISGeneral.ErrorLog(3, -6011, "GetDocPartial", "Size to be read exceeds the DocSize");
			throw(CImageServer.oExcep);
		}
		//now retreving LIO/Nio.
		if(sLocation.value==0){
			// The caller's offset counts from the start of the document body, so the stored offset
			// and the header are skipped first. For example, stored offset 1000, header 64 and
			// nOffset 200 start the read at byte 1264.
			nStartOffset.value = nDocOffset.value + nHeaderSize.value + nOffset;
			try{
				CPISIOInterface.ISGetDocInFile(oISIndex,sClientSite,nDocType.value,sBlockPath.value,nSize,nStartOffset.value,sFileName,nDocFlag.value,nDummy2.value,sDocInfo.value);
			}
			catch(JPISException e)
			{
				  // Rethrown unchanged, so the caller gets the I/O layer's exception and not the
				  // shared CImageServer.oExcep.
				  throw(e);
			}	
		}

		else
		{
			// Same offset arithmetic as the local branch.
			nStartOffset.value = nDocOffset.value + nHeaderSize.value + nOffset;
	    	try{
				CPISIOInterface.ISGetRemoteDocInFile(oISIndex,nSiteId.value,sSMSHost.value,nSMSPort.value,nDocType.value,sBlockPath.value,nSize,nStartOffset.value,sFileName,nDocFlag.value,nDummy2.value,sDocInfo.value);
			}
			catch(JPISException e)
			{
				  throw(e);
			}	
		}//sLocation.value!=0
		
	}//GetDocPartial ends

	/**************************************************************************************/
	//	Function: GetDocInFile
	//
	//	Description: The function is to download the document data in a client Machine.
	//	Parameter(s):
	//		sCabinetName	-	input argument, contains name of the cabinet.
	//		oISIndex		-   input argument, holds the data key and volume Id. These will
	//							be used in finding the correct document to be downloaded.
	//		sDocName		-	input argument, contains the name of the document to be downloaded.
	//		sFileName		-	input argument, contains path and name of the file in which information
	//							is to be downloaded.
	//		sSiteName		-	output argument, specifies the actual site on which the data was
	//							found.
	//	Return Value:
	//		For no error, returns.
//		Else, throws JPISException.
	/**************************************************************************************/

	protected static void GetDocInFile(String sCabinetName,JPISIsIndex oISIndex,String sDocName,String sFileName, JPDBString sSiteName)throws JPISException{
		//validate cabinetName
		if(sCabinetName==null){
			CPISGeneral.ErrorLog(3,-6001,"GetDocInFile","Invalid cabinetName specified");
			throw(CImageServer.oExcep);
		}
		//validate the oISIndex object
		if(oISIndex==null){
			CPISGeneral.ErrorLog(3,-6001,"GetDocInFile","Invalid IsIndex specified");
			throw(CImageServer.oExcep);
		}
		if(sDocName==null)
			sDocName="";

		if(oISIndex.m_nDocIndex < 0 && sDocName.equals("")){
			CPISGeneral.ErrorLog(3,-6001,"GetDocInFile","No valid index passed");
			throw(CImageServer.oExcep);
		}
		//validate SiteName object.
		if(sSiteName==null){
			CPISGeneral.ErrorLog(3,-6001,"GetDocInFile",
				"Invalid Output Parameter For SiteName:NULL specified");
			throw(CImageServer.oExcep);
		}
	
		if(!CImageServer.JtsIsrvr.getConnectionStatus()){
			CPISGeneral.ErrorLog(3,-6003,"GetDocInFile","No connection with Transaction Server");
			throw(CImageServer.oExcep);
		}
		int docsize =0;
		short sClientSite=CImageServer.oClientSite.getClientSite();
		if(sClientSite<=0){
			CPISGeneral.ErrorLog(3,-6013,"GetDocInFile","Invalid Client Site");
			throw(CImageServer.oExcep);
		}

		// Only the full download checks SMS before fetching document details.
		if(!CPISGeneral.ValidateSMS())
			throw (CImageServer.oExcep);
		
		JPDBInteger sLocation=new JPDBInteger(),nDocOffset=new JPDBInteger(), 
			nDocSize=new JPDBInteger();
		JPDBInteger pErrorCode=new JPDBInteger();
		JPDBShort nDocType=new JPDBShort(),nDummy2=new JPDBShort();
		JPDBShort nSiteId=new JPDBShort(),nSMSPort=new JPDBShort();
		JPDBString sBlockPath=new JPDBString(),sSMSHost=new JPDBString(),sDocInfo=new JPDBString();
		JPDBShort nHeaderSize=new JPDBShort(),nDummy=new JPDBShort();JPDBShort nDocFlag=new JPDBShort();
		//just doing like this,to get the Document Info and size of the document.
		try{
			CImageServer.JtsIsrvr.NGOISGetDocument(sCabinetName,oISIndex.m_sVolumeId, sClientSite,oISIndex.m_nDocIndex,sDocName,sLocation,nDocType,sBlockPath,nDocOffset,
				nDocSize,sSiteName,nSiteId,sSMSHost,nSMSPort,sDocInfo,nHeaderSize,nDummy,nDummy2,nDocFlag,pErrorCode);
		
			if(pErrorCode.value !=0){
				CPISGeneral.ErrorLog(2,pErrorCode.value,"GetDocInFile",pErrorCode.errorMsg);
				throw(CImageServer.oExcep);
			}
		}
		catch(JtsException e){
			CPISGeneral.ErrorLog(5,e.getErrorCode(),"GetDocInFile",e.errorMsg);
			throw(CImageServer.oExcep);
		}
	
		
		if(sLocation.value==0){
			// A full download starts right after the header and reads nDocSize bytes. For example,
			// stored offset 1000 with a 64-byte header starts at byte 1064.
			nDocOffset.value = nDocOffset.value + nHeaderSize.value;
			docsize = nDocSize.value;

		try{
		  CPISIOInterface.ISGetDocInFile(oISIndex,sClientSite,nDocType.value, sBlockPath.value,docsize,
				nDocOffset.value,sFileName,nDocFlag.value,nDummy2.value,sDocInfo.value);
		}
		catch(JPISException e){
			throw(e);
		}
		
		}
		else{
			nDocOffset.value = nDocOffset.value + nHeaderSize.value;
			docsize = nDocSize.value;
			
			//Take the SMS IP from the SMSIp field and the port from the SMSPort field of the INI for this site.
			try{
				// get the new IP and PortNumber from Ini File
				int portErrorFlag=0;
				short port=0;
				// The per-site INI entries SMSIp and SMSPort, looked up by the site value in
				// nSiteId, override the address returned by the server.
				String ip= CImageServer.readIniForSMS("SMSIp",nSiteId.value,sCabinetName);
				String portnumber= CImageServer.readIniForSMS("SMSPort",nSiteId.value,sCabinetName);
				try{
				 // The port must fit in a short. A value such as "40000" fails to parse, and the
				 // server-supplied address is then used.
				 port = Short.parseShort(portnumber);
				}
				catch(NumberFormatException ne)
				{
					portErrorFlag=1;
				}
				// The server-supplied address (sSMSHost, nSMSPort) is used unless both INI entries
				// are present and the port parsed.
				if(ip.equalsIgnoreCase("")||portnumber.equalsIgnoreCase("")||portErrorFlag==1)
				{ 
				   CPISIOInterface.ISGetRemoteDocInFile(oISIndex,nSiteId.value,sSMSHost.value, nSMSPort.value,nDocType.value,sBlockPath.value,
															docsize,nDocOffset.value,sFileName,nDocFlag.value,nDummy2.value,sDocInfo.value);
				   
				}
				else
			    {
				  // Informational log of the INI address actually used for the remote read.
				  CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:" + ip + ": Port :" + port + ":");
						
				  CPISIOInterface.ISGetRemoteDocInFile(oISIndex,nSiteId.value,ip, port,nDocType.value,sBlockPath.value,
															docsize,nDocOffset.value,sFileName,nDocFlag.value,nDummy2.value,sDocInfo.value);
			    }
			    
		    }
			catch(JPISException e){
				throw(e);
			}
		}
	}//GetDocInFile ends.

	/**************************************************************************************/
	//	Function: ReplicateDocWithConnection
	//
	//	Description: The method is invoked to Replicate the document to remote site. 
	//			     Retrieves the document and downloads the document to remote site.
	//	Parameter(s):
	//		sCabinetName	-	input argument, contains name of the cabinet.
	//		oISIndex		-   input argument, holds the data key and volume Id. These will
	//							be used in finding the correct document which can be transmitted.
	//		sSiteId			-	input argument, specifies the site id to which data is to be sent.
	//		smsRequester	-	input argument, connection specifier.
	//		sSiteName		-	output argument, specifies the actual site on which the data was
	//							found.
	//	Return Value:
	//		For no error, returns.
//		Else, throws JPISException.
	/**************************************************************************************/

	protected static void ReplicateDocWithConnection(String sCabinetName, JPISIsIndex oISIndex, short sSiteId,
		CSMSRqstr smsRequester,JPDBString sSiteName)throws JPISException{
		
		CPISGeneral.ErrorLog(3, -6001, "ReplicateDocWithConnection", "This call is no longer Supported.");
		throw (new JPISException(-6001, "This call is no longer Supported."));		
	}//end of ReplicateDocWithConnection

	/**************************************************************************************/
	//	Function: AddDocument
	//
	//	Description: This function is invoked to Add document.
	//
	//	Parameter(s):
	//		sCabinetName	-	input argument, contains name of the cabinet.
	//		sSiteId			-	input argument, contains site id to which data should be added.
	//		strData			-	input argument, contains the contents of the document in char buffer.
	//		oDocInfo		-	input argument, contains information about the data.
	//		sDocName		-	input argument, contains name of the document.
	//		oIsIndex		-	input argument, holds the volume id and data key for the data.
	//	Return Value:
	//		For no error, returns.
	//		Else, throws JPISException.
	/**************************************************************************************/

	protected synchronized static void AddDocument(String sCabinetName, short sSiteId,String strData,
		JPDBRecoverDocData oDocInfo, String sDocName, JPISIsIndex oIsIndex,					
		JPDBInteger oReturnCode, Vector vecDataDefn) throws JPISException{
		
		CPISGeneral.ErrorLog(3, -6001, "AddDocument", "This call is no longer Supported.");
		throw (new JPISException(-6001, "This call is no longer Supported."));		
	}

	public static void ReplicateDocument(String sCabinetName, JPISIsIndex oISIndex,short sSiteId,JPDBString sNewSiteName)throws JPISException{

		CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "This call is no longer Supported.");
		throw (new JPISException(-6001, "This call is no longer Supported."));		
	}

	
	public static void ReplicateDocumentWithConnection(String sCabinetName, JPISIsIndex oISIndex,short sSiteId,
		CSMSRqstr smsRequester, JPDBString sNewSiteName)throws JPISException{

		CPISGeneral.ErrorLog(3, -6001, "ReplicateDocumentWithConnection", "This call is no longer Supported.");
		throw (new JPISException(-6001, "This call is no longer Supported."));		
	}

	protected static void AddAnnotationBuffer(String sDocName, JPISIsIndex oDocIndex, byte[] oBufType )
		throws JPISException{

		CPISGeneral.ErrorLog(3, -6001, "AddAnnotationBuffer", "This call is no longer Supported.");
		throw (new JPISException(-6001, "This call is no longer Supported."));		
	}//end of AddAnnotationBuffer

	protected static void AddDocumentFromBuffer(String sCabinetName, short sSiteId, byte[] strData, 
		JPDBRecoverDocData oDocInfo,  String sDocName, JPISIsIndex oIsIndex,
		JPDBInteger oReturnCode, Vector vecDataDefn) throws JPISException{
		
		CPISGeneral.ErrorLog(3, -6001, "AddDocumentFromBuffer", "This call is no longer Supported.");
		throw (new JPISException(-6001, "This call is no longer Supported."));		
	}//AddDocumentFromBuffer ends.



protected static void GetPage(String cabinetName, JPISIsIndex isIndex,
	String docKey, int pageOffset,ByteArrayOutputStream buf)
		throws JPISException {
		if (null == cabinetName) {
			CPISGeneral.ErrorLog(3, -6001, "GetPage",
			"Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		if (null == isIndex) {
			CPISGeneral.ErrorLog(3, -6001, "GetPage",
				"Invalid IsIndex specified");
			throw CImageServer.oExcep;
		}
		if (null == docKey)
			docKey = "";
		// The document must be identified by a non-negative doc index or a non-empty key. A null
		// key counts as empty.
		if (isIndex.m_nDocIndex < 0 && docKey.equals("")) {
			CPISGeneral.ErrorLog(3, -6001, "GetPage",
				"No valid index passed");
			throw CImageServer.oExcep;
		}
		// Page numbers start at 1, so 0 and negative values are rejected before any server call.
		if (pageOffset <= 0) {
			CPISGeneral.ErrorLog(3, -6001, "GetPage",
				"Page number requested is not valid. It should be greater than 0");
			throw CImageServer.oExcep;
		}
		if (null == buf) {
			CPISGeneral.ErrorLog(3, -6001, "GetPage",
				"Invalid Output Parameter For Buf:NULL specified");
			throw CImageServer.oExcep;
		}
				
		if (!CImageServer.JtsIsrvr.getConnectionStatus()) {
			CPISGeneral.ErrorLog(3, -6003, "GetPage",
				"No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		short clientSite = CImageServer.oClientSite.getClientSite();
		if (clientSite <= 0) {
			CPISGeneral.ErrorLog(3, -6013, "GetPage",
				"Invalid Client Site");
			throw CImageServer.oExcep;
		}
		if(!CPISGeneral.ValidateSMS()){
			throw CImageServer.oExcep;
		}		

		JPDBInteger location = new JPDBInteger();
		JPDBShort docType = new JPDBShort();
		JPDBString docPath = new JPDBString();
		JPDBInteger cabOffset = new JPDBInteger();
		JPDBInteger docLen = new JPDBInteger();
		JPDBInteger errorCode = new JPDBInteger();
		JPDBShort isIndexSite = new JPDBShort();
		JPDBShort revport = new JPDBShort();
		JPDBString revipaddr = new JPDBString();
		JPDBString siteName = new JPDBString();
		JPDBString docName = new JPDBString();
		JPDBShort headerLength = new JPDBShort();
		JPDBShort blockSize = new JPDBShort();
		JPDBShort pageWidth = new JPDBShort();
		JPDBShort pageHeight = new JPDBShort();

		try {
			CImageServer.JtsIsrvr.NGOISGetDocument(cabinetName,
				isIndex.m_sVolumeId, clientSite, isIndex.m_nDocIndex,
				docKey, location, docType, docPath, cabOffset, 
				docLen, siteName, isIndexSite, revipaddr, revport, docName,
				headerLength, blockSize, pageWidth, pageHeight, errorCode);

			// A non-zero errorCode is a server-side failure and is logged at level 2. A
			// JtsException is a call failure and is logged at level 5. Both surface as the same
			// oExcep.
			if (errorCode.value != 0) {
				CPISGeneral.ErrorLog(2, errorCode.value, "GetPage",
					errorCode.errorMsg);
				throw CImageServer.oExcep;
			}
		} catch (JtsException e) {
			CPISGeneral.ErrorLog(5, e.getErrorCode(), "GetPage", e.errorMsg);
			throw CImageServer.oExcep;
		}
		// Real document
		if (location.value == 0) {
			// The header length from the server is added to the cabinet offset. For example, 4096 +
			// 965 gives 5061.
			cabOffset.value += headerLength.value;
			int docTotalLen = docLen.value;
			
			try {
				boolean flag = false;
				short tempPort = 0;
				// The SMS address in the ini file, looked up for the client site, replaces the one
				// the server returned.
				String tempIp = CImageServer.readIniForSMS("SMSIp",clientSite,cabinetName);
				String tempPortStr = CImageServer.readIniForSMS("SMSPort",clientSite,cabinetName);
				try{
					tempPort = Short.parseShort(tempPortStr);
				}catch(NumberFormatException ne){
					flag=true;
				}
				// The ini address is used only when both values are non-empty and the port parses
				// as a short. A port above 32767 or a non-numeric port falls back to
				// revipaddr/revport.
				if( !tempIp.equalsIgnoreCase("") && !tempPortStr.equalsIgnoreCase("") && !flag){
					CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempIp+": Port :"+tempPort+":");
					CPISIOInterface.ISGetPage(isIndex,clientSite, tempIp,tempPort, docType.value, docPath.value,
							docTotalLen, cabOffset.value, pageOffset, buf, pageHeight.value, pageWidth.value, docName.value);
				
				}else{
					CPISIOInterface.ISGetPage(isIndex, clientSite,revipaddr.value,
							revport.value, docType.value, docPath.value, docTotalLen,
							cabOffset.value, pageOffset, buf,pageHeight.value, pageWidth.value, docName.value);
				}	
			}catch(JPISException le){
				// I/O errors pass through unchanged, not as oExcep, so the caller sees the
				// original error.
				throw le;
			}
			
		} else {
		// Replica document
			cabOffset.value += headerLength.value;

			int docTotalLen = docLen.value;
			try {
				boolean flag = false;
				short tempPort = 0;
				// For a replica, the ini lookup and the page read use the site that holds the
				// replica (isIndexSite), not the client site.
				String tempIp = CImageServer.readIniForSMS("SMSIp", isIndexSite.value, cabinetName);
				String tempPortStr = CImageServer.readIniForSMS("SMSPort", isIndexSite.value,  cabinetName);
				try{
					tempPort = Short.parseShort(tempPortStr);
				}catch(NumberFormatException ne){
					flag = true;
				}
				if( !tempIp.equalsIgnoreCase("") && !tempPortStr.equalsIgnoreCase("") && !flag ){
					CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempIp+": Port :"+tempPort+":");
					
					CPISIOInterface.ISGetPage(isIndex,isIndexSite.value, tempIp,tempPort, docType.value,docPath.value,
							docTotalLen, cabOffset.value, pageOffset, buf,pageHeight.value, pageWidth.value, docName.value);
				}else{
				
					CPISIOInterface.ISGetPage(isIndex, isIndexSite.value,
						revipaddr.value, revport.value, docType.value,docPath.value,
						docTotalLen, cabOffset.value, pageOffset, buf,pageHeight.value, pageWidth.value, docName.value);
				}
			}catch ( JPISException le ) {
				throw le;
			}
		}
	} 


/**
 * Replicates a document to replicaSite through the caller's SMS requester. The steps run in a
 * fixed order: reserve on the server (adding intermediate volume blocks as needed), copy to a
 * local work file, replicate, then finalise.
 */
public static void ReplicateDocumentWithConnection(String cabinetName,JPISIsIndex isIndex,short replicaSite,CSMSRqstr oReplicaSMSRqstr,
		int replicaFlags,JPDBString siteName,JPDBInteger docLockedBy,JPDBShort docCreatedSite)throws JPISException { 
		JPISRecoverVolBlock oVolBlock;
		if (null == cabinetName) {
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocumentWithConnection", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		if (null == isIndex) {
			CPISGeneral.ErrorLog(3, -6001,"ReplicateDocumentWithConnection", "Invalid IsIndex specified");
			throw CImageServer.oExcep;
		}
		if (replicaSite <= 0) {
			CPISGeneral.ErrorLog(3, -6001,	"ReplicateDocumentWithConnection", "Invalid ReplicaSite specified");
			throw CImageServer.oExcep;
		}
		if (null == siteName) {
			CPISGeneral.ErrorLog(3, -6001,"ReplicateDocumentWithConnection", "Invalid Output Parameter For SiteName:NULL specified");
			throw CImageServer.oExcep;
		}
		if (null == docLockedBy) {
			CPISGeneral.ErrorLog(3, -6001,"ReplicateDocumentWithConnection", "Invalid Output Parameter For LockBy:NULL specified");
			throw CImageServer.oExcep;
		}
		if (null == docCreatedSite) {
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocumentWithConnection", "Invalid Output Parameter For ProcId:NULL specified");
			throw CImageServer.oExcep;
		}
		if (!CImageServer.JtsIsrvr.getConnectionStatus()) {
			CPISGeneral.ErrorLog(3, -6003, "ReplicateDocumentWithConnection", "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		short clientSite = CImageServer.oClientSite.getClientSite();
		if (clientSite <= 0) {
			CPISGeneral.ErrorLog(3, -6013, "ReplicateDocumentWithConnection", "Invalid Client Site");
			throw CImageServer.oExcep;
		}
		if(!CPISGeneral.ValidateSMS()){
			throw CImageServer.oExcep;
		}		
		// The requester is checked last, after the local connection and site checks have passed.
		if (oReplicaSMSRqstr == null) {
			CPISGeneral.ErrorLog(1, -6017, "ReplicateDocumentWithConnection", "No connection with ReplicaSite SMS");
			throw CImageServer.oExcep;
		}
		JPDBInteger status = new JPDBInteger();
		JPDBShort volBlockId=new JPDBShort();
		JPDBString volBlockPath=new JPDBString();
		JPDBInteger docLen=new JPDBInteger();
		JPDBInteger docOffset=new JPDBInteger();
		JPDBString smsHost=new JPDBString();
		JPDBShort smsPort = new JPDBShort();		
		JPDBString volumeName = new JPDBString();
		JPDBShort blockSize = new JPDBShort();				
		JPDBChar replicateType = new JPDBChar();
		JPDBChar finaliseType = new JPDBChar();
 		JPDBString pageDocName = new JPDBString();
		JPDBShort homeSite = new JPDBShort();	
		try {
			CImageServer.JtsIsrvr.NGOISReplicateDocument(cabinetName,
					isIndex.m_sVolumeId, isIndex.m_nDocIndex,
					replicaSite, (short) 1, replicaFlags, (short) 1,
					volBlockId,volBlockPath,docOffset,docLen,finaliseType,smsHost,smsPort,volumeName,blockSize,replicateType,pageDocName,homeSite,status,docLockedBy,docCreatedSite);

			if (status.value != 0 && status.value!=60040) {
				CPISGeneral.ErrorLog(2, status.value, "ReplicateDocumentWithConnection/NGOISReplicateDocument", status.errorMsg);
				throw CImageServer.oExcep;
			}
		} catch (JtsException e) {
			CPISGeneral.ErrorLog(5, e.getErrorCode(), "ReplicateDocumentWithConnection/NGOISReplicateDocument", e.errorMsg);
			throw CImageServer.oExcep;
		}
		oVolBlock = new JPISRecoverVolBlock();
		short nInterBlockId = volBlockId.value;
		String strReplicaSMSVer = VERSION3_5;

		// Keep creating intermediate volume blocks while the server returns 60040
		if (status.value == 60040) {
			do {
				// homeSite is filled only by NGOISReplicateDocument, because the call
				// inside the loop does not take it. Every pass therefore uses the site returned by
				// the first call.
				oVolBlock.m_sHomeSite = homeSite.value;
				oVolBlock.m_strDefVolumePath=volBlockPath.value;
				oVolBlock.m_strVolumeName=volumeName.value;
				oVolBlock.m_sVolBlockSize=blockSize.value;
				oVolBlock.m_cReplicateType = replicateType.value;
				oVolBlock.m_strVolBlockPath = volBlockPath.value;

				try {
					CPISIOInterface ioIntrf = new CPISIOInterface();
					ioIntrf.ISCreateIntermediateVolBlock1(isIndex.m_sVolumeId,
							replicaSite, oVolBlock, smsHost.value, smsPort.value, volBlockId.value, strReplicaSMSVer);
				} catch (JPISException le) {
					// Failures from block creation pass through unchanged, not as oExcep.
					throw le;
				}
				// nInterBlockId keeps the id of the block just created, which the next server call
				// needs. volBlockId then gets a fresh holder for the id the server returns.
				nInterBlockId=volBlockId.value;
				volBlockId = new JPDBShort();
				try {
					CImageServer.JtsIsrvr.NGOISReplicateDocWithVolBlockCreation(
							cabinetName, isIndex.m_sVolumeId, isIndex.m_nDocIndex,
							replicaSite,nInterBlockId , (short)1, replicaFlags,(short) 1,volBlockId,volBlockPath,docOffset,docLen,finaliseType,smsHost,
							smsPort,volumeName,blockSize,replicateType,pageDocName,status,docLockedBy,docCreatedSite);
					if (status.value != 0 && status.value!=60040) {
						CPISGeneral.ErrorLog(2, status.value,
								"ReplicateDocumentWithConnection/NGOISReplicateDocWithVolBlockCreation",status.errorMsg);
						throw CImageServer.oExcep;
					}
				} catch (JtsException e) {
					CPISGeneral.ErrorLog(5, e.getErrorCode(),
								"ReplicateDocumentWithConnection/NGOISReplicateDocWithVolBlockCreation",e.errorMsg);
					throw CImageServer.oExcep;
				}
			} while (status.value == 60040);
		}
	
		// Work file name built from cabinet, volume, doc index and target site. For example, "C1",
		// 2, 15, 3 gives C:\WorkFile_C1_2_15_3. A different target site therefore gets a different
		// file.
		String strLocalDocName = "C:\\WorkFile" + "_" +cabinetName + "_"+ isIndex.m_sVolumeId + "_"	+	isIndex.m_nDocIndex + "_" +	replicaSite;

		try {
			// The whole document is copied from offset 0 for docLen bytes. The work file is
			// deleted on every exit from here on, whether the step succeeds or fails.
			GetDocPartial (cabinetName, isIndex,pageDocName.value, 0, docLen.value, strLocalDocName,siteName);
		} catch (JPISException le) {
			CPISGeneral.deleteFile(strLocalDocName);
			throw CImageServer.oExcep;
		}

		JPDBRecoverDocData oRecoverDocData = new JPDBRecoverDocData();
		oRecoverDocData.m_sVolumeId = isIndex.m_sVolumeId;
		oRecoverDocData.m_nDocIndex = isIndex.m_nDocIndex;

		JPISRecoverDoc oReplicaDocData = new JPISRecoverDoc();
		oReplicaDocData.m_nDocIndex = isIndex.m_nDocIndex;
		oReplicaDocData.m_nDocSize = docLen.value;

		try {
			// volBlockId and volBlockPath hold the values from the last server answer, which is the
			// final loop pass when intermediate blocks were created.
			CPISIOInterface.ISReplicateDocWithConnection(isIndex, replicaSite,volBlockId.value,
					volBlockPath.value, docOffset.value, docLen.value, oReplicaSMSRqstr,
					oReplicaDocData, oRecoverDocData,
					strReplicaSMSVer, cabinetName);
		} catch (JPISException le ) {
			CPISGeneral.deleteFile(strLocalDocName);
			throw CImageServer.oExcep;
		}

		try {
			// Finalising accepts only status 0. Here 60040 counts as a failure.
			CImageServer.JtsIsrvr.NGOISFinaliseDoc(cabinetName,
				isIndex.m_sVolumeId, replicaSite, isIndex.m_nDocIndex,
				finaliseType.value, (short) 1, replicaFlags, (short) 1,
				docLockedBy, docCreatedSite, status);
			if (status.value != 0) {
				CPISGeneral.ErrorLog(2, status.value,
								"ReplicateDocumentWithConnection/NGOISFinaliseDoc",status.errorMsg);
				CPISGeneral.deleteFile(strLocalDocName);
				throw CImageServer.oExcep;
			}
		} catch (JtsException e) {
			CPISGeneral.ErrorLog(5, e.getErrorCode(),
							"ReplicateDocumentWithConnection/NGOISFinaliseDoc",e.errorMsg);
			CPISGeneral.deleteFile(strLocalDocName);
			throw CImageServer.oExcep;
		}
		CPISGeneral.deleteFile(strLocalDocName);
	}
	
/**
 * Same sequence as ReplicateDocumentWithConnection, but without a caller-supplied requester.
 * ISReplicateDoc also receives the volume block path and size.
 */
public static void ReplicateDocument(String cabinetName,
		JPISIsIndex isIndex, short replicaSite, int replicaFlags, JPDBString siteName, JPDBInteger docLockedBy,JPDBShort docCreatedSite)throws JPISException {
		JPISRecoverVolBlock oVolBlock;
		if (null == cabinetName) {
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		if (null == isIndex) {
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid IsIndex specified");
			throw CImageServer.oExcep;
		}

		if (replicaSite <= 0) {
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid ReplicaSite specified");
			throw CImageServer.oExcep;
		}
		if (null == siteName) {
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid Output Parameter For SiteName:NULL specified");
			throw CImageServer.oExcep;
		}
		if (null == docLockedBy) {
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid Output Parameter For LockBy:NULL specified");
			throw CImageServer.oExcep;
		}
		if (null == docCreatedSite) {
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid Output Parameter For ProcId:NULL specified");
			throw CImageServer.oExcep;
		}
		if (!CImageServer.JtsIsrvr.getConnectionStatus()) {
			CPISGeneral.ErrorLog(3, -6003, "ReplicateDocument", "No connection with JTS");
			throw CImageServer.oExcep;
		}
		short clientSite = CImageServer.oClientSite.getClientSite();
		if (clientSite <= 0) {
			CPISGeneral.ErrorLog(3, -6013, "ReplicateDocument", "Invalid Client Site");
			throw CImageServer.oExcep;
		}
		if(!CPISGeneral.ValidateSMS()){
			throw CImageServer.oExcep;
		}		
		JPDBInteger status = new JPDBInteger();
		JPDBShort volBlockId=new JPDBShort();
		JPDBString volBlockPath=new JPDBString();
		JPDBInteger docLen=new JPDBInteger();
		JPDBInteger docOffset=new JPDBInteger();
		JPDBString smsHost=new JPDBString();
		JPDBShort smsPort = new JPDBShort();		
		JPDBString volumeName = new JPDBString();
		JPDBShort blockSize = new JPDBShort();				
		JPDBChar replicateType = new JPDBChar();
		JPDBChar finaliseType = new JPDBChar();
 		JPDBString pageDocName = new JPDBString();
		JPDBShort homeSite = new JPDBShort();	
		try {
			CImageServer.JtsIsrvr.NGOISReplicateDocument(cabinetName,
					isIndex.m_sVolumeId, isIndex.m_nDocIndex,
					replicaSite, (short) 1, replicaFlags, (short) 1,
					volBlockId,volBlockPath,docOffset,docLen,finaliseType,smsHost,smsPort,volumeName,blockSize,replicateType,pageDocName,homeSite,status,docLockedBy,docCreatedSite);

			if (status.value != 0 && status.value!=60040) {
				CPISGeneral.ErrorLog(2, status.value, "ReplicateDocument/NGOISReplicateDocument", status.errorMsg);
				throw CImageServer.oExcep;
			}
		} catch (JtsException e) {
			CPISGeneral.ErrorLog(5, e.getErrorCode(), "ReplicateDocument/NGOISReplicateDocument", e.errorMsg);
			throw CImageServer.oExcep;
		}
		oVolBlock = new JPISRecoverVolBlock();
		short nInterBlockId = volBlockId.value;
		String strReplicaSMSVer = VERSION3_5;

		// Keep creating intermediate volume blocks while the server returns 60040
		if (status.value == 60040) {
			do {
				oVolBlock.m_sHomeSite = homeSite.value;
				oVolBlock.m_strDefVolumePath=volBlockPath.value;
				oVolBlock.m_strVolumeName=volumeName.value;
				oVolBlock.m_sVolBlockSize=blockSize.value;
				oVolBlock.m_cReplicateType = replicateType.value;
				oVolBlock.m_strVolBlockPath = volBlockPath.value;

				try {
					CPISIOInterface ioIntrf = new CPISIOInterface();
					ioIntrf.ISCreateIntermediateVolBlock1(isIndex.m_sVolumeId,replicaSite, oVolBlock, smsHost.value, smsPort.value, volBlockId.value, strReplicaSMSVer);
				} catch (JPISException le) {
					throw le;
				}
				// Keep the id of the block just created before volBlockId gets a fresh holder for
				// the server's next answer.
				nInterBlockId=volBlockId.value;
				volBlockId = new JPDBShort();
				try {
					CImageServer.JtsIsrvr.NGOISReplicateDocWithVolBlockCreation(
							cabinetName, isIndex.m_sVolumeId, isIndex.m_nDocIndex,
							replicaSite,nInterBlockId , (short)1, replicaFlags,(short) 1,volBlockId,volBlockPath,docOffset,docLen,finaliseType,smsHost,smsPort,volumeName,blockSize,replicateType,pageDocName,status,docLockedBy,docCreatedSite);
					if (status.value != 0 && status.value!=60040) {
						CPISGeneral.ErrorLog(2, status.value, "ReplicateDocument/NGOISReplicateDocWithVolBlockCreation",status.errorMsg);
						throw CImageServer.oExcep;
					}
				} catch (JtsException e) {
					CPISGeneral.ErrorLog(5, e.getErrorCode(),"ReplicateDocument/NGOISReplicateDocWithVolBlockCreation",e.errorMsg);
					throw CImageServer.oExcep;
				}
			} while (status.value == 60040);
		}
	
		// Work file name built from cabinet, volume, doc index and target site, for example
		// C:\WorkFile_C1_2_15_3.
		String strLocalDocName = "C:\\WorkFile" + "_" +cabinetName + "_"+ isIndex.m_sVolumeId + "_"	+	isIndex.m_nDocIndex + "_" +	replicaSite;

		try {
			// Once this copy is attempted, the work file is removed on every exit path, on failure
			// and on success.
			GetDocPartial (cabinetName, isIndex,pageDocName.value, 0, docLen.value, strLocalDocName,siteName);
		} catch (JPISException le) {
			CPISGeneral.deleteFile(strLocalDocName);
			throw CImageServer.oExcep;
		}

		JPDBRecoverDocData oRecoverDocData = new JPDBRecoverDocData();
		oRecoverDocData.m_sVolumeId = isIndex.m_sVolumeId;
		oRecoverDocData.m_nDocIndex = isIndex.m_nDocIndex;

		JPISRecoverDoc oReplicaDocData = new JPISRecoverDoc();
		oReplicaDocData.m_nDocIndex = isIndex.m_nDocIndex;
		oReplicaDocData.m_nDocSize = docLen.value;

		try {
			// The same version string is passed to intermediate block creation and to this call,
			// so the two steps stay consistent.
			CPISIOInterface.ISReplicateDoc(isIndex, replicaSite,volBlockId.value, volBlockPath.value,
					docOffset.value, docLen.value, smsHost.value,smsPort.value,
					oReplicaDocData, oRecoverDocData,strReplicaSMSVer, cabinetName);
		} catch (JPISException le ) {
			CPISGeneral.deleteFile(strLocalDocName);
			throw CImageServer.oExcep;
		}

		try {
			CImageServer.JtsIsrvr.NGOISFinaliseDoc(cabinetName,
				isIndex.m_sVolumeId, replicaSite, isIndex.m_nDocIndex, finaliseType.value, (short) 1, replicaFlags, (short) 1,docLockedBy, docCreatedSite, status);
			if (status.value != 0) {
				CPISGeneral.ErrorLog(2, status.value,"ReplicateDocument/NGOISFinaliseDoc",status.errorMsg);
				CPISGeneral.deleteFile(strLocalDocName);
				throw CImageServer.oExcep;
			}
		} catch (JtsException e) {
			CPISGeneral.ErrorLog(5, e.getErrorCode(),"ReplicateDocument/NGOISFinaliseDoc",e.errorMsg);
			CPISGeneral.deleteFile(strLocalDocName);
			throw CImageServer.oExcep;
		}
		CPISGeneral.deleteFile(strLocalDocName);
	}



	/**
	 *
	 * Add <code>Document</code> to requested <code>Volume</code> of the specified <code>Cabinet</code>.<br>
	 * Calls the Txn Server using <code>"NGOISAddDocument"</code>  call to get new record created
	 * in <code>Document</code> table (address allocated to document). <br>
	 * If the Txn Server asks for a new volume block, the block is created and the document is added
	 * using <code>"NGOISAddDocWithVolBlockCreation"</code>.
	 * <br>If valid <code>JtsConnection</code> object is not supplied the interface 
	 * establishes the connection to the Txn Server <b><code>serverName&nbsp;</code></b>
	 * and <b><code>portID</code></b> (or through JNDI when configured). Once 
	 * work with the <code>Txn Server</code> is finished it closes the 
	 * <code>JtsConnection</code> object by explicitly calling <code>NGOCloseConnection()</code> from
	 * <code>JtsImgSrvr</code> class.<br>Any failure in the functionality is reported back by
	 * throwing <code>JPISException</code> with the correct error message to the caller.<br>
	 * The file is then uploaded through <code>ISAddDoc_MT</code>; on failure the document record is deleted again.
	 * Then starts {@link CPISReplication} threads for all the 
	 * sites defined for the volume in the database.<br>
	 *
	 * @param conn			The <code>JtsConnection</code> object connecting the the Transaction server
	 * @param serverName 	The Host Name of the Transaction Server
	 * @param portId 		The PortId of the Transaction Server
	 * @param cabinetName	The name of the <code>Cabinet</code> in which the <code>document</code>  is added
	 * @param m_sVolumeId	The volume ID of the <code>Volume</code> to which the <code>document</code> is added
	 * @param fileName		The name of the file to be uploaded
	 * @param recoverData	The <code>recoverData</code> belonging to the document
	 * @param docKey		Keys of the values in <code>recoverData</code>
	 * @param idx			Receives the volume ID and the document index of the added document
	 * @exception JPISException Throws Exception on IO Errors as well as database failure
	 * @see		JtsImgSrvr#NGOCloseConnection
	 * @see		CPISReplication
	 * @see		CPISIOInterface#ISAddDoc_MT
	 */
	public static void AddDocument_MT (JtsConnection conn, String serverName, short portId, String cabinetName, short m_sVolumeId, 
	                        String fileName, JPDBRecoverDocData recoverData, String docKey, JPISIsIndex idx)
		throws JPISException
	{
		int					i = 0;
		Vector				siteData = new Vector();
		Vector				volumeSites = null;
		int 				nSiteCount = 0;
		JPDBISSite[] 		sites;
		Hashtable 			siteVolLookupTable = new Hashtable();
		// Set to 1 only when this method opens the connection itself. Every exit checks it, so a
		// connection supplied by the caller is never closed here.
		int					onlyIfCreatedByUs = 0;
		JtsImgSrvr 			netConnection = null;

		String				encodingScheme = CImageServer.ISEncoding;

		/* Sanity Check */
		if ((conn == null) && (serverName == null)) {
			// A caller must supply either an open connection or a server name; only serverName is
			// checked here, because with a live conn the server and port are never used.
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
			String errStr = "AddDocument_MT : " + "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
			throw new JPISException(-6001, errStr);
		}

		// Negative port values are rejected before any connection is attempted.
		if(portId < 0 || portId > 65535) {
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid PortId specified.", false, null);
			String errStr = "AddDocument_MT : " + "Invalid PortId : " + portId + " specified.";
			throw new JPISException(-6001, errStr);				
		}

		if(cabinetName == null) {
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid cabinet name specified.", false, null);
			String errStr = "AddDocument_MT : " + "Invalid Cabinet Name : " + cabinetName + " specified.";
			throw new JPISException(-6001, errStr);				
		}

		if(m_sVolumeId <= 0) {
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid VolumeId specified.", false, null);
			String errStr = "AddDocument_MT : " + "Invalid Volume ID : " + m_sVolumeId + " specified.";
			throw new JPISException(-6001, errStr);				
		}

		// Unlike the other arguments, a null key is accepted and sent to the server as an empty
		// string.
		if(docKey == null)
			docKey = "";
		if(fileName == null) {
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Filename specified.", false, null);
			String errStr = "AddDocument_MT : " + "Invalid File Name : " + fileName + " specified.";
			throw new JPISException(-6001, errStr);				
		}

		if(idx == null) {
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For NewIsIndex:NULL specified.", false, null);
			String errStr = "AddDocument_MT : " + "Invalid Output Parameter For NewIsIndex : " + idx + " specified.";
			throw new JPISException(-6001, errStr);				
		}

		int docSize;
		try {
			File filePointer = new File(fileName);
			// Directories and missing paths both fail here with -6004, before any server call is
			// made.
			if(filePointer.isFile() != true) {
				String errMsg = "Specified file " + fileName + " not found.";
				CPISGeneral.ErrorLog_MT(4, -6004, "AddDocument_MT", errMsg, false, null);
				errMsg = "AddDocument_MT : " + "Specified File : " + fileName + " not found.";

				throw new JPISException(-6004, errMsg);
			}
			docSize = filePointer.length() > Integer.MAX_VALUE ? 0 : (int) filePointer.length();
			filePointer = null;
			// An empty file, or one too large for an int size, is rejected with -7000. The size is
			// sent to the Txn Server and stored with the document, so a zero size never reaches
			// the database.
			if( docSize == 0 ) {
				String errMsg = "Unable to find the size of source file." + fileName;
				CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", errMsg, false, null);
				errMsg = "AddDocument_MT : " + "Unable to find the size of source file : " + fileName;

				throw new JPISException(-7000, errMsg);
			}
		}
		catch ( NullPointerException e ) {
			/* Throwing a new Exception */
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "FileName cannot be NULL.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : " + "FileName cannot be NULL.");
		}
		catch ( SecurityException e ) {
			String errMsg = e.getMessage();
			CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", errMsg, false, null);
			errMsg = "AddDocument_MT : " + errMsg;

			throw new JPISException(-7000, errMsg);
		}
		// With JNDI configured, a new connection is always opened through the provider, and any
		// supplied conn, serverName or portId is ignored.
		if(CImageServer.IsJNDI){
			try{
				netConnection = new JtsImgSrvr(encodingScheme);
				netConnection.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean); 
				onlyIfCreatedByUs = 1;	
			}
			catch(JtsException excp) {
				/* Create a new error log message	*/
				netConnection = null;
				int errorCode = excp.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, errorCode, "AddDocument_MT", excp.errorMsg, false, null);

				String errStr = "AddDocument_MT : " + excp.errorMsg;
				throw new JPISException(errorCode, errStr);	
			}	
		}else {
			if(conn == null) {
				try { 	
					/*     Establish a connection to the Txn Server	*/
					netConnection = new JtsImgSrvr(encodingScheme);
					netConnection.NGOConnectToServer(serverName, portId, 0); 
					onlyIfCreatedByUs = 1;	
				}
				catch(JtsException excp) {
					/* Create a new error log message	*/
					netConnection = null;
					int errorCode = excp.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, errorCode, "AddDocument_MT", excp.errorMsg, false, null);

					String errStr = "AddDocument_MT : " + excp.errorMsg;
					throw new JPISException(errorCode, errStr);	
				}
			}
			else {
				// Wraps the caller's connection. onlyIfCreatedByUs stays 0, so the caller still
				// owns it and must close it.
				netConnection = new JtsImgSrvr(conn,encodingScheme);
			}
		}

		JPISRecoverVolBlock		newVolBlock = new JPISRecoverVolBlock();
		JPISRecoverDoc			newDoc = new JPISRecoverDoc();
		JPDBInteger			status = new JPDBInteger();
		JPDBInteger 		pDocIndex = new JPDBInteger();
		JPDBShort 			volBlockId = new JPDBShort();
		JPDBString 			defVolPath = new JPDBString();
		JPDBInteger			docOffset = new JPDBInteger();
		JPDBString 			volumeName = new JPDBString();
		JPDBShort			volBlockSize = new JPDBShort();
		JPDBChar			replicateType = new JPDBChar();
		JPDBShort			homeSiteID = new JPDBShort();
		JPDBString			siteHostName = new JPDBString();
		JPDBShort			sitePortId = new JPDBShort();

		/*
		 *	Send a message to the transaction server for addition of a document
		 */
		try {
			// Any status other than 0 or 60040 is a failure. 60040 means a new volume block must
			// be created before the document can be placed, and the loop below handles it.
			netConnection.NGOISAddDocument(cabinetName, m_sVolumeId, docSize, docKey, pDocIndex, volBlockId, defVolPath, docOffset, volumeName,
				volBlockSize, replicateType, homeSiteID, siteHostName, sitePortId, status);
			/* Check status	*/
			if(status.value != 0 && status.value != 60040)	{
				CPISGeneral.ErrorLog_MT(2, status.value, "AddDocument_MT/NGOISAddDocument", status.errorMsg, false, null);
				/* Close the socket and throw a new Exception	*/
				if(onlyIfCreatedByUs != 0)
					netConnection.NGOCloseConnection();
				String errStr = "AddDocument_MT/NGOISAddDocument : " + status.errorMsg;
				throw new JPISException(status.value, errStr);
			}
		}
		catch(JtsException excp) {
			/* Create a new error log message	*/
			int errorCode = excp.getErrorCode();
			CPISGeneral.ErrorLog_MT(5, errorCode, "AddDocument_MT/NGOISAddDocument", excp.errorMsg, false, null);

			String errStr = "AddDocument_MT/NGOISAddDocument : " + excp.errorMsg;
			if(onlyIfCreatedByUs != 0)
				netConnection.NGOCloseConnection();

			throw new JPISException(errorCode, errStr);
		}

		// The upload later uses this block id. It is the id from NGOISAddDocument unless a new
		// block is created below.
		short tempVolBlockId = volBlockId.value;

		/*
		 *	Status 60040: a new volume block has to be created before the document can be added
		 */
		if(status.value == 60040) {
			// The loop repeats while the Txn Server keeps answering 60040. Each pass creates a
			// block on the storage server and then asks the Txn Server to add the document to that
			// block.
			do 	{
				newVolBlock.m_sHomeSite    = homeSiteID.value;
				newVolBlock.m_strDefVolumePath = defVolPath.value;
				newVolBlock.m_strVolumeName    = volumeName.value;
				newVolBlock.m_sVolBlockSize    = volBlockSize.value;
				newVolBlock.m_cReplicateType   = replicateType.value;
				newVolBlock.m_strVolBlockPath  = defVolPath.value;
				String ISIpAddress  = null;
				String ISPort = "";
				short port =0;
				boolean isNumerror = false;
				try{
					// The storage server address comes from the ini entries for the home site and
					// cabinet. They are used only when both are non-empty and the port parses as a
					// short, so a port above 32767 falls back to the host and port returned by the
					// Txn Server.
					ISIpAddress = CImageServer.readIniForSMS("SMSIp", homeSiteID.value, cabinetName);
					ISPort = CImageServer.readIniForSMS("SMSPort", homeSiteID.value, cabinetName);

					try{
						port =  Short.parseShort(ISPort);
					}
					catch(NumberFormatException e){
						isNumerror = true;
					}

					if(!(ISIpAddress.equalsIgnoreCase("")) && !(ISPort.equalsIgnoreCase("")) && (!isNumerror)) {
						CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+ISIpAddress +": Port :"+ port +":");
						CPISIOInterface.ISCreateIntermediateVolBlock_MT(m_sVolumeId, homeSiteID.value, newVolBlock, ISIpAddress,port , volBlockId.value, VERSION3_5);
					}else
						CPISIOInterface.ISCreateIntermediateVolBlock_MT(m_sVolumeId, homeSiteID.value, newVolBlock, siteHostName.value,sitePortId.value, volBlockId.value, VERSION3_5);
				}
				catch	(JPISException excp) {
					// This call's own connection is closed first; a nested call opens its own.
					if(onlyIfCreatedByUs != 0)
						netConnection.NGOCloseConnection();
					/* Retry the whole addition a limited number of times */
					if((excp.m_nError ==-10156 || excp.m_strMsg == excp.m_strMsg) && CImageServer.count < 5) {
						// The whole addition is redone recursively, bounded by the shared counter
						// CImageServer.count, and this call returns with the nested call's outcome.
						// After 5 attempts the original exception is rethrown instead, and the
						// counter starts again from 0.
						CImageServer.count++;
						AddDocument_MT(conn,serverName,portId,cabinetName,m_sVolumeId,fileName,recoverData,docKey, idx);
					}
					if(CImageServer.count >= 5) {
						CImageServer.count = 0;
						throw excp;
					}
					return;
				}

				// tempVolBlockId keeps the block just created so it can be passed to the server. A
				// fresh holder receives any further block id the server assigns for the next pass.
				tempVolBlockId = volBlockId.value;
				volBlockId = new JPDBShort();

				/*
				 *	Send a message to the transaction server for addition of a document along with new volume block
				 */
				try {
					netConnection.NGOISAddDocWithVolBlockCreation(cabinetName, m_sVolumeId, docSize, docKey, tempVolBlockId, pDocIndex, volBlockId, defVolPath, docOffset, volumeName, volBlockSize,
										replicateType, homeSiteID, siteHostName, sitePortId, status);

					if(status.value != 0 && status.value != 60040)	{
						CPISGeneral.ErrorLog_MT(2, status.value, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", status.errorMsg, false, null);
						if(onlyIfCreatedByUs != 0)
							netConnection.NGOCloseConnection();
						String errStr = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + status.errorMsg;

						throw new JPISException(status.value, errStr);
					}
				}
				catch(JtsException excp) {
					/* Create a new error log message	*/
					int errorCode = excp.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, errorCode, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", excp.errorMsg, false, null);
					// If the Txn Server call fails, the block just created on the storage server
					// is deleted again. A failed delete is only logged, and the original error is
					// still thrown.
					try {
						if(!(ISIpAddress.equalsIgnoreCase("")) && !(ISPort.equalsIgnoreCase("")) && (!isNumerror)) {
							CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+ISIpAddress +": Port :"+ port +":");
							CPISIOInterface.ISDeleteVolBlock_MT(m_sVolumeId, homeSiteID.value, tempVolBlockId, defVolPath.value, ISIpAddress,port , (short)-1, (short)-1, VERSION3_5);
						}
						else
							CPISIOInterface.ISDeleteVolBlock_MT(m_sVolumeId, homeSiteID.value, tempVolBlockId, defVolPath.value, siteHostName.value,sitePortId.value, (short)-1, (short)-1, VERSION3_5);
					}catch(JPISException excp1){
						CPISGeneral.ErrorLog_MT(1, excp1.m_nError, "AddDocument_MT/DeleteVolume_MT", "ISDeleteVolBlock failed for VolBlockId = "+tempVolBlockId+" "+excp1.m_strMsg, false, null);
					}
					String errStr= "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + excp.errorMsg;
					if(onlyIfCreatedByUs != 0)
						netConnection.NGOCloseConnection();

					throw new JPISException(errorCode, errStr);
				}
			}while(status.value==60040);
		}
		// Reset once the document has an address, so later additions start with a full retry
		// allowance.
		CImageServer.count = 0;

		// newDoc carries the index and size into the upload and into replication.
		newDoc.m_nDocIndex = pDocIndex.value;
		newDoc.m_nDocSize  = docSize;
		try {
			String ISIpAddress  = null;
			String ISPort = "";
			short port =0;
			boolean isNumerror = false;

			ISIpAddress = CImageServer.readIniForSMS("SMSIp", homeSiteID.value, cabinetName);
			ISPort = CImageServer.readIniForSMS("SMSPort", homeSiteID.value, cabinetName);

			try{
				port = Short.parseShort(ISPort);
			}
			catch(NumberFormatException e){
				isNumerror = true;
			} 
			if(!(ISIpAddress.equalsIgnoreCase("")) && !(ISPort.equalsIgnoreCase("")) && (!isNumerror)) {
				CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+ISIpAddress +": Port :"+ port +":");
				CPISIOInterface.ISAddDoc_MT(m_sVolumeId, homeSiteID.value, tempVolBlockId, defVolPath.value, newDoc, recoverData, fileName,  docOffset.value, ISIpAddress, port, VERSION3_5);
			}else
				CPISIOInterface.ISAddDoc_MT(m_sVolumeId, homeSiteID.value, tempVolBlockId, defVolPath.value, newDoc, recoverData, fileName,  docOffset.value, siteHostName.value, sitePortId.value, VERSION3_5);
		}
		catch(JPISException excp) {
			/* Upload failed: remove the document record again */
			try {
				// The upload failed, so the document record created above is removed. A failed
				// delete is only logged, and the upload exception is rethrown unchanged.
				netConnection.NGOISDeleteDoc(cabinetName, m_sVolumeId, pDocIndex.value, status);
				if(status.value !=0 ) {
					CPISGeneral.ErrorLog_MT(2, status.value, "AddDocument_MT/NGOISDeleteDoc", status.errorMsg, false, null);
				}
			}
			catch(JtsException ermsg) {
				CPISGeneral.ErrorLog_MT(5, ermsg.getErrorCode(), "AddDocument_MT/NGOISDeleteDoc", ermsg.errorMsg, false, null);
			}
			if (onlyIfCreatedByUs != 0)
				netConnection.NGOCloseConnection();
			throw excp;
		}

		// The output index is filled only after the upload succeeds. On any earlier exception the
		// caller's idx is left untouched.
		idx.m_sVolumeId 	= m_sVolumeId;
		idx.m_nDocIndex		= pDocIndex.value;
		// Replicate type 'L' means no replication. The call ends right after the home-site upload.
		if(replicateType.value == 'L') {
			if (onlyIfCreatedByUs != 0)
				netConnection.NGOCloseConnection();
			return;
		}

		/*
		 *	Fetch the sites the document is replicated to
		 */
		try {
			// Sites are fetched for every volume of the cabinet and then filtered by this volume
			// id below.
			netConnection.NGOISGetSitesForAllVolumes(cabinetName, siteData, status);
			if(status.value != 0)	{
				CPISGeneral.ErrorLog_MT(2, status.value, "AddDocument_MT/NGOISGetSitesForAllVolumes", status.errorMsg, false, null);
				if(onlyIfCreatedByUs != 0)
					netConnection.NGOCloseConnection();

				throw new JPISException(status.value, status.errorMsg);
			}
		}
		catch(JtsException excp) {
			/* Create a new error log message	*/
			int errorCode = excp.getErrorCode();
			CPISGeneral.ErrorLog_MT(5, errorCode, "AddDocument_MT/NGOISGetSitesForAllVolumes", excp.errorMsg, false, null);
			String errStr = "AddDocument_MT/NGOISGetSitesForAllVolumes : " + excp.errorMsg;

			if(onlyIfCreatedByUs != 0)
				netConnection.NGOCloseConnection();

			throw new JPISException(errorCode, errStr);
		}
		/*
		 *	Settle the data into individual site wise tables
		 */
		CPISGeneral.PrepareSitesForVolume(siteData, siteVolLookupTable);
		/* Load the sites */
		volumeSites = (Vector) siteVolLookupTable.get(new Short(m_sVolumeId));

		// A volume with no sites counts as success, and nothing is replicated.
		if (volumeSites == null || (nSiteCount = volumeSites.size()) == 0 ) {
			/* The current volume has NO SITE associated with it. Just exit */
			if(onlyIfCreatedByUs != 0)
				netConnection.NGOCloseConnection();

			return;
		}
		sites = new JPDBISSite[nSiteCount];
		volumeSites.copyInto(sites);

		// Each site starts with a status of false, meaning not replicated.
		JPISDocRepStat statuses[] = new JPISDocRepStat[nSiteCount];
		for(i = 0; i < nSiteCount; i++)	{
			statuses[i]  = new JPISDocRepStat();
			statuses[i].m_sSiteId		= sites[i].m_nId;
			statuses[i].m_bDocStatus= false;
		}

		// Constructed with the full document details and never started. It is created ahead of the
		// per-site threads, which receive only connection and site data. Those details and the
		// thread group are static, so one addition at a time sets them up and waits for its threads.
		synchronized (CPISReplication.class) {
		new CPISReplication(netConnection, cabinetName, m_sVolumeId, pDocIndex.value, docSize, homeSiteID.value, docKey, newDoc, recoverData, fileName, null,1);
		// A single flag shared by all site threads. Any one of them can mark the whole replication
		// as failed.
		JPISBoolean replicationFailed = new JPISBoolean(false);
		/* Replicate in individual threads	 */
		for(i = 0; i < nSiteCount; i++)	{
			new CPISReplication(netConnection, statuses[i].m_sSiteId, sites[i].m_strPath, sites[i].m_nPortId, replicationFailed).start();
		}
		//Wait for the set of threads to die
		while(CPISReplication.replicationGroup.activeCount() != 0) {
			try {
				Thread.sleep(1000L);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		/*
		 * Close the connection if it was opened here
		 */
		if (onlyIfCreatedByUs != 0)
			netConnection.NGOCloseConnection();
		onlyIfCreatedByUs = 0;

		// A failure at any one site fails the whole call with -6025, even though the document is
		// already stored at the home site and idx is already filled.
		if(replicationFailed.getValue()) {
			JPISException objFault = new JPISException(-6025, "Error in document addition");	
			CPISGeneral.ErrorLog_MT(3, -6025, "AddDocument_MT", "Error in document addition", false, null);
			if (onlyIfCreatedByUs != 0)
				netConnection.NGOCloseConnection();

			throw objFault;
		}
		else {
			if (onlyIfCreatedByUs != 0)
				netConnection.NGOCloseConnection();

			return;
		}
		}
	}



	// Adds a document to a cabinet and volume, creating a volume block when needed,
	// and then replicates the document to the sites of the volume.
	public static void AddDocument_MT(
		String serverName, 
		String userName, 
		String password, 
		String cabinetName, 
		short m_sVolumeId, 
		String fileName, 
		JPDBRecoverDocData data, 
		String docName,
		JPISIsIndex index) 
		throws JPISException {

		int docSize;
		File file;
		Vector allSites = new Vector();
		CPISReplication replicate = null;
		int i;
		int nSites;
		JPISDocRepStat stats[];
		Hashtable siteTable = new Hashtable();

		String encoding = CImageServer.ISEncoding;

		// Inputs are checked before any connection is opened, so these failures need no cleanup.
		if (cabinetName == null) {
			CPISGeneral.ErrorLog_MT(
				3,
				-6001,
				"AddDocument_MT",
				"Invalid cabinet name specified.",
				false,
				null);
			String errMsg =
				"AddDocument_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
			throw new JPISException(-6001, errMsg);
		}
		if (m_sVolumeId <= 0) {
			CPISGeneral.ErrorLog_MT(
				3,
				-6001,
				"AddDocument_MT",
				"Invalid VolumeId specified.",
				false,
				null);
			String errMsg =
				"AddDocument_MT : Invalid Volume ID : " + m_sVolumeId + " specified.";
			throw new JPISException(-6001, errMsg);
		}
		// A missing document name is allowed and is sent to the server as an empty string.
		if (docName == null) {
			docName = "";
		}
		if (fileName == null) {
			CPISGeneral.ErrorLog_MT(
				3,
				-6001,
				"AddDocument_MT",
				"Invalid Filename specified.",
				false,
				null);
			String errMsg = "AddDocument_MT : Invalid File Name : " + fileName + " specified.";
			throw new JPISException(-6001, errMsg);
		}
		// index is an output parameter. It receives the volume id and document index only after
		// the content has been stored.
		if (index == null) {
			CPISGeneral.ErrorLog_MT(
				3,
				-6001,
				"AddDocument_MT",
				"Invalid Output Parameter For NewIsIndex:NULL specified.",
				false,
				null);
			String errMsg =
				"AddDocument_MT : Invalid Output Parameter For NewIsIndex : "
					+ index
					+ " specified.";
			throw new JPISException(-6001, errMsg);
		}

		try {

			file = new File(fileName);
			if (!file.isFile()) {
				CPISGeneral.ErrorLog_MT(
					4,
					-6004,
					"AddDocument_MT",
					"Specified file " + fileName+" not found.",
					false,
					null);
				String errMsg = "AddDocument_MT : Specified File : " + fileName+" not found.";
				throw new JPISException(-6004, errMsg);
			}
			// An empty file, or one too large for an int size, is rejected with -7000, because a
			// zero size cannot be told apart from a failed size lookup.
			docSize = file.length() > Integer.MAX_VALUE ? 0 : (int) file.length();
			if( docSize == 0){
				CPISGeneral.ErrorLog_MT(
					4,
					-7000,
					"AddDocument_MT",
					"Unable to find the size of source file."+fileName,
					false,
					null);
				String errMsg = "AddDocument_MT : Unable to find the size of source file : " + fileName;
				throw new JPISException( -7000, errMsg );
			}
		}
		catch (NullPointerException nullExp) {
			CPISGeneral.ErrorLog_MT(
				3,
				-6001,
				"AddDocument_MT",
				"FileName cannot be NULL.",
				false,
				null);
			String errMsg = "AddDocument_MT : FileName cannot be NULL.";
			throw new JPISException(-6001, errMsg);
		}
		catch (SecurityException securityExp) {
			String errMsg = securityExp.getMessage();
			CPISGeneral.ErrorLog_MT(
				4,
				-7000,
				"AddDocument_MT",
				errMsg,
				false,
				null);
		   	errMsg = "AddDocument_MT : " + errMsg;
			throw new JPISException(-7000, errMsg);
		}

		JtsImgSrvr fserver = null;

		JtsConnection.clientServiceHandlerHome = null;

		boolean bConnected = false;

		try {
			fserver = new JtsImgSrvr(encoding);
			fserver.NGOConnectToServer(serverName, userName, password);
			// Set only after the connection succeeds. Every later error path checks it before
			// closing, so it never closes a connection that was never opened.
			bConnected = true;
		}
		catch (JtsException exp) {
			int nError = exp.getErrorCode();
			CPISGeneral.ErrorLog_MT(5, nError, "AddDocument_MT", exp.errorMsg, false, null);
			String errMsg = "AddDocument_MT : " + exp.errorMsg;
			throw new JPISException(nError, errMsg);
		}
		JPISRecoverVolBlock newVolBlockData = new JPISRecoverVolBlock();
		JPISRecoverDoc recoverDoc = new JPISRecoverDoc();

		// These holders are filled by the server. homeSite, ipAddress and portId pick where the
		// content is stored, and replicateType decides whether replication follows.
		JPDBInteger result = new JPDBInteger();
		JPDBInteger docIndexOut = new JPDBInteger();
		JPDBShort volBlockIdOut = new JPDBShort();
		JPDBString volBlockPathOut = new JPDBString();
		JPDBInteger docOffsetOut = new JPDBInteger();
		JPDBString volumeNameOut = new JPDBString();
		JPDBShort volBlockSize = new JPDBShort();
		JPDBChar replicateType = new JPDBChar();
		JPDBShort homeSite = new JPDBShort();
		JPDBString ipAddress = new JPDBString();
		JPDBShort portId = new JPDBShort();

		try {
			fserver.NGOISAddDocument(
				cabinetName,
				m_sVolumeId,
				docSize,
				docName,
				docIndexOut,
				volBlockIdOut,
				volBlockPathOut,
				docOffsetOut,
				volumeNameOut,
				volBlockSize,
				replicateType,
				homeSite,
				ipAddress,
				portId,
				result);

			// 0 means the document was added. 60040 falls through to volume block creation. Any
			// other value closes the connection and is thrown with the server's code.
			if ((result.value != 0) && (result.value != 60040)) {
				CPISGeneral.ErrorLog_MT(
					2,
					result.value,
					"AddDocument_MT/NGOISAddDocument",
					result.errorMsg,
					false,
					null);
				if (bConnected == true) {
					fserver.NGOCloseConnection();
				}
				String errMsg = "AddDocument_MT/NGOISAddDocument : " + result.errorMsg;
				throw new JPISException(result.value, errMsg);
			}
		}
		catch (JtsException exp) {
			int nError = exp.getErrorCode();
			CPISGeneral.ErrorLog_MT(
				5,
				nError,
				"AddDocument_MT/NGOISAddDocument",
				exp.errorMsg,
				false,
				null);			
			String errMsg = "AddDocument_MT/NGOISAddDocument : " + exp.errorMsg;
			if (bConnected == true) {
				fserver.NGOCloseConnection();
			}
			throw new JPISException(nError, errMsg);
		}

		// This is the block for the content when no block has to be created. Each pass of the loop
		// below replaces it.
		short sVolBlockId = volBlockIdOut.value;

		String versionname = VERSION3_5;

		// 60040: a new volume block has to be created before the document can be added
		if (result.value == 60040) {
			// Each pass creates one block, then asks the server again. The loop repeats for as
			// long as the server answers 60040.
			do {
				newVolBlockData.m_sHomeSite = homeSite.value;
				newVolBlockData.m_strDefVolumePath = volBlockPathOut.value;
				newVolBlockData.m_strVolumeName = volumeNameOut.value;
				newVolBlockData.m_sVolBlockSize = volBlockSize.value;
				newVolBlockData.m_cReplicateType = replicateType.value;
				newVolBlockData.m_strVolBlockPath = volBlockPathOut.value;
				boolean errorFlag = false;
				short port = 0;
				String serverIP   =   "";
				String serverPort =   "";
				try {
					// The SMS address comes from the ini per home site and cabinet. If the IP or
					// port is empty, or the port is not a valid short (for example "70000"), the
					// ipAddress and portId returned by the server are used instead.
					serverIP =  CImageServer.readIniForSMS("SMSIp", homeSite.value,cabinetName);
					serverPort = CImageServer.readIniForSMS("SMSPort",homeSite.value,cabinetName);
					try
					{
						port = Short.parseShort(serverPort);
							
					}catch(NumberFormatException  e)
					{
						errorFlag = true;
					}
					if (serverIP.equalsIgnoreCase("") ||serverPort.equalsIgnoreCase("")|| errorFlag)
					{			
						CPISIOInterface.ISCreateIntermediateVolBlock_MT(
							m_sVolumeId,
							homeSite.value,
							newVolBlockData,
							ipAddress.value,
							portId.value,
							volBlockIdOut.value,
							versionname);
					}
					else
					{
						CPISGeneral.ErrorLog(
							6,
							0,
							"RegisterConnection",
							"Connecting to SMS using IP:"+serverIP + ": Port :"+ port +":" );
						
						CPISIOInterface.ISCreateIntermediateVolBlock_MT(
							m_sVolumeId,
							homeSite.value,
							newVolBlockData,
							serverIP,
							port,
							volBlockIdOut.value,
							versionname);						
					}
						
					
				}
				catch(JPISException exp)
				{
				    // A failed block creation closes this call's own connection, then restarts
				    // the whole addition through a recursive call while the shared static counter
				    // is below 5, leaving the outcome to the nested call. Once the counter reaches
				    // 5, it starts again from 0 and the exception is rethrown.
					if (bConnected == true)
					{
						fserver.NGOCloseConnection();
					}
				    if ((exp.m_nError == -10156)||(exp.m_strMsg == exp.m_strMsg))
					{
						if(CImageServer.count < 5)
						{
							CImageServer.count++;
							// try again without changing anything.
							AddDocument_MT(serverName,userName,password,cabinetName,m_sVolumeId,fileName,data,docName,index);
						}		
					}
					if(CImageServer.count >= 5)
					{
						CImageServer.count = 0;
						throw exp;
					}
					return;	
				}
				
				// The id of the block just created is kept for storing the content. A fresh holder
				// receives any next id from the server.
				sVolBlockId = volBlockIdOut.value;
				volBlockIdOut = new JPDBShort();

				try {
					fserver.NGOISAddDocWithVolBlockCreation(
						cabinetName,
						m_sVolumeId,
						docSize,
						docName,
						sVolBlockId,
						docIndexOut,
						volBlockIdOut,
						volBlockPathOut,
						docOffsetOut,
						volumeNameOut,
						volBlockSize,
						replicateType,
						homeSite,
						ipAddress,
						portId,
						result);

					if ((result.value != 0) && (result.value != 60040)) {
						CPISGeneral.ErrorLog_MT(
							2,
							result.value,
							"AddDocument_MT/NGOISAddDocWithVolBlockCreation",
							result.errorMsg,
							false,
							null);
						if (bConnected == true) {
							fserver.NGOCloseConnection();
						}
						String errMsg =
							"AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + result.errorMsg;
						throw new JPISException(result.value, errMsg);
					}
					
				}
				catch (JtsException jtsexp) {
					int nError = jtsexp.getErrorCode();
					CPISGeneral.ErrorLog_MT(
						5,
						nError,
						"AddDocument_MT/NGOISAddDocWithVolBlockCreation",
						jtsexp.errorMsg,
						false,
						null);
					// delete the volume block created above
					try
					{
					// The same address choice as at creation, so the delete reaches the same
					// storage service that made the block.
					if (serverIP.equalsIgnoreCase("") ||serverPort.equalsIgnoreCase("")|| errorFlag)
					{			
							CPISIOInterface.ISDeleteVolBlock_MT(
							m_sVolumeId,
							homeSite.value,
							sVolBlockId,
							volBlockPathOut.value,
							ipAddress.value,
							portId.value,
							(short)-1,
							(short)-1,
							versionname);
					}
						else
					{
							CPISGeneral.ErrorLog(
								6,
								0,
								"RegisterConnection",
								"Connecting to SMS using IP:"+serverIP + ": Port :"+ port +":" );
							CPISIOInterface.ISDeleteVolBlock_MT(
							m_sVolumeId,
							homeSite.value,
							sVolBlockId,
							volBlockPathOut.value,
							serverIP,
							port,
							(short)-1,
							(short)-1,
							versionname);						
					}						
					}
					catch(JPISException jpis)
					{
					   CPISGeneral.ErrorLog_MT(1,jpis.m_nError, "AddDocument_MT/DeleteVolume_MT", "ISDeleteVolBlock failed for VolBlockId = " + sVolBlockId + " " + jpis.m_strMsg, false, null);
					}

					String errMsg = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + jtsexp.errorMsg;
					if (bConnected == true) {
						fserver.NGOCloseConnection();
					}
					throw new JPISException(nError, errMsg);
				}

			} while (result.value == 60040);
		}
		// The retry counter is reset only after the document has been placed in a block.
		CImageServer.count = 0;
		recoverDoc.m_nDocIndex = docIndexOut.value;
		recoverDoc.m_nDocSize = docSize;

		try {
			boolean errorFlag = false;
			short port = 0;
			// The ini is read again for the final home site, which the last server call may have
			// changed.
			String serverIP   =   CImageServer.readIniForSMS("SMSIp", homeSite.value,cabinetName);
			String serverPort = CImageServer.readIniForSMS("SMSPort", homeSite.value,cabinetName);
			try 
			{
				port = Short.parseShort(serverPort);
					
			}catch(NumberFormatException  e)
			{
				errorFlag = true;
			}
			if (serverIP.equalsIgnoreCase("") ||serverPort.equalsIgnoreCase("")|| errorFlag)
			{			
				CPISIOInterface.ISAddDoc_MT(
					m_sVolumeId,
					homeSite.value,
					sVolBlockId,
					volBlockPathOut.value,
					recoverDoc,
					data,
					fileName,
					docOffsetOut.value,
					ipAddress.value,
					portId.value,
					versionname);
			}
			else
			{
				CPISGeneral.ErrorLog(
					6,
					0,
					"RegisterConnection",
					"Connecting to SMS using IP:"+serverIP + ": Port :"+ port +":" );				
				CPISIOInterface.ISAddDoc_MT(
					m_sVolumeId,
					homeSite.value,
					sVolBlockId,
					volBlockPathOut.value,
					recoverDoc,
					data,
					fileName,
					docOffsetOut.value,
					serverIP,
					port,
					versionname);					
								
			}
				
		}
		catch (JPISException exp) {
			// If the content cannot be stored, the document entry is removed from the server.
			// Failures of that removal are only logged, and the storage error is rethrown.
			try {
				fserver.NGOISDeleteDoc(cabinetName, m_sVolumeId, docIndexOut.value, result);
				if (result.value != 0) {
					CPISGeneral.ErrorLog_MT(
						2,
						result.value,
						"AddDocument_MT/NGOISDeleteDoc",
						result.errorMsg,
						false,
						null);
				}
			}
			catch (JtsException jtsexp) {
				CPISGeneral.ErrorLog_MT(
					5,
					jtsexp.getErrorCode(),
					"AddDocument_MT/NGOISDeleteDoc",
					jtsexp.errorMsg,
					false,
					null);
			}
			if (bConnected == true) {
				fserver.NGOCloseConnection();
			}

			throw exp;
		}

		index.m_sVolumeId = m_sVolumeId;
		index.m_nDocIndex = docIndexOut.value;

		// Type 'L' ends here with no replication.
		if (replicateType.value == 'L') {
			if (bConnected == true) {
				fserver.NGOCloseConnection();
			}
			return;
		}
		else {

			try {
				fserver.NGOISGetSitesForAllVolumes(cabinetName, allSites, result);
				if (result.value != 0) {
					CPISGeneral.ErrorLog_MT(
						2,
						result.value,
						"AddDocument_MT/NGOISGetSitesForAllVolumes",
						result.errorMsg,
						false,
						null);
					if (bConnected == true) {
						fserver.NGOCloseConnection();
					}

					throw new JPISException(
						result.value,
						result.errorMsg);
				}
			}
			catch (JtsException jtserror) {
				int nError = jtserror.getErrorCode();
				CPISGeneral.ErrorLog_MT(
					5,
					nError,
					"AddDocument_MT/NGOISGetSitesForAllVolumes",
					jtserror.errorMsg,
					false,
					null);
				String errMsg =
					"AddDocument_MT/NGOISGetSitesForAllVolumes : " + jtserror.errorMsg;
				if (bConnected == true) {
					fserver.NGOCloseConnection();
				}
				throw new JPISException(nError, errMsg);
			}

			CPISGeneral.PrepareSitesForVolume(allSites, siteTable);
			
			// siteTable is keyed by the volume id boxed as Short. A volume with no sites counts as
			// success without replication.
			Vector vSites = (Vector) siteTable.get(new Short(m_sVolumeId));

			if (vSites == null || vSites.size() == 0) {
				if (bConnected == true) {
					fserver.NGOCloseConnection();
				}
				return;
			}

			JPDBISSite jpdbisSites[] = new JPDBISSite[vSites.size()];
			if (vSites != null) {
				jpdbisSites = new JPDBISSite[vSites.size()];
				vSites.copyInto(jpdbisSites);
			}
			// details required for replication
			nSites = jpdbisSites.length;
			// One entry per site. Only m_sSiteId is read afterwards, to address each replication
			// thread.
			stats = new JPISDocRepStat[nSites];

			for (i = 0; i < nSites; i++) {
				stats[i] = new JPISDocRepStat();
				stats[i].m_sSiteId = jpdbisSites[i].m_nId;
				stats[i].m_bDocStatus = false;
			}
			
			// Built once with the document details before the per-site threads. The instance
			// itself is not kept or started. The details and the thread group are static, so one
			// addition at a time sets them up and waits for its threads.
			synchronized (CPISReplication.class) {
			new CPISReplication(
				fserver,
				cabinetName,
				m_sVolumeId,
				docIndexOut.value,
				docSize,
				homeSite.value,
				docName,
				recoverDoc,
				data,
				fileName,
				null,
				1);

			// A single flag is shared by all site threads. A value of true after they finish means
			// at least one failed.
			JPISBoolean replicateStatus = new JPISBoolean(false);

			for (i = 0; i < nSites; i++) {
				replicate =
					new CPISReplication(
						fserver,
						stats[i].m_sSiteId,
						jpdbisSites[i].m_strPath,
						jpdbisSites[i].m_nPortId,
						replicateStatus);
				replicate.start();
			}

			// wait until all replication threads have finished
			 while (CPISReplication.replicationGroup.activeCount() != 0) 
			{
				try
				{
					// Polls once per second until this call's threads, the whole static group,
					// have finished.
					Thread.sleep(1000);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
			}

			if (bConnected == true) {
				fserver.NGOCloseConnection();
			}
			bConnected = false;
						
			// The document stays added at the home site and index already holds it. Only the
			// replication failure is reported, as -6025.
			if (replicateStatus.getValue() == true) {
				JPISException jexp =
					new JPISException(-6025, "Error in document addition");
				CPISGeneral.ErrorLog_MT(
					3,
					-6025,
					"AddDocument_MT",
					"Error in document addition",
					false,
					null);
				if (bConnected == true) {
					fserver.NGOCloseConnection();
				}

				throw jexp;
			}

			if (bConnected == true) {
				fserver.NGOCloseConnection();
			}

			return;
			}
		}
	}


	/**
	 * Adds a document to given cabinet & volume.
	 * Opens a transaction server connection when no connection is passed.
	 * @param m_JdbConnection Connection to the transaction server, or null
	 * @param m_strIPAddress Address of the transaction server, used when no connection is passed
	 * @param m_nPortId Port of the transaction server
	 * @param caName The cabinet name
	 * @param m_sVolumeId The volume id
	 * @param fileName File name which will be used to add a document
	 * @param recoverData Recover Data to be stored with the document
	 * @param indexData Index data to be stored with the document
	 * @param index Empty object of the JPISIsIndex class which would contain the values returned from this method.
	 * @param ResortCheck Value passed on to the transaction server calls
	 * @throws JPISException If the method call fails
	 */
		public static void AddDocument_MT(JtsConnection m_JdbConnection,String m_strIPAddress, short m_nPortId,String caName, short m_sVolumeId,String fileName, JPDBRecoverDocData recoverData, String indexData, JPISIsIndex index,String ResortCheck) throws JPISException
		{
			//Flag to track if the connection is opened from this API 
			// or open by the User 
			int CPISJtsConnectionFlag = 0;
			
			short nVolBlockId=-1;
			Vector vctSiteInfo=new Vector();
		    
			Hashtable siteTable = new Hashtable();
			String EncodingFormat=CImageServer.ISEncoding;
				
			// A passed connection or a server address is required. This check applies in JNDI mode
			// as well.
			if (m_JdbConnection == null && m_strIPAddress == null)
			{
				String strErrorMsg = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT",strErrorMsg,false,null);
				throw new JPISException(-6001,"AddDocument_MT : " + strErrorMsg);
			}
			
			if (m_nPortId < 0 || m_nPortId > 65535)
			{
				String strErrorMsg = "Invalid PortId specified.";
				CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT",strErrorMsg,false,null);
				throw new JPISException(-6001,"AddDocument_MT : Invalid PortId : " + m_nPortId + " specified.");
			}

			if (caName == null)
			{
				String strErrorMsg = "Invalid cabinet name specified.";
				CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT",strErrorMsg,false,null);
				throw new JPISException(-6001,"AddDocument_MT : Invalid Cabinet Name : " + caName + " specified.");
			}
			
			// Volume ids must be positive.
			if (m_sVolumeId <= 0)
			{
				String strErrorMsg = "Invalid VolumeId specified.";
				CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT",strErrorMsg,false,null);
				throw new JPISException(-6001,"AddDocument_MT : Invalid Volume ID : " + m_sVolumeId + " specified.");
			}
				// Null index data is sent to the server as an empty string.
				if(indexData == null)
				{
					indexData = "";
				}
			
			if (fileName == null)
			{
				String strErrorMsg = "Invalid Filename specified.";
				CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT",strErrorMsg,false,null);
				throw new JPISException(-6001,"AddDocument_MT : Invalid File Name : " + fileName + " specified.");
			}
			
			if (index == null)
			{
				String strErrorMsg = "Invalid Output Parameter For NewIsIndex:NULL specified.";
				CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT",strErrorMsg,false,null);
				throw new JPISException(-6001,"AddDocument_MT : Invalid Output Parameter For NewIsIndex : " + index + " specified.");
			}

			int nSourceLen = 0;
			try
			{
				File source = new File(fileName);
				
				// if file not found throw an exception
				if (!source.isFile())
				{
					String strErrorMsg = "Specified file " + fileName + " not found.";
					CPISGeneral.ErrorLog_MT(4,-6004,"AddDocument_MT",strErrorMsg,false,null);
					throw new JPISException(-6004,"AddDocument_MT : Specified File : " + fileName + " not found.");
				}

				nSourceLen = source.length() > Integer.MAX_VALUE ? 0 : (int)source.length();

				// An empty file, or one too large for an int size, is rejected with -7000, because
				// its size of 0 cannot be used for the reservation.
				if (nSourceLen == 0)
				{
					String strErrorMsg = "Unable to find the size of source file." + fileName;
					CPISGeneral.ErrorLog_MT(4,-7000,"AddDocument_MT",strErrorMsg,false,null);
					throw new JPISException(-7000,"AddDocument_MT : Unable to find the size of source file : " + fileName);
				}
			}
			catch(NullPointerException npe)
			{
				String strErrorMsg = "FileName cannot be NULL.";
				CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT",strErrorMsg,false,null);
				throw new JPISException(-6001,"AddDocument_MT : FileName cannot be NULL.");
			}
			catch(SecurityException se)
			{
				String strErrorMsg = se.getMessage();
				CPISGeneral.ErrorLog_MT(4,-7000,"AddDocument_MT",strErrorMsg,false,null);
				throw new JPISException(-7000,"AddDocument_MT : " + strErrorMsg);
			}

			JtsImgSrvr	conn = null;
			// In JNDI mode a new connection is always opened, even when the caller passed one. The
			// flag is set to 1 so this method closes it on every exit.
			if (CImageServer.IsJNDI == true)
			{
				try
				{
					conn=new JtsImgSrvr(EncodingFormat);
					conn.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);
					CPISJtsConnectionFlag = 1;
				}
				catch(JtsException e)
		    	{
		    		conn = null;
		    		int errorCode = e.getErrorCode();
		    		CPISGeneral.ErrorLog_MT(5,errorCode,"AddDocument_MT",e.errorMsg,false,null);
		    		String errorMsg = "AddDocument_MT : " + e.errorMsg;
		    		throw new JPISException(errorCode,errorMsg);
				}
			}
			else
			{
				if (m_JdbConnection == null)
		    	{
					try
			    	{
						conn=new JtsImgSrvr(EncodingFormat);
						conn.NGOConnectToServer(m_strIPAddress,m_nPortId, 0);
						CPISJtsConnectionFlag = 1;
			    	}
			    	catch(JtsException e)
			    	{
			    		conn = null;
			    		int errorCode = e.getErrorCode();
			    		CPISGeneral.ErrorLog_MT(5,errorCode,"AddDocument_MT",e.errorMsg,false,null);
			    		String errorMsg = "AddDocument_MT : " + e.errorMsg;
			    		throw new JPISException(errorCode,errorMsg);
			    	}
		    	}
				else
					conn = new JtsImgSrvr(m_JdbConnection, EncodingFormat);
			}
				
			JPISRecoverVolBlock vRecovery  = new JPISRecoverVolBlock();
			JPISRecoverDoc docRecovery = new JPISRecoverDoc();
			JPDBInteger status = new JPDBInteger();
			JPDBInteger nDocIndex = new JPDBInteger();
			JPDBShort m_nVolBlockId = new JPDBShort();
            JPDBString m_strDefVolumePath = new JPDBString();
			JPDBInteger m_sOffset = new JPDBInteger();
			JPDBString m_strVolumeName=new JPDBString();
			JPDBShort m_sVolBlockSize=new JPDBShort();
			JPDBChar m_cReplicateType=new JPDBChar();
			JPDBShort m_sHomeSite=new JPDBShort();
			JPDBString m_strIP=new JPDBString();
			JPDBShort m_nPort=new JPDBShort();

			// The server reserves a document index and a block location for nSourceLen bytes. The
			// file itself is written to storage later, in ISAddDoc_MT.
			try
			{
				conn.NGOISAddDocument(caName,m_sVolumeId,nSourceLen,indexData,nDocIndex,m_nVolBlockId,m_strDefVolumePath,m_sOffset,m_strVolumeName,m_sVolBlockSize,m_cReplicateType,m_sHomeSite,m_strIP,m_nPort,status,ResortCheck);
				// 60040 is let through rather than thrown. The loop below answers it by creating a
				// volume block and asking the server again.
				if (status.value != 0 && status.value != 60040)
			    {
					CPISGeneral.ErrorLog_MT(2,status.value,"AddDocument_MT/NGOISAddDocument",status.errorMsg,false,null);
			         if (CPISJtsConnectionFlag == 1)
			         	conn.NGOCloseConnection();
		             throw new JPISException(status.value,"AddDocument_MT/NGOISAddDocument : " + status.errorMsg);
			    }
			}
			catch (JtsException e)
			{
	    		int errorCode = e.getErrorCode();
		        CPISGeneral.ErrorLog_MT(5,errorCode,"AddDocument_MT/NGOISAddDocument",e.errorMsg,false,null);
		        String errorMsg = "AddDocument_MT/NGOISAddDocument : " + e.errorMsg;
		        if (CPISJtsConnectionFlag == 1)
		        	conn.NGOCloseConnection();
	            throw new JPISException(errorCode,errorMsg);
		    }
			// If the server did not answer 60040, this is the block id that ISAddDoc_MT writes
			// into.
			nVolBlockId = m_nVolBlockId.value;
			
			String strVersion = VERSION3_5;
		    if (status.value == 60040)
		    {
		    	// The loop repeats as long as the server keeps answering 60040. Each pass builds
		    	// the block description from the values the previous server call returned.
		    	while (status.value == 60040)
		    	{
					vRecovery.m_sHomeSite = m_sHomeSite.value;
			    	vRecovery.m_strDefVolumePath =  m_strDefVolumePath.value;
			    	vRecovery.m_strVolumeName = m_strVolumeName.value;
			    	vRecovery.m_sVolBlockSize = m_sVolBlockSize.value;
			    	vRecovery.m_cReplicateType = m_cReplicateType.value;
			    	vRecovery.m_strVolBlockPath = m_strDefVolumePath.value;
			         
				  //IntermediateVolBlock Creation For SMS For Creating SMS Document
					String strIPOverSMS="";
					String strPort="";
					short SmsPort=0;
					int SmsPortFlag=0;
		            try
					{
		            	strIPOverSMS=CImageServer.readIniForSMS("SMSIp",m_sHomeSite.value,caName);
		                strPort=CImageServer.readIniForSMS("SMSPort",m_sHomeSite.value,caName);                   
		                try{
		                	SmsPort=Short.parseShort(strPort);
		                }catch(NumberFormatException NumEx){
		                	SmsPortFlag=1;
		                }
		                // The SMS address from the ini file is used only when both entries are
		                // non-empty and the port parses as a short. For example, "40000" does not
		                // parse, so the address and port returned by the server are used instead.
		                if(  !(strIPOverSMS.equalsIgnoreCase("")) && !(strPort.equalsIgnoreCase("")) && SmsPortFlag == 0)
		                {
		                	CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:" + strIPOverSMS + ": Port :"+SmsPort+":");
		            		CPISIOInterface.ISCreateIntermediateVolBlock_MT(m_sVolumeId,m_sHomeSite.value,vRecovery,strIPOverSMS,SmsPort,m_nVolBlockId.value,strVersion);
		            	} else {
		            		CPISIOInterface.ISCreateIntermediateVolBlock_MT(m_sVolumeId,m_sHomeSite.value,vRecovery,m_strIP.value,m_nPort.value,m_nVolBlockId.value,strVersion);
		            	}
		                		                	
		            }
		            catch(JPISException e)
		            {	
		            	// This call's own connection is closed first; a nested call opens its own.
		            	if (CPISJtsConnectionFlag == 1)
		            		conn.NGOCloseConnection();
		            	// Any failure here makes the whole add start over by calling this method
		            	// again, for as long as the shared counter CImageServer.count is below 5.
		            	// The counter is static, so concurrent calls use up the same five attempts.
		            	if (e.m_nError == -10156 || e.m_strMsg == e.m_strMsg)
		                {
	                	if(CImageServer.count < 5)
	                	{
	                	  CImageServer.count++;
		            	  AddDocument_MT(m_JdbConnection,m_strIPAddress,m_nPortId,caName,m_sVolumeId,fileName,recoverData,indexData, index,ResortCheck);
		                }
		                }
		           
		            	  // After a retry that succeeds, this call returns normally. It rethrows only
		            	  // once the counter has reached 5, and the counter then starts again from 0.
		            	  if(CImageServer.count >=5)
		            	  {
		            		 CImageServer.count = 0;
		            		 throw e;
		            	  }
		            	  
		            	  return;
		            }

				    // The block id used by the intermediate block just created is kept in
				    // nVolBlockId before the holder is replaced. The add, and the delete on
				    // failure, use nVolBlockId, while the new holder receives whatever id the
				    // server returns.
				    nVolBlockId = m_nVolBlockId.value;
				    m_nVolBlockId = new JPDBShort();
				    // add the document while creating a new volume block
					try
				    {
						conn.NGOISAddDocWithVolBlockCreation(caName,m_sVolumeId,nSourceLen,indexData,nVolBlockId,nDocIndex,m_nVolBlockId,m_strDefVolumePath,m_sOffset,m_strVolumeName,m_sVolBlockSize,m_cReplicateType,m_sHomeSite,m_strIP,m_nPort,status,ResortCheck);
				        if (status.value != 0 && status.value != 60040)
			         	{
							CPISGeneral.ErrorLog_MT(2,status.value,"AddDocument_MT/NGOISAddDocWithVolBlockCreation",status.errorMsg,false,null);
			                if (CPISJtsConnectionFlag == 1)
			                   conn.NGOCloseConnection();
			                String errorMsg = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + status.errorMsg;
						    throw new JPISException(status.value,errorMsg);
			         	}
				    }
					catch (JtsException e)
					{				    		
				    	int errorCode = e.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,errorCode,"AddDocument_MT/NGOISAddDocWithVolBlockCreation",e.errorMsg,false,null);
						// When the server call fails, the intermediate block created above is
						// deleted again. A failed delete is only logged, so the server's original
						// error is the one thrown.
						try
					    {
		            		if(!(strIPOverSMS.equalsIgnoreCase("")) && !(strPort.equalsIgnoreCase("")) && SmsPortFlag == 0){
							 	CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:" + strIPOverSMS + ": Port :"+SmsPort+":");
							 	CPISIOInterface.ISDeleteVolBlock_MT(m_sVolumeId,m_sHomeSite.value,nVolBlockId,m_strDefVolumePath.value,strIPOverSMS,SmsPort,(short)-1,(short)-1,strVersion);
							} else {
								CPISIOInterface.ISDeleteVolBlock_MT(m_sVolumeId,m_sHomeSite.value,nVolBlockId,m_strDefVolumePath.value,m_strIP.value,m_nPort.value,(short)-1,(short)-1,strVersion);
		            }
					    }
					    catch(JPISException e1)
						{								    	
					    	CPISGeneral.ErrorLog_MT(1,e1.m_nError,"AddDocument_MT/DeleteVolume_MT","ISDeleteVolBlock failed for VolBlockId = " + nVolBlockId + " "+e1.m_strMsg,false,null);
						}			
				        String errorMsg = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + e.errorMsg;
					    if (CPISJtsConnectionFlag == 1)
					    	conn.NGOCloseConnection();
		            	throw new JPISException(errorCode,errorMsg);
					}
		    	}
		    }

		    // Reaching this point clears the shared retry counter, so the next failure starts
		    // again from zero.
		    CImageServer.count=0;
			docRecovery.m_nDocIndex = nDocIndex.value;
			docRecovery.m_nDocSize = nSourceLen;
			
			// Write Document Over To Volblock Files On SMS
			try 
			{	String strIPOverSMS="";
				String strPort="";
				short SmsPort=0;
				int SmsPortFlag=0;
			//	 Read IP & Port For SMS
            	strIPOverSMS=CImageServer.readIniForSMS("SMSIp",m_sHomeSite.value,caName);
                strPort=CImageServer.readIniForSMS("SMSPort",m_sHomeSite.value,caName);	                 
                try{
                	SmsPort=Short.parseShort(strPort);
                }catch(NumberFormatException NumEx){
                	SmsPortFlag=1;
                }
            	if(!(strIPOverSMS.equalsIgnoreCase("")) && !(strPort.equalsIgnoreCase("")) && SmsPortFlag == 0){
            		CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:" + strIPOverSMS + ": Port :"+SmsPort+":");
                	CPISIOInterface.ISAddDoc_MT(m_sVolumeId,m_sHomeSite.value,nVolBlockId,m_strDefVolumePath.value,docRecovery,recoverData,fileName,m_sOffset.value,strIPOverSMS,SmsPort,strVersion);
            	} else {
            		CPISIOInterface.ISAddDoc_MT(m_sVolumeId,m_sHomeSite.value,nVolBlockId,m_strDefVolumePath.value,docRecovery,recoverData,fileName,m_sOffset.value,m_strIP.value,m_nPort.value,strVersion);
            	}
	    }
		catch(JPISException e)
		{ 
			// Writing the file failed, so the document entry the server already reserved is
			// removed. Errors from that removal are only logged, and the original exception is
			// rethrown.
			try
		    {
				conn.NGOISDeleteDoc(caName,m_sVolumeId,nDocIndex.value,status);
			    if (status.value != 0)
			    {
			    	CPISGeneral.ErrorLog_MT(2,status.value,"AddDocument_MT/NGOISDeleteDoc",status.errorMsg,false,null);
			    }
			}
			catch(JtsException je)
			{
	    		int errorCode = je.getErrorCode();
			    CPISGeneral.ErrorLog_MT(5,errorCode,"AddDocument_MT/NGOISDeleteDoc",je.errorMsg,false,null);
			}
			if (CPISJtsConnectionFlag == 1)
				conn.NGOCloseConnection();
			throw e;
		 }
		 // The output index is filled in before replication. A caller that catches a later
		 // replication error still gets the stored document's volume and index.
		 index.m_sVolumeId = m_sVolumeId;
		 index.m_nDocIndex = nDocIndex.value;
		     
		 // Replicate type 'L' ends the add here, with no site lookup and no replication.
		 if(m_cReplicateType.value == 'L')
	     {
			if (CPISJtsConnectionFlag == 1)
				conn.NGOCloseConnection();
         	 return;
	     }
		     
		 try
		 {
			 conn.NGOISGetSitesForAllVolumes(caName,vctSiteInfo,status);
			 if (status.value != 0)
		     {
				CPISGeneral.ErrorLog_MT(2,status.value,"AddDocument_MT/NGOISGetSitesForAllVolumes",status.errorMsg,false,null);
				if (CPISJtsConnectionFlag == 1)
					conn.NGOCloseConnection();
				throw new JPISException(status.value,status.errorMsg);
		      }
		 }
		 catch(JtsException e)
		 {
			 int errorCode = e.getErrorCode();
			 CPISGeneral.ErrorLog_MT(5,errorCode,"AddDocument_MT/NGOISGetSitesForAllVolumes",e.errorMsg,false,null);
	         String errorMsg = "AddDocument_MT/NGOISGetSitesForAllVolumes : " + e.errorMsg;
	         if (CPISJtsConnectionFlag == 1)
	        	 conn.NGOCloseConnection();
			 throw new JPISException(errorCode,errorMsg);
		 }
	
		 CPISGeneral.PrepareSitesForVolume(vctSiteInfo,siteTable);
			
		 // get corresponding sites for specified volume
		 Vector tempVctSites = (Vector)siteTable.get(new Short(m_sVolumeId));
		 int nTotalSites=0;
		 if(tempVctSites==null)
	     {
			 
	    	 if (CPISJtsConnectionFlag == 1)
	    		 conn.NGOCloseConnection();
		 	return;
	     }
		 else
		 {
			if((nTotalSites=tempVctSites.size())==0)
			{
				
				if (CPISJtsConnectionFlag == 1)
					conn.NGOCloseConnection();
			   	 return;
			}
		 }
	
		 JPDBISSite[] pSiteInfo = new JPDBISSite[nTotalSites];
		 
		 if(tempVctSites != null)
		 {
			 nTotalSites=tempVctSites.size();
			 JPDBISSite temp[] = new JPDBISSite[nTotalSites];
			 // get corresponding sites for a given Volume Id
			 pSiteInfo = new JPDBISSite[nTotalSites];
			 tempVctSites.copyInto(temp);
			 for(int i=0;i<nTotalSites;i++)
			 {
				pSiteInfo[i] = temp[i];
			 }
		 }
		 
		 // one document replication status entry per site, not yet replicated
		 JPISDocRepStat [] DocRStat = new JPISDocRepStat[nTotalSites];
		 // Every site starts with a status of not replicated.
		 for(int inc = 0 ; inc < nTotalSites ; inc++)
		 {
			 DocRStat[inc] = new JPISDocRepStat();
			 DocRStat[inc].m_sSiteId = pSiteInfo[inc].m_nId;
			 DocRStat[inc].m_bDocStatus = false;
		 }
	
		 // construct a CPISReplication with the document details of the home site; those details
		 // and the thread group are static, so one addition at a time sets them up and waits
		 synchronized (CPISReplication.class) {
		 new CPISReplication(conn, caName, m_sVolumeId, nDocIndex.value, nSourceLen,m_sHomeSite.value, indexData, docRecovery, recoverData, fileName,null,1);
		
		 // create a thread for each site
		 JPISBoolean IsApplyError  = new JPISBoolean(false);
		 for(int inc = 0 ; inc < nTotalSites ; inc++)
		 {
			// Every site thread shares IsApplyError, and any one of them may set it.
			new CPISReplication(conn,
							DocRStat[inc].m_sSiteId, //Id
							pSiteInfo[inc].m_strPath, //Path
							pSiteInfo[inc].m_nPortId, //Port
							IsApplyError).start();
				
		 }
		 // This polls once a second until the thread group, which holds this call's threads, is
		 // empty.
		 while (true)
		 {
			 if ((CPISReplication.replicationGroup.activeCount()) == 0)
			 {
				 //All the threads have finished			
				 break;
			 }
			 else
			 {
				 //Active threads are available, so wait some time
				 try
				 {
					 Thread.sleep(1000);
				 }
				 catch(Exception e)
				 {
					 e.printStackTrace();
				 }
			 }
		 }
		 	if (CPISJtsConnectionFlag == 1)
		     	conn.NGOCloseConnection();
		 	CPISJtsConnectionFlag = 0;
			    
			// The document stays stored at the home site. This error only reports that replication
			// to at least one site failed.
			if (IsApplyError.getValue())
			{
			    JPISException je = new JPISException(-6025,"Error in document addition");
			    CPISGeneral.ErrorLog_MT(3,-6025,"AddDocument_MT","Error in document addition",false,null);
			    if (CPISJtsConnectionFlag == 1)
			    	conn.NGOCloseConnection();
			    throw je;
			}
			if (CPISJtsConnectionFlag == 1)
		     	conn.NGOCloseConnection();
		 }
		}



	/**
	 *  Adds a document to the file system of the given volume and, unless the volume
	 *  is not replicated, replicates it to the other sites of the volume. <br>
	 */

	static public void AddDocument_MT(JtsConnection hSock, String strHostName, short sPortId,
									 String strCabinetName, short sVolumeId, String strFileName,
									 JPDBRecoverDocData DocData, String strDocTypeName,
									 String strConnectionType, JPISIsIndex NewIsIndex)throws JPISException{
		Vector vSites = new Vector();
		Vector allSites = new Vector();
		JtsImgSrvr m_PISServer = null;
		boolean bNGOCall = false;
		int nNoOfThreads = -1;
		boolean bAppServerConnection = false;
		Hashtable tSiteTable = new Hashtable();
		String strEncoding = CImageServer.ISEncoding;

				// Either an open socket or a host name is enough; only both being null is
				// rejected.
				if ((hSock == null) && (strHostName == null)) {
					CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
					throw new JPISException(-6001, "AddDocument_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
				}

				if ((sPortId < 0) || (sPortId > 65535)) {
					CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid PortId specified.", false, null);
					throw new JPISException(-6001, "AddDocument_MT : Invalid PortId : "+sPortId+" specified.");
				}

				if (strCabinetName == null) {
					CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid cabinet name specified.", false, null);
					throw new JPISException(-6001, "AddDocument_MT : Invalid Cabinet Name : "+strCabinetName+" specified.");
				}

				if (sVolumeId <= 0) {
					CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid VolumeId specified.", false, null);
					throw new JPISException(-6001, "AddDocument_MT : Invalid Volume ID : "+sVolumeId+" specified.");
				}

				if (strDocTypeName == null) {
					// A missing document type is sent to the server as an empty string.
					strDocTypeName = "";
				}
			int nDocSize = 0;

				if (strFileName == null) {
					CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Filename specified.", false, null);
					throw new JPISException(-6001, "AddDocument_MT : Invalid File Name : "+strFileName+" specified.");
				}

				if(NewIsIndex == null) {
					CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For NewIsIndex:NULL specified.", false, null);
					throw new JPISException(-6001, "AddDocument_MT : Invalid Output Parameter For NewIsIndex : "+NewIsIndex+" specified.");
				}

				// The size is taken as an int. An empty file, or one too large for an int, is
				// rejected with -7000, and a missing path or a directory with -6004.
				try {
					File objTempFile = new File(strFileName);
					if (objTempFile.isFile()) {
						nDocSize = objTempFile.length() > Integer.MAX_VALUE ? 0 : (int)objTempFile.length();
						if (nDocSize == 0) {
							CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", "Unable to find the size of source file."+strFileName, false, null);
							throw new JPISException(-7000, "AddDocument_MT : Unable to find the size of source file : "+strFileName);
						}
					}else {
						CPISGeneral.ErrorLog_MT(4, -6004, "AddDocument_MT", "Specified file "+strFileName+" not found.", false, null);
						throw new JPISException(-6004, "AddDocument_MT : Specified File : "+strFileName+" not found.");
					}
				} catch (NullPointerException e) {
					CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "FileName cannot be NULL.", false, null);
					throw new JPISException(-6001, "AddDocument_MT : FileName cannot be NULL.");
				}catch (SecurityException e) {
						String errormessage = e.getMessage();
						CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", errormessage, false, null);
						throw new JPISException(-7000, "AddDocument_MT : "+errormessage);
				}

                // A null or empty connection type, or "JTS" in any case, selects a direct socket
                // connection. Any other value goes through the application server.
                if ((strConnectionType == null) || strConnectionType.equalsIgnoreCase("JTS") || strConnectionType.equalsIgnoreCase("")){
					bAppServerConnection =  false;
				}
				else{
					bAppServerConnection = true;
				}

				if (bAppServerConnection){
					// With no application servers configured, a connection is made only when JNDI
					// is enabled; otherwise there is no transaction server to reach.
					if (CImageServer.AppServers.isEmpty()){
						if (CImageServer.IsJNDI) {
							try {
								m_PISServer = new JtsImgSrvr(strEncoding);
								bNGOCall = true;
								m_PISServer.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
																CImageServer.ISLookupBean);
							} catch (JtsException objJtsException) {
								// bNGOCall is true only when this method opened the connection
								// itself, and only then is it closed here. A caller-supplied hSock
								// is never closed.
								if (bNGOCall) m_PISServer = null;
								int nJtsError = objJtsException.getErrorCode();
								CPISGeneral.ErrorLog_MT(5, nJtsError, "AddDocument_MT", objJtsException.errorMsg, false, null);
								throw new JPISException(nJtsError, "AddDocument_MT : "+objJtsException.errorMsg);
							}
						}else{
							CPISGeneral.ErrorLog_MT(3, -6003, "AddDocument_MT", "No connection with Transaction Server", false, null);
							throw new JPISException(-6003, "AddDocument_MT : No connection with Transaction Server");
						}
					}else{
						try {
							m_PISServer = new JtsImgSrvr(strEncoding);
							bNGOCall = true;
							m_PISServer.NGOConnectToServer(strHostName);
						} catch (JtsException objJtsException) {
							if (bNGOCall) m_PISServer = null;
							int nJtsError = objJtsException.getErrorCode();
							CPISGeneral.ErrorLog_MT(5, nJtsError, "AddDocument_MT", objJtsException.errorMsg, false, null);
							throw new JPISException(nJtsError, "AddDocument_MT : "+objJtsException.errorMsg);
						}
					}
				}else{
					if (hSock == null) {
						try {
							bNGOCall = true;
							m_PISServer = new JtsImgSrvr(strEncoding);
							m_PISServer.NGOConnectToServer(strHostName, sPortId, 0);
						} catch (JtsException objJtsException) {
							if (bNGOCall) m_PISServer = null;
							int nJtsError = objJtsException.getErrorCode();
							CPISGeneral.ErrorLog_MT(5, nJtsError, "AddDocument_MT", objJtsException.errorMsg, false, null);
							throw new JPISException(nJtsError, "AddDocument_MT : "+objJtsException.errorMsg);
						}
					}else {
						bNGOCall = false;
						// Wraps the caller's socket; the caller keeps ownership of it.
						m_PISServer = new JtsImgSrvr(hSock, strEncoding);
					}
				}
				// Output holders, filled by NGOISAddDocument and refilled on each block-creation
				// retry.
				JPISRecoverVolBlock VolBlock = new JPISRecoverVolBlock();
				JPISRecoverDoc m_objIsRecoverDoc = new JPISRecoverDoc();
				JPDBInteger nDocOffset = new JPDBInteger();
				JPDBInteger nDocIdx = new JPDBInteger();
				JPDBShort sVolBlock = new JPDBShort();
				JPDBString strVolBlockPath = new JPDBString();
				JPDBString strVolumeName = new JPDBString();
				JPDBShort sVolBlockSize = new JPDBShort();
				JPDBChar cReplicateType = new JPDBChar();
				JPDBShort sHomeSiteId = new JPDBShort();
				JPDBString strSMSHostAddress = new JPDBString();
				JPDBShort sSMSPortId = new JPDBShort();
				JPDBInteger nAddDocError = new JPDBInteger();
				try {
					m_PISServer.NGOISAddDocument(strCabinetName,sVolumeId,nDocSize,strDocTypeName,nDocIdx,sVolBlock,strVolBlockPath,
										nDocOffset,strVolumeName,sVolBlockSize,cReplicateType,sHomeSiteId, strSMSHostAddress,
										sSMSPortId, nAddDocError);
					// 60040 is not treated as a failure here; it leads into the block-creation
					// loop below.
					if ((nAddDocError.value != 0) && (nAddDocError.value != 60040)) {
						CPISGeneral.ErrorLog_MT(2, nAddDocError.value, "AddDocument_MT/NGOISAddDocument", nAddDocError.errorMsg, false, null);
						if (bNGOCall) m_PISServer.NGOCloseConnection();
						throw new JPISException(nAddDocError.value, "AddDocument_MT/NGOISAddDocument : "+nAddDocError.errorMsg);
					}
				} catch (JtsException objJtsException) {
					int nJtsError = objJtsException.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, nJtsError, "AddDocument_MT/NGOISAddDocument", objJtsException.errorMsg, false, null);
					if (bNGOCall) m_PISServer.NGOCloseConnection();
					throw new JPISException(nJtsError, "AddDocument_MT/NGOISAddDocument : "+objJtsException.errorMsg);
				}

				// Block that will receive the file unless a new block has to be created.
				short nTempVolBlockId = sVolBlock.value;

				// 60040: the volume block is full, so a new block is created and the addition is retried
				if (nAddDocError.value == 60040) {

					do {
						VolBlock.m_sHomeSite = sHomeSiteId.value;
						VolBlock.m_strDefVolumePath = strVolBlockPath.value;
						VolBlock.m_strVolumeName = strVolumeName.value;
						VolBlock.m_sVolBlockSize = sVolBlockSize.value;
						VolBlock.m_cReplicateType = cReplicateType.value;
						VolBlock.m_strVolBlockPath = strVolBlockPath.value;
						boolean portConvertionfailed = false;
						short ISMSPortNo = 0;
						String smsIp = "";
						String smsPort = "";
						try{
							// SMS host and port are read per home site from the ini file. The
							// address returned by the server is used instead when either value is
							// blank or the port does not parse as a short, so "40000" falls back.
							smsIp = CImageServer.readIniForSMS("SMSIp",sHomeSiteId.value,strCabinetName);
							smsPort = CImageServer.readIniForSMS("SMSPort",sHomeSiteId.value,strCabinetName);

							try{
								ISMSPortNo = Short.parseShort(smsPort);
							}catch(NumberFormatException nfe) {
								portConvertionfailed = true;
							}

							if (((smsIp.equalsIgnoreCase(""))) || ((smsPort.equalsIgnoreCase(""))) || (portConvertionfailed)){
								CPISIOInterface.ISCreateIntermediateVolBlock_MT(sVolumeId, sHomeSiteId.value, VolBlock, strSMSHostAddress.value,
										sSMSPortId.value, sVolBlock.value, VERSION3_5);
							}else{
								CPISGeneral.ErrorLog(6, 0, "RegisterConnection","Connecting to SMS using IP:"+smsIp+": Port :"+(ISMSPortNo)+":");
								CPISIOInterface.ISCreateIntermediateVolBlock_MT(sVolumeId, sHomeSiteId.value, VolBlock, smsIp,
																			ISMSPortNo, sVolBlock.value, VERSION3_5);
							}
						}catch(JPISException excISException){
							// Closes this call's own connection, then retries the whole addition
							// by recursion while the static, process-wide CImageServer.count is
							// below 5. This call either rethrows once the count reaches 5, which
							// starts it again from 0, or returns, leaving the result to the
							// recursive call.
							if (bNGOCall) m_PISServer.NGOCloseConnection();
							if(((excISException.m_nError == -10156) || (excISException.m_strMsg == excISException.m_strMsg)) && (CImageServer.count < 5)){
								CImageServer.count ++;
								AddDocument_MT(hSock, strHostName, sPortId, strCabinetName, sVolumeId, strFileName, DocData, strDocTypeName,strConnectionType,NewIsIndex);
							}
							if(CImageServer.count >= 5){
								CImageServer.count = 0;
								throw excISException;
							}else{
								return;
							}
						}

						// The block created above is passed in as nTempVolBlockId, and sVolBlock
						// gets a fresh holder for the block the server returns.
						nTempVolBlockId = sVolBlock.value;
						sVolBlock = new JPDBShort();
						try {
							m_PISServer.NGOISAddDocWithVolBlockCreation(strCabinetName,sVolumeId,nDocSize,strDocTypeName,
																			nTempVolBlockId,nDocIdx,sVolBlock,strVolBlockPath,
																			nDocOffset,strVolumeName,sVolBlockSize,cReplicateType,
																			sHomeSiteId,strSMSHostAddress,sSMSPortId,nAddDocError);
							if ((nAddDocError.value != 0) && (nAddDocError.value != 60040)) {
								CPISGeneral.ErrorLog_MT(2, nAddDocError.value , "AddDocument_MT/NGOISAddDocWithVolBlockCreation", nAddDocError.errorMsg, false, null);
								if (bNGOCall) m_PISServer.NGOCloseConnection();
								throw new JPISException(nAddDocError.value, "AddDocument_MT/NGOISAddDocWithVolBlockCreation : "+nAddDocError.errorMsg);
							}
						} catch (JtsException objJtsException) {
							int nJtsError = objJtsException.getErrorCode();
							CPISGeneral.ErrorLog_MT(5, nJtsError, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", objJtsException.errorMsg, false, null);
							// The intermediate block just created is deleted again. A failed
							// delete is only logged, and the server error is what gets thrown.
							try {
							       	if (((smsIp.equalsIgnoreCase(""))) || ((smsPort.equalsIgnoreCase(""))) || (portConvertionfailed)){
											  CPISIOInterface.ISDeleteVolBlock_MT(sVolumeId,sHomeSiteId.value,nTempVolBlockId,strVolBlockPath.value,strSMSHostAddress.value,
								       							sSMSPortId.value,(short) -1,(short) -1,VERSION3_5);
									  }else{
								    				CPISGeneral.ErrorLog(6, 0, "RegisterConnection","Connecting to SMS using IP:"+smsIp+": Port :"+(ISMSPortNo)+":");
										   			CPISIOInterface.ISDeleteVolBlock_MT(sVolumeId,sHomeSiteId.value,nTempVolBlockId,strVolBlockPath.value,
								   							smsIp, ISMSPortNo,(short) -1,(short) -1,VERSION3_5);
									   	}
							} catch (JPISException objISException) {
								CPISGeneral.ErrorLog_MT(1, objISException.m_nError, "AddDocument_MT/DeleteVolume_MT",
												"ISDeleteVolBlock failed for VolBlockId = "+nTempVolBlockId+" "+objISException.m_strMsg, false, null);
							}
							if (bNGOCall) m_PISServer.NGOCloseConnection();
							throw new JPISException(nJtsError, "AddDocument_MT/NGOISAddDocWithVolBlockCreation : "+objJtsException.errorMsg);
						}
					} while (nAddDocError.value == 60040);

				}
				// Resets the retry counter only after the server has accepted the addition.
				CImageServer.count =0;

				m_objIsRecoverDoc.m_nDocIndex = nDocIdx.value;
				m_objIsRecoverDoc.m_nDocSize = nDocSize;

				try {
					short ISMSPortNo = 0;
                    boolean portConvertionfailed = false;
                    String smsIp =  CImageServer.readIniForSMS("SMSIp",sHomeSiteId.value,strCabinetName);
			        String smsPort =  CImageServer.readIniForSMS("SMSPort",sHomeSiteId.value,strCabinetName);

			        try{
						  	ISMSPortNo = Short.parseShort(smsPort);
			        }catch(NumberFormatException nfe) {
					       portConvertionfailed = true;
			        }

					if (((smsIp.equalsIgnoreCase(""))) || ((smsPort.equalsIgnoreCase(""))) || (portConvertionfailed)){

							// The file goes to nTempVolBlockId. When no 60040 occurred, this is
							// the block from NGOISAddDocument. Otherwise it is the block id passed
							// to the last NGOISAddDocWithVolBlockCreation call.
							CPISIOInterface.ISAddDoc_MT(sVolumeId, sHomeSiteId.value, nTempVolBlockId, strVolBlockPath.value, m_objIsRecoverDoc, DocData, strFileName, nDocOffset.value, strSMSHostAddress.value, sSMSPortId.value, VERSION3_5);
					  }else{
									CPISGeneral.ErrorLog(6, 0, "RegisterConnection","Connecting to SMS using IP:"+smsIp+": Port :"+(ISMSPortNo)+":");
									CPISIOInterface.ISAddDoc_MT(sVolumeId, sHomeSiteId.value, nTempVolBlockId, strVolBlockPath.value, m_objIsRecoverDoc, DocData, strFileName, nDocOffset.value, smsIp, ISMSPortNo, VERSION3_5);
					   }
				} catch (JPISException objISException) {
					// Rolls back the server-side document entry when the file could not be
					// written. Errors from that delete are only logged, and the write error is
					// rethrown.
					try {
						m_PISServer.NGOISDeleteDoc(strCabinetName,sVolumeId,nDocIdx.value,nAddDocError);
						if (nAddDocError.value != 0)
							CPISGeneral.ErrorLog_MT(2, nAddDocError.value , "AddDocument_MT/NGOISDeleteDoc", nAddDocError.errorMsg, false, null);
					} catch (JtsException objJtsException) {
						CPISGeneral.ErrorLog_MT(5, objJtsException.getErrorCode(), "AddDocument_MT/NGOISDeleteDoc", objJtsException.errorMsg, false, null);
					}
					if (bNGOCall) m_PISServer.NGOCloseConnection();
					throw objISException;
				}
				// NewIsIndex is filled before replication, so a caller still gets the index when
				// replication later fails with -6025.
				NewIsIndex.m_sVolumeId = sVolumeId;
				NewIsIndex.m_nDocIndex = nDocIdx.value;
				// 'L' means the volume is not replicated, so the work ends after the local write.
				if (cReplicateType.value == 'L') {
					if (bNGOCall) m_PISServer.NGOCloseConnection();
					return;
				}else {
					try {
						m_PISServer.NGOISGetSitesForAllVolumes(strCabinetName,allSites,nAddDocError);
						if (nAddDocError.value!= 0) {
							CPISGeneral.ErrorLog_MT(2, nAddDocError.value , "AddDocument_MT/NGOISGetSitesForAllVolumes", nAddDocError.errorMsg, false, null);
							if (bNGOCall) m_PISServer.NGOCloseConnection();
							throw new JPISException(nAddDocError.value, nAddDocError.errorMsg);
						}
					} catch (JtsException objJtsException) {
						int nJtsError = objJtsException.getErrorCode();
						CPISGeneral.ErrorLog_MT(5, nJtsError, "AddDocument_MT/NGOISGetSitesForAllVolumes", objJtsException.errorMsg, false, null);
						if (bNGOCall) m_PISServer.NGOCloseConnection();
						throw new JPISException(nJtsError, "AddDocument_MT/NGOISGetSitesForAllVolumes : "+objJtsException.errorMsg);
					}


					// Groups all sites by volume id, with Short keys mapping to Vectors of
					// JPDBISSite.
					CPISGeneral.PrepareSitesForVolume(allSites,tSiteTable);

					vSites = (Vector) tSiteTable.get(new Short(sVolumeId));
					// A volume with no other sites needs no replication.
					if ((vSites == null) || (vSites.size() == 0))  {
						if (bNGOCall) m_PISServer.NGOCloseConnection();
						return;
					}

					nNoOfThreads = vSites.size();
					JPDBISSite DestSiteArray[] = new JPDBISSite[nNoOfThreads];
					if (vSites != null) {
						nNoOfThreads = vSites.size();
						DestSiteArray = new JPDBISSite[nNoOfThreads];
						vSites.copyInto(DestSiteArray);
					}
					JPISDocRepStat[] docRepDetails = new JPISDocRepStat[nNoOfThreads];


					// One status entry per destination site, initially marked as not done.
					for(int i=0; i<nNoOfThreads; i++){
						docRepDetails[i] = new JPISDocRepStat();
						docRepDetails[i].m_sSiteId = DestSiteArray[i].m_nId ;
						docRepDetails[i].m_bDocStatus = false;
					}

					// The document details and the thread group are static, so one addition at a
					// time sets them up and waits for its threads.
					synchronized (CPISReplication.class) {
					CPISReplication objPrimarySite = new CPISReplication(m_PISServer,strCabinetName,sVolumeId,nDocIdx.value,nDocSize,
							sHomeSiteId.value,strDocTypeName,m_objIsRecoverDoc,DocData,strFileName,null,1);
					JPISBoolean ISTransFail = new JPISBoolean(false);
						// One thread per destination site. All threads share ISTransFail, and any
						// of them may set it.
						for(int i = 0; i < nNoOfThreads; i ++)
							new CPISReplication(m_PISServer,docRepDetails[i].m_sSiteId, DestSiteArray[i].m_strPath, DestSiteArray[i].m_nPortId, ISTransFail).start();
							// wait until all replication threads have finished
							while (CPISReplication.replicationGroup.activeCount() != 0){
								// Polls once a second until the static replicationGroup, which
								// holds this call's threads, has no live threads.
								try{
									Thread.sleep(1000);
								}catch (Exception e) {e.printStackTrace();}
							}

						if (bNGOCall) m_PISServer.NGOCloseConnection();
						bNGOCall = false;
						// A failure at any site is reported as -6025 only after all threads have
						// finished. The document stays added at the home site.
						if(ISTransFail.getValue()){
							JPISException objISExcp = new JPISException(-6025, "Error in document addition");
							CPISGeneral.ErrorLog_MT(3, -6025, "AddDocument_MT","Error in document addition", false, null);
								if (bNGOCall) m_PISServer.NGOCloseConnection();
								throw objISExcp;
						}
						if (bNGOCall) m_PISServer.NGOCloseConnection();
						return;
					}
				}
	}


  
  /**
   * Public Method GetDocInFile_MT. It returns documnet from IS onto file. If an exception occurs ,
   * a JPISException is thrown.
   * @param m_nSocketHandle Connection already present to the Transaction Server. Null if no connection is present.
   * @param serverName Host name of the Transaction Server. Null if no connection is present.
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
   public static void GetDocInFile_MT(JtsConnection m_nSocketHandle,String serverName,short m_nPortId,
			      String cabinetName, short m_sSiteId, short  m_sVolumeId,
			      int m_nDocIndex, String  m_szUserName, String fileName,JPDBString siteName)
   throws JPISException
   {
   time1 = System.currentTimeMillis();
     JPISIsIndex obj=new JPISIsIndex();
     boolean bConn = false;
       JtsImgSrvr isServer=null;
     //----------- Code for checking the input parameters-----------
     String encoding = CImageServer.ISEncoding;
     // Checks run in this order and stop at the first failure: connection, port, cabinet, volume,
     // site, doc index, output holder. Each failure is logged and thrown with -6001.
     if(m_nSocketHandle==null && serverName==null)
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
		 m_szUserName="";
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
		// When JNDI is configured it takes precedence: m_nSocketHandle and serverName are then
		// not used for connecting, although one of them must still be non-null to pass the first
		// check.
		if(CImageServer.IsJNDI)
		{
		    try{
		    isServer = new JtsImgSrvr(encoding);
		    isServer.NGOConnectToServer(CImageServer.ISProviderURL,
				CImageServer.ISJndiContextFactory,
				CImageServer.ISLookupBean);
			bConn=true;
			}
			catch(JtsException jfe)
			{
		      	  isServer = null; 
			  int errorcode= jfe.getErrorCode();
			  CPISGeneral.ErrorLog_MT(5,errorcode, "GetDocInFile_MT", jfe.errorMsg , false, null); 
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
			// connection opened from serverName and m_nPortId.
			if(m_nSocketHandle==null)
			{
				try{
				   isServer = new JtsImgSrvr(encoding);
				   isServer.NGOConnectToServer(serverName,m_nPortId,0); 
				   bConn=true;
				}
				catch(JtsException jfe) {
					 isServer = null; 
					 int errorcode= jfe.getErrorCode();
					 CPISGeneral.ErrorLog_MT(5,errorcode, "GetDocInFile_MT", jfe.errorMsg , false, null); 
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
			    isServer = new JtsImgSrvr(m_nSocketHandle,encoding);
				
				}
		}
		
	      JPDBInteger nLocation = new JPDBInteger();
	      JPDBShort nDocType = new JPDBShort();
	      JPDBString szBlockPath = new JPDBString();
	      JPDBInteger nOffset = new JPDBInteger();
	      JPDBInteger nFileSize = new JPDBInteger();
	      JPDBShort nExtLength = new JPDBShort();
	      JPDBShort nSMSPortId = new JPDBShort();
	      JPDBShort nSMSSiteId = new JPDBShort();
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
				    nLocation, nDocType, szBlockPath,
				    nOffset,nFileSize,siteName,
				    nSMSSiteId,nSMSServerIp,nSMSPortId,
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
		
		CPISGeneral.ErrorLog_MT(5, errorcode, "GetDocInFile_MT", jfe.errorMsg, false, null);
		if(bConn)
		  isServer.NGOCloseConnection();
		throw(new JPISException(errorcode, "GetDocInFile_MT : "+jfe.errorMsg));
	      }
	      
	      // The read starts past the extension, e.g. an offset of 1000 with an extension length of
	      // 24 reads from 1024.
	      nOffset.value += nExtLength.value ;
          
		try
		{      
	    boolean bSMSBreakup = false;
	    short sSMSPortNo=0;
          // An SMS address configured for the cabinet takes precedence over the one returned by the server
          String szIsSMSIP = CImageServer.readIniForSMS("SMSIp", nSMSSiteId.value,  cabinetName);
	    String sSMSPort = CImageServer.readIniForSMS("SMSPort", nSMSSiteId.value,  cabinetName);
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
                   CPISIOInterface.ISGetRemoteDocInFile_MT(obj, nSMSSiteId.value,
                                          szIsSMSIP, sSMSPortNo,
                                          nDocType.value, szBlockPath.value, nFileSize.value,
                                          nOffset.value, fileName, chFileMoved.value,
                                          flag.value, szDoc.value);
		time5 = System.currentTimeMillis();	
              }
              else
              {
            	CPISIOInterface.ISGetRemoteDocInFile_MT(obj, nSMSSiteId.value, 
                                            nSMSServerIp.value, 
                                            nSMSPortId.value, nDocType.value,
                                            szBlockPath.value, nFileSize.value, nOffset.value,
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
   * @param serverName Host name of the Transaction Server. Null if no connection is present.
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
  public static void GetDocattrib_MT(JtsConnection m_nSocketHandle,String serverName,short m_nPortId,
			      String cabinetName, short  m_sSiteId, short  m_sVolumeId,
			      int m_nDocIndex, String  m_szUserName,
			      JPDBString sz_SiteName ,
			      JPDBShort  sDocType,
			      JPDBShort  sSMSPortId,
			      JPDBShort  sSMSSiteId,
			      JPDBShort  sHeaderLength,
			      JPDBShort  sNoObjectDoc,
			      JPDBString  szBlockPath,
			      JPDBString  sz_SMSServerIP,
			      JPDBString  szDocName,
			      JPDBShort  ListPort,
			      JPDBInteger nLocation,
			      JPDBInteger nFileOffset,
			      JPDBInteger nErrorCode,
			      JPDBInteger nFileSize,
			      JPDBShort nUserName) 
   throws JPISException
  {
    boolean bConn = false;
      JtsImgSrvr isServer=null;
     String encoding = CImageServer.ISEncoding;
    //-----------------CODE FOR CHECKING INPUT PARAMETERS -------------------------------------------
    
     if(m_nSocketHandle==null && serverName==null)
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
		 m_szUserName="";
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
		    isServer = new JtsImgSrvr( encoding);
		    isServer.NGOConnectToServer(CImageServer.ISProviderURL,
				CImageServer.ISJndiContextFactory,
				CImageServer.ISLookupBean);
			bConn= true;
					}	
			catch(JtsException jfe) {
					isServer = null; 
                    int errorcode= jfe.getErrorCode();
			        CPISGeneral.ErrorLog_MT(5,errorcode, "GetDocattrib_MT", jfe.errorMsg , false, null); 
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
					isServer = new JtsImgSrvr( encoding );
					    isServer.NGOConnectToServer(serverName,m_nPortId,0); 
					    bConn = true;
					}
                	catch(JtsException jfe)
					{
						isServer = null;
                   		 int errorcode= jfe.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,errorcode, "GetDocattrib_MT", jfe.errorMsg , false, null); 
                                                
                    		throw(new JPISException(errorcode,"GetDocattrib_MT : "+
                             	 	jfe.errorMsg));
					}
				}
				else
				{
                        isServer = new JtsImgSrvr(m_nSocketHandle,encoding);
				   }
			}
			try
			{	
                // All attribute values are returned through the passed holders. Nothing is
                // returned when nErrorCode is non-zero, because an exception is thrown instead.
                isServer.NGOISGetDocument(cabinetName, m_sVolumeId,m_sSiteId,m_nDocIndex,
								  m_szUserName,nLocation, sDocType,
								  szBlockPath,nFileOffset,nFileSize,
								  sz_SiteName,sSMSSiteId,sz_SMSServerIP,
								  sSMSPortId,szDocName,
								  sHeaderLength,sNoObjectDoc,ListPort,nUserName,nErrorCode );
    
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
                        	CPISGeneral.ErrorLog_MT(5,errorcode, "GetDocattrib_MT", jfe.errorMsg , false, null); 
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
   * @param nSMSPortId The portid of the SMS. Input.
   * @param nSMSSiteId The site id of the SMS. Input.
   * @param szFileName Actual file name of the document in IS. Input.
   * @param szSMSServerIP The IP of the SMS server. Input.
   * @param szDoc Document value passed on to the SMS. Input.
   * @param flag Flag passed on to the SMS. Input.
   * @param nOffset Offset of the document. The extension size is added to it.
   * @param nExtSize Extension size added to the offset. Input.
   * @param nFileSize Size of the document. Input.
   * @param Grouping Grouping of the document. Input.
   * @param m_nDocIndex DocIndex Specific to documnet fetched. Input.
   * @exception JPISException Thrown when an error occurs in executing the above method.
   */
   public static void GetDocInFile_MT(short m_sVolumeId, OutputStream stream, JPDBShort nDocType, JPDBShort nSMSPortId,
                  JPDBShort nSMSSiteId, JPDBString szFileName, JPDBString szSMSServerIP, JPDBString szDoc, JPDBShort flag,
                  JPDBInteger nOffset, JPDBShort nExtSize, JPDBInteger nFileSize, JPDBShort Grouping,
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
    nOffset.value += nExtSize.value ;
    CPISIOInterface.ISGetRemoteDocInFile_MT(obj, nSMSSiteId.value,
                    szSMSServerIP.value,
                    nSMSPortId.value, nDocType.value, szFileName.value,
                    nFileSize.value, nOffset.value, stream, Grouping.value, flag.value, szDoc.value);
   }

   /**
   * Public Method GetDocInFile_MT. It writes the document, whose attributes were already fetched
   * from IS, onto the passed output stream. The SMS address configured for the cabinet is used
   * when present. If an exception occurs , a JPISException is thrown.
   * @param m_sVolumeId VolumeId Specific to documnet fetched. Input.
   * @param cabinetName Name of the cabinet whose SMS configuration is read. Input.
   * @param stream Output stream to which the content of the document is written. Input.
   * @param nDocType The document type. Input.
   * @param nSMSPortId The portid of the SMS. Input.
   * @param nSMSSiteId The site id of the SMS. Input.
   * @param szFileName Actual file name of the document in IS. Input.
   * @param szSMSServerIP The IP of the SMS server. Input.
   * @param szDoc Document value passed on to the SMS. Input.
   * @param flag Flag passed on to the SMS. Input.
   * @param nOffset Offset of the document. The extension size is added to it.
   * @param nExtSize Extension size added to the offset. Input.
   * @param nFileSize Size of the document. Input.
   * @param Grouping Grouping of the document. Input.
   * @param m_nDocIndex DocIndex Specific to documnet fetched. Input.
   * @exception JPISException Thrown when an error occurs in executing the above method.
   */
   public static void GetDocInFile_MT(short m_sVolumeId, String cabinetName, OutputStream stream, JPDBShort nDocType,
                  JPDBShort nSMSPortId, JPDBShort nSMSSiteId, JPDBString szFileName, JPDBString szSMSServerIP,
                  JPDBString szDoc, JPDBShort flag, JPDBInteger nOffset, JPDBShort nExtSize, JPDBInteger nFileSize,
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
    nOffset.value += nExtSize.value ;
		try
		{
	    boolean bSMSBreakup = false;
	    short sSMSPortNo=0;
          // An SMS address configured for the cabinet takes precedence over the passed one
          String szIsSMSIP = CImageServer.readIniForSMS("SMSIp", nSMSSiteId.value,  cabinetName);
	    String sSMSPort = CImageServer.readIniForSMS("SMSPort", nSMSSiteId.value,  cabinetName);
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
                   CPISIOInterface.ISGetRemoteDocInFile_MT(obj, nSMSSiteId.value,
                                          szIsSMSIP, sSMSPortNo,
                                          nDocType.value, szFileName.value, nFileSize.value,
                                          nOffset.value, stream, Grouping.value,
                                          flag.value, szDoc.value);
		time3 = System.currentTimeMillis();
              }
              else
              {
            	CPISIOInterface.ISGetRemoteDocInFile_MT(obj, nSMSSiteId.value,
                                            szSMSServerIP.value,
                                            nSMSPortId.value, nDocType.value,
                                            szFileName.value, nFileSize.value, nOffset.value,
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
			userInfo = "";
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
				int errCode = NGOe.getErrorCode();
				String errMessage = NGOe.errorMsg;
				CPISGeneral.ErrorLog_MT(5,errCode,"GetDocInFile_MT",errMessage,false,null);
				String strtmp =  "GetDocInFile_MT : " + errMessage;
				throw new JPISException(errCode,strtmp);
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
					int errCode = NGOe.getErrorCode();
					String errMessage = NGOe.errorMsg;
					CPISGeneral.ErrorLog_MT(5,errCode,"GetDocInFile_MT",errMessage,false,null);
					String strtmp =  "GetDocInFile_MT : " + errMessage;
					throw new JPISException(errCode,strtmp);
				}
				time3 = System.currentTimeMillis();
			}
			else
			{
				// Wraps the caller's connection; NGOConnectFlag stays 0, so it is not closed here.
				myNGOImgSrvr = new JtsImgSrvr(connection,charEncoding); 
			}
		}
		JPDBInteger m_pnLocation = new JPDBInteger();
		JPDBShort m_psDocType = new JPDBShort();
		JPDBString m_pszBlockPath = new JPDBString();
		JPDBInteger m_pnObjOffset = new JPDBInteger();
		JPDBInteger m_pnObjLen = new JPDBInteger();
		JPDBInteger status = new JPDBInteger();
		JPDBShort m_pSiteId = new JPDBShort();

		JPDBShort m_pSMSPort = new JPDBShort();

		JPDBString m_pSMSIP = new JPDBString();

		JPISIsIndex ptmpVolIndex = new JPISIsIndex();
		ptmpVolIndex.m_sVolumeId = m_sVolumeId;
		ptmpVolIndex.m_nDocIndex = m_nDocIndex;

		JPDBString m_pszDocName= new JPDBString();
		JPDBShort m_sStubLength = new JPDBShort();
		JPDBShort m_sImgType = new JPDBShort();
		JPDBShort m_sCompression = new JPDBShort();
		JPDBShort m_sCache = new JPDBShort();

		try{
			// Fills the holders with where the document lives: storage site, offset and length,
			// server address, type and compression. siteName receives the site's name.
			myNGOImgSrvr.NGOISGetDocument(cabinetName,m_sVolumeId,siteId,m_nDocIndex,userInfo,m_pnLocation,m_psDocType,m_pszBlockPath,m_pnObjOffset,m_pnObjLen,siteName,m_pSiteId,m_pSMSIP,m_pSMSPort,m_pszDocName,m_sStubLength,m_sImgType,m_sCompression,m_sCache,status);
			if(status.value != 0)
			{
				// A nonzero status is a server-side failure. The JPISException thrown here passes
				// through the JtsException catch below unchanged.
				CPISGeneral.ErrorLog_MT(2,status.value,"GetDocInFile_MT",status.errorMsg,false,null);
				String strtmp =  "GetDocInFile_MT : " + status.errorMsg;
				if (NGOConnectFlag==-1) myNGOImgSrvr.NGOCloseConnection();	
				throw new JPISException(status.value,strtmp);
			}
		}
		catch(JtsException NGOe)
		{
			int errCode = NGOe.getErrorCode();
			String errMessage = NGOe.errorMsg;
			CPISGeneral.ErrorLog_MT(5,errCode,"GetDocInFile_MT",errMessage,false,null);
			String strtmp =  "GetDocInFile_MT : " + errMessage;
			if (NGOConnectFlag==-1) myNGOImgSrvr.NGOCloseConnection();					
			throw new JPISException(errCode,strtmp);
		}
		// The read skips the stub in front of the object. For example, an object at offset 1000
		// with a stub of 24 is read from 1024 for its length.
		int offset = m_pnObjOffset.value + m_sStubLength.value;

		short tmpport=0;
		String tmpip="";
		boolean flag = true;
		try
		{	
			// An SMSIp/SMSPort entry configured for the returned site overrides the address sent
			// back by the server.
			tmpip = CImageServer.readIniForSMS( "SMSIp",m_pSiteId.value,cabinetName) ;
			String tmpportStr = CImageServer.readIniForSMS( "SMSPort",m_pSiteId.value,cabinetName);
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
				CPISIOInterface.ISGetRemoteDocInFile_MT( ptmpVolIndex, m_pSiteId.value, m_pSMSIP.value,m_pSMSPort.value, m_psDocType.value, m_pszBlockPath.value, m_pnObjLen.value, offset, 	outputFile,m_sImgType.value,m_sCompression.value,m_pszDocName.value);
				time5 = System.currentTimeMillis();
			}
			else
			{
				CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tmpip+": Port :"+tmpport+":");
				CPISIOInterface.ISGetRemoteDocInFile_MT( ptmpVolIndex, m_pSiteId.value, tmpip,tmpport, m_psDocType.value, m_pszBlockPath.value, m_pnObjLen.value, offset, 	outputFile,m_sImgType.value,m_sCompression.value,m_pszDocName.value);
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
			userInfo = "";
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
				int errCode = NGOe.getErrorCode();
				String errMessage = NGOe.errorMsg;
				CPISGeneral.ErrorLog_MT(5,errCode,"GetPage_MT",errMessage,false,null);
				String strtmp =  "GetPage_MT : " + errMessage;
				throw new JPISException(errCode,strtmp);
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
					int errCode = NGOe.getErrorCode();
					String errMessage = NGOe.errorMsg;
					CPISGeneral.ErrorLog_MT(5,errCode,"GetPage_MT",errMessage,false,null);
					String strtmp =  "GetPage_MT : " + errMessage;
					throw new JPISException(errCode,strtmp);
				}
				time3 = System.currentTimeMillis();
			}
			else
			{
				// Caller-owned connection; it is never closed by this method.
				myNGOImgSrvr = new JtsImgSrvr(connection,charEncoding); 
			}
		}
		JPDBInteger m_pnLocation = new JPDBInteger();
		JPDBShort m_psDocType = new JPDBShort();
		JPDBString m_pszBlockPath = new JPDBString();
		JPDBInteger m_pnObjOffset = new JPDBInteger();
		JPDBInteger m_pnObjLen = new JPDBInteger();
		JPDBInteger status = new JPDBInteger();
		JPDBShort m_pSiteId = new JPDBShort();

		JPDBShort m_pSMSPort = new JPDBShort();

		JPDBString m_pSMSIP = new JPDBString();
		JPDBString m_pszSiteName = new JPDBString();
		JPISIsIndex ptmpVolIndex = new JPISIsIndex();
		ptmpVolIndex.m_sVolumeId = m_sVolumeId;
		ptmpVolIndex.m_nDocIndex = m_nDocIndex;

		JPDBString m_pszDocName= new JPDBString();
		JPDBShort m_sStubLength = new JPDBShort();
		JPDBShort m_sImgType = new JPDBShort();
		JPDBShort m_sCompression = new JPDBShort();
		JPDBShort m_sCache = new JPDBShort();

		try{
			// The site name is filled into m_pszSiteName, which is not read afterwards.
			myNGOImgSrvr.NGOISGetDocument(cabinetName,m_sVolumeId,siteId,m_nDocIndex,userInfo,m_pnLocation,m_psDocType,m_pszBlockPath,m_pnObjOffset,
									m_pnObjLen,m_pszSiteName,m_pSiteId,m_pSMSIP,m_pSMSPort,m_pszDocName,m_sStubLength,m_sImgType,m_sCompression,m_sCache,status);
			if(status.value != 0)
			{
				CPISGeneral.ErrorLog_MT(2,status.value,"GetPage_MT",status.errorMsg,false,null);
				String strtmp =  "GetPage_MT : " + status.errorMsg;
				// Close before throwing; the JPISException is not caught by the JtsException
				// handler below.
				if (NGOConnectFlag==-1) myNGOImgSrvr.NGOCloseConnection();	
				throw new JPISException(status.value,strtmp);
			}
		}
		catch(JtsException NGOe)
		{
			int errCode = NGOe.getErrorCode();
			String errMessage = NGOe.errorMsg;
			CPISGeneral.ErrorLog_MT(5,errCode,"GetPage_MT",errMessage,false,null);
			String strtmp =  "GetPage_MT : " + errMessage;
			if (NGOConnectFlag==-1) myNGOImgSrvr.NGOCloseConnection();					
			throw new JPISException(errCode,strtmp);
		}
		// Offset past the stub, as in GetDocInFile_MT: 1000 + 24 gives 1024.
		int offset = m_pnObjOffset.value + m_sStubLength.value;

		short tmpport=0;
		String tmpip="";
		boolean flag = true;
		try
		{
			tmpip = CImageServer.readIniForSMS( "SMSIp",m_pSiteId.value,cabinetName) ;
			String tmpportStr = CImageServer.readIniForSMS( "SMSPort",m_pSiteId.value,cabinetName);
			try {
				 tmpport = Short.parseShort(tmpportStr);
			}catch(NumberFormatException ex)
			{
				flag = false;
			}
			time4 = System.currentTimeMillis();
			// Configured SMSIp/SMSPort for the site take precedence. Empty or unparseable values
			// fall back to the server-given address.
			if(tmpip.equalsIgnoreCase("") || tmpportStr.equalsIgnoreCase("") ||flag == false)
			{
				CPISIOInterface.ISGetPage_MT( ptmpVolIndex, m_pSiteId.value, m_pSMSIP.value,m_pSMSPort.value, m_psDocType.value, m_pszBlockPath.value, m_pnObjLen.value, offset, pageNo, buf,m_sImgType.value,m_sCompression.value,m_pszDocName.value);
				time5 = System.currentTimeMillis();
			}
			else
			{
				CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tmpip+": Port :"+tmpport+":");
				CPISIOInterface.ISGetPage_MT( ptmpVolIndex, m_pSiteId.value, tmpip,tmpport, m_psDocType.value, m_pszBlockPath.value, m_pnObjLen.value, offset, pageNo, buf,m_sImgType.value,m_sCompression.value,m_pszDocName.value);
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
		if(volumeType_str == null) volumeType_str = "";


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




		JPDBInteger pLocation = new JPDBInteger(); 
		JPDBShort pNPageType = new JPDBShort();
		JPDBString pPageName = new JPDBString();
		JPDBInteger pPageOffset=new JPDBInteger();
		JPDBInteger pPageLength=new JPDBInteger();   // int
		JPDBInteger pDocStatus=new JPDBInteger();// int
		JPDBShort pSiteId = new JPDBShort();           // short
		JPDBShort pIpPort = new JPDBShort();           // short
		JPDBString pIpAddr = new JPDBString();
		JPDBString pExtendedInfo=new JPDBString();
		JPDBShort pExtendedLength=new JPDBShort();           // short
		JPDBShort pOptionA=new JPDBShort();           // short
		JPDBShort pOptionB=new JPDBShort();           // short
		JPDBShort pOptionC=new JPDBShort();           // short

		is_index.m_sVolumeId = in_sVolumeId;
		is_index.m_nDocIndex = in_ndocindex;

		JPDBString pSiteName = new JPDBString();


		try
		{

			from_server.NGOISGetDocument(in_cabinet_n, in_sVolumeId
					, in_siteno,in_ndocindex,volumeType_str, pLocation,
					pNPageType, pPageName, pPageOffset, pPageLength,
					pSiteName, pSiteId, pIpAddr, pIpPort, pExtendedInfo,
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
			// The SMS override is looked up per site and cabinet name. It is used only when both
			// the address and the port are non-empty.
			smsip = CImageServer.readIniForSMS("SMSIp", pSiteId.value,in_cabinet_n);
			smsport = CImageServer.readIniForSMS("SMSPort", pSiteId.value,in_cabinet_n);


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
				CPISIOInterface.ISGetPage_MT(is_index, pSiteId.value,smsip,port, pNPageType.value,pPageName.value
						,pageLength,pPageOffset.value,in_npageno,request_page_no2,tempByteOutStream, pOptionC.value,pOptionB.value,pExtendedInfo.value);
				
				time5 = System.currentTimeMillis();


			}else
			{
				CPISIOInterface.ISGetPage_MT(is_index, pSiteId.value,pIpAddr.value,pIpPort.value, pNPageType.value,pPageName.value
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
			pPageOffset,JPDBInteger pPageLength,JPDBShort pSiteId,JPDBString pIpAddr,JPDBShort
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

		CPISIOInterface.ISGetPage_MT(is_index, pSiteId.value,pIpAddr.value,pIpPort.value, pNPageType.value,
				pPageName.value,pageLength,pPageOffset.value,in_npageno,tempByteOutStream, pOptionB.value,pOptionA.value,pExtendedInfo.value);

		return;
	 }

	/**
	 * Reads a single page from caller-supplied location data. An SMS address configured for this
	 * site and server name is used in place of the stored one.
	 */
	public static void GetPage_MT(short in_sVolumeId, int in_ndocindex,
			int in_npageno, String in_serverNameToConnect,ByteArrayOutputStream tempByteOutStream,JPDBShort	    pNPageType,
			JPDBString	pPageName,JPDBInteger    pPageOffset,JPDBInteger
			pPageLength,JPDBShort	pSiteId,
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
		    // Here the SMS override is keyed by site and in_serverNameToConnect rather than by a
		    // cabinet name.
		    smsip = CImageServer.readIniForSMS("SMSIp", pSiteId.value,in_serverNameToConnect);
		    smsport = CImageServer.readIniForSMS("SMSPort", pSiteId.value,in_serverNameToConnect);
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
			CPISIOInterface.ISGetPage_MT(is_index, pSiteId.value,smsip,port, pNPageType.value,pPageName.value
				,pageLength,pPageOffset.value,in_npageno,tempByteOutStream, pOptionB.value,pOptionA.value,pExtendedInfo.value);
			
			/* Time taken by SMS. */
			time3 = System.currentTimeMillis();


		    }else
		    {
			CPISIOInterface.ISGetPage_MT(is_index, pSiteId.value,pIpAddr.value,pIpPort.value, pNPageType.value,pPageName.value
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
			pPageLength,JPDBShort	pSiteId,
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
		    smsip = CImageServer.readIniForSMS("SMSIp", pSiteId.value,in_serverNameToConnect);
		    smsport = CImageServer.readIniForSMS("SMSPort", pSiteId.value,in_serverNameToConnect);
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
			CPISIOInterface.ISGetPage_MT(is_index, pSiteId.value,smsip,port, pNPageType.value,pPageName.value
				,pageLength,pPageOffset.value,in_npageno,request_page_no,tempByteOutStream, pOptionB.value,pOptionA.value,pExtendedInfo.value);
			
			/* Time taken by SMS. */
			time3 = System.currentTimeMillis();
		     }else
		     {
			
			CPISIOInterface.ISGetPage_MT(is_index, pSiteId.value,pIpAddr.value,pIpPort.value, pNPageType.value,pPageName.value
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


			  /**
			   * Deletes the document named by IsIndex from site nSiteId through the Image Server
			   * transaction API. Either JnetConn or sServerName must be given. The connection
			   * comes from JNDI when CImageServer.IsJNDI is set, otherwise from a new socket if
			   * JnetConn is null, otherwise from the caller's JnetConn.
			   */
			  public static void DeleteDocFromRemoteSite_MT(JtsConnection JnetConn , String sServerName, short nPortId, String sCabinetName, JPISIsIndex IsIndex,short nSiteId  )throws JPISException
			  {
					int nRet = 0 ;
					JtsImgSrvr Jtsconn = null;
					// True only when this method opened the connection itself. Only such
					// connections are closed here, so a caller's JnetConn stays open for reuse.
					boolean bConnected = false ;
					String sEnc = CImageServer.ISEncoding;
                    JPDBInteger ret=null;
	                // Check for connection
					    if( JnetConn == null && sServerName == null)
							   {
									CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocFromRemoteSite_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
									throw new JPISException(-6001, "DeleteDocFromRemoteSite_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server."); 
							   }
					   // Check for port Id
					   if( 0 > nPortId || nPortId > 65535 )
					   {
							CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocFromRemoteSite_MT", "Invalid PortId specified.", false, null);
							throw new JPISException(-6001,"DeleteDocFromRemoteSite_MT : Invalid PortId" + "  : " + nPortId + " specified."); 
                       }
                       if(sCabinetName == null)
                        {
							CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocFromRemoteSite_MT", "Invalid cabinetName specified", false, null);
							throw new JPISException(-6001,"DeleteDocFromRemoteSite_MT : Invalid cabinetName" + "  : " + sCabinetName + " specified."); 
                       }
                       if(IsIndex == null)
                       {
                           CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocFromRemoteSite_MT", "Invalid IsIndex specified", false, null);
							throw new JPISException(-6001,"DeleteDocFromRemoteSite_MT : Invalid IsIndex" + "  : " + IsIndex + " specified."); 
                       }
                       // Site ids must be positive, so 0 and negative values are rejected before
                       // any connection is made.
                       if(nSiteId <= 0)
                       {
						    CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocFromRemoteSite_MT", "Invalid SiteId specified.", false, null);
							throw new JPISException(-6001,"DeleteDocFromRemoteSite_MT : Invalid SiteId" + " : " + nSiteId + " specified."); 
                       }
                    
					   // JNDI is checked first, so it wins even when JnetConn or sServerName is
					   // supplied. Those arguments are still validated above.
					   if(CImageServer.IsJNDI)
					   {
						   try{
							    Jtsconn= new JtsImgSrvr(sEnc); 
                                Jtsconn.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);   
							    bConnected = true ;
							 }
							catch( JtsException e )
							{
							    nRet = e.getErrorCode();
								CPISGeneral.ErrorLog_MT(5, nRet, "DeleteDocFromRemoteSite_MT", e.errorMsg, false, null);
								throw new JPISException(nRet, "DeleteDocFromRemoteSite_MT : " + e.errorMsg);
							 }
                       }
                    
					   else if( JnetConn == null )
					   {
							try{
									Jtsconn= new JtsImgSrvr(sEnc);
									Jtsconn.NGOConnectToServer( sServerName, nPortId, 0);
									bConnected = true;
								}
							catch( JtsException e )
							{
								nRet = e.getErrorCode();
								CPISGeneral.ErrorLog_MT(5, nRet, "DeleteDocFromRemoteSite_MT", e.errorMsg, false, null);
								throw new JPISException(nRet, "DeleteDocFromRemoteSite_MT : " + e.errorMsg);
							}
					   }
					   else
							Jtsconn= new JtsImgSrvr(JnetConn, sEnc);
                        ret = new JPDBInteger();
						try{
							   Jtsconn.NGOISDeleteDocFromRemoteSite(sCabinetName, IsIndex.m_sVolumeId,IsIndex.m_nDocIndex,nSiteId,ret);
							   // A non-zero value is a server-side failure reported without an
							   // exception. The connection is closed before throwing, because
							   // nothing after the throw would close it.
							   if(ret.value !=0)
							   {
									nRet = ret.value;
									CPISGeneral.ErrorLog_MT(2, nRet, "DeleteDocFromRemoteSite_MT", ret.errorMsg, false, null);
									if( bConnected )
										Jtsconn.NGOCloseConnection();
									// JPISException is not a JtsException, so the catch below does
									// not run and the connection is not closed a second time.
									throw new JPISException(nRet, "DeleteDocFromRemoteSite_MT : " + ret.errorMsg);
							   }
                        }
                        catch (JtsException e) 
					   {
							nRet = e.getErrorCode();
							CPISGeneral.ErrorLog_MT(5, nRet, "DeleteDocFromRemoteSite_MT", e.errorMsg, false, null);
							if( bConnected )
								Jtsconn.NGOCloseConnection();
							throw new JPISException(nRet, "DeleteDocFromRemoteSite_MT : " + e.errorMsg);
						}
						// Success path: close only a connection this method opened.
						if( bConnected )
							Jtsconn.NGOCloseConnection();
   						}
   						
			 /**
			  * Salvages the document named by IsIndex. It uses the same connection rules as
			  * DeleteDocFromRemoteSite_MT: JNDI first, then a new socket when JnetConn is null,
			  * else the caller's connection, which is left open.
			  */
			 public static void SalvageDoc_MT(JtsConnection JnetConn , String sServerName, short nPortId, String sCabinetName, JPISIsIndex IsIndex )throws JPISException
			  {
					int nRet = 0 ;
					JtsImgSrvr Jtsconn = null;
					boolean bConnected = false ;
					String sEnc = CImageServer.ISEncoding;
                    JPDBInteger ret =null;
	                // Check for connection
					    if( JnetConn == null && sServerName == null)
							   {
									CPISGeneral.ErrorLog_MT(3, -6001, "SalvageDoc_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
									throw new JPISException(-6001, "SalvageDoc_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server."); 
							   }
					   // Check for port Id
					   if( 0 > nPortId || nPortId > 65535 )
					   {
							CPISGeneral.ErrorLog_MT(3, -6001, "SalvageDoc_MT", "Invalid PortId specified.", false, null);
							throw new JPISException(-6001,"SalvageDoc_MT : Invalid JtsPortId" + "  : " + nPortId + " specified."); 
                       }
                       if(sCabinetName == null)
                        {
							CPISGeneral.ErrorLog_MT(3, -6001, "SalvageDoc_MT", "Invalid cabinetName specified", false, null);
							throw new JPISException(-6001,"SalvageDoc_MT : Invalid cabinetName" + "  : " + sCabinetName + " specified."); 
                       }
                       if(IsIndex == null)
                       {
                           CPISGeneral.ErrorLog_MT(3, -6001, "SalvageDoc_MT", "Invalid IsIndex specified", false, null);
							throw new JPISException(-6001,"SalvageDoc_MT : Invalid IsIndex" + "  : " + IsIndex + " specified."); 
                       }
				
                    if(CImageServer.IsJNDI)
					   {
						   try{
							    Jtsconn= new JtsImgSrvr(sEnc); 
                                Jtsconn.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);   
							    bConnected = true ;
						 	}
							catch( JtsException e )
							{
							    nRet = e.getErrorCode();
								CPISGeneral.ErrorLog_MT(5, nRet, "SalvageDoc_MT", e.errorMsg, false, null);
								throw new JPISException(nRet, "SalvageDoc_MT : " + e.errorMsg);
							}
						}
					   else if( JnetConn == null )
					   {
							try{
									  Jtsconn= new JtsImgSrvr(sEnc);
									   Jtsconn.NGOConnectToServer( sServerName, nPortId, 0);
									  bConnected = true;
								}
							catch( JtsException e )
							{
								nRet = e.getErrorCode();
								CPISGeneral.ErrorLog_MT(5, nRet, "SalvageDoc_MT", e.errorMsg, false, null);
								throw new JPISException(nRet, "SalvageDoc_MT : " + e.errorMsg);
							}
					   }
					   else
							Jtsconn= new JtsImgSrvr(JnetConn,sEnc);
                  			ret = new JPDBInteger();
						try{
				            Jtsconn.NGOISSalvageDoc(sCabinetName,IsIndex.m_sVolumeId,IsIndex.m_nDocIndex, ret);
			                // A non-zero value means the server refused the salvage. A connection
			                // opened here is closed before the exception leaves.
			                if(ret.value !=0)
						   {
								nRet = ret.value;
								CPISGeneral.ErrorLog_MT(2, nRet, "SalvageDoc_MT", ret.errorMsg, false, null);
								if( bConnected )
									Jtsconn.NGOCloseConnection();
								throw new JPISException(nRet, "SalvageDoc_MT : " + ret.errorMsg);
						   }
                        }
                        catch (JtsException e) 
					   {
							nRet = e.getErrorCode();
							CPISGeneral.ErrorLog_MT(5, nRet, "SalvageDoc_MT", e.errorMsg, false, null);
							if( bConnected )
								Jtsconn.NGOCloseConnection();
							throw new JPISException(nRet, "SalvageDoc_MT : " + e.errorMsg);
						}
						if( bConnected )
							  Jtsconn.NGOCloseConnection();
   						}
   						
   						
   			/**
   			 * Copies nLength bytes of the document body, starting nStartOffset bytes past its
   			 * header, into lpszFileName. Jtsconn is the caller's and is never closed here. p8Site
   			 * receives the site name reported by the server.
   			 */
   			public static void GetDocPartial_MT(String sCabinetName,JPISIsIndex IsIndex,String sPartialTicket,int nStartOffset,int nLength, String lpszFileName,JtsImgSrvr Jtsconn, CSMSRqstr RqstrForCallBack,short RequestedSiteId, boolean fWrite, RandomAccessFile fp,JPDBString p8Site) throws JPISException
		   {
                    int nRet = 0 ;
              
                // Check for different parameters
                if( sCabinetName == null)
		        {
                        CPISGeneral.ErrorLog_MT(3, -6001, "GetDocPartial_MT", "Invalid cabinet name specified.", fWrite, fp);
                        throw new JPISException(-6001,"Invalid Cabinet Name : " + sCabinetName + " specified."); 
		        }
                
                if( IsIndex == null )
		        {
                        CPISGeneral.ErrorLog_MT(3, -6001, "GetDocPartial_MT", "Invalid IsIndex specified.", fWrite, fp);
                        throw new JPISException(-6001,"Invalid IsIndex : NULL  specified."); 
                }

                // A null ticket is treated as empty, so the checks below need no null test.
                if( sPartialTicket == null )
                    sPartialTicket  = "";
                
		        // A negative document index is accepted only when a partial ticket identifies the
		        // document instead.
		        if( IsIndex.m_nDocIndex < 0 && sPartialTicket.equals("") )
		        {
				         CPISGeneral.ErrorLog_MT(3, -6001, "GetDocPartial", "No valid index passed", fWrite, fp);
                         throw new JPISException(-6001,"No valid index passed"); 
		        }
                
                if( p8Site == null )
                       {
                            CPISGeneral.ErrorLog_MT(3, -6001, "GetDocPartial_MT", "Invalid Output Parameter For SiteName:NULL specified.", fWrite, fp);
                            throw new JPISException(-6001,"Invalid Output Parameter For SiteName: " + p8Site + " specified."); 
                       }    
                       
                       // Make sure the target file can be created
                       try{
                                File file = new File(lpszFileName);
                                RandomAccessFile xx = new RandomAccessFile(file, "rw");
                                xx.close();
                       }
                       catch( NullPointerException e)
                       {
                            CPISGeneral.ErrorLog_MT(3, -6001, "GetDocPartial_MT", "FileName cannot be NULL.", fWrite, fp);
                            throw new JPISException(-6001,"FileName cannot be NULL."); 
                       }
                       catch( IOException e)
                       {
                            CPISGeneral.ErrorLog_MT(3, -6001, "GetDocPartial_MT", "Exception while creating the file."+e.getMessage(), fWrite, fp);
                            throw new JPISException(-6001,"Exception while creating the file."+e.getMessage()); 
                       }
                       
                       JPDBInteger Location = new JPDBInteger();
                       JPDBShort DocType = new JPDBShort();
                       JPDBString p8BlockPath = new JPDBString();
                       JPDBInteger p8DocOffSet = new JPDBInteger();
                       JPDBInteger p8DocSize = new JPDBInteger();
                       JPDBInteger returnCode = new JPDBInteger();
                       JPDBShort p8SiteId = new JPDBShort();
                       JPDBShort p8SMSPort = new JPDBShort();
                       JPDBString p8SMSHost = new JPDBString();
                       JPDBString p8DocName = new JPDBString();
                       JPDBShort p8HeaderLength = new JPDBShort();
                       JPDBShort p8PageCount = new JPDBShort();
                       JPDBShort Flags1 = new JPDBShort();
                       JPDBShort Flags2 = new JPDBShort();
		                   
		        try{				
		        		 // Every holder after sPartialTicket is an output filled by the server, so
		        		 // each must be a fresh object.
		        		 Jtsconn.NGOISGetDocument(sCabinetName,IsIndex.m_sVolumeId,RequestedSiteId,IsIndex.m_nDocIndex,sPartialTicket ,Location,DocType,p8BlockPath,p8DocOffSet,p8DocSize,p8Site, p8SiteId,p8SMSHost,p8SMSPort,p8DocName,p8HeaderLength,p8PageCount,Flags1,Flags2,returnCode);
		                if(returnCode.value !=0)
						   {
								nRet = returnCode.value;
								CPISGeneral.ErrorLog_MT(2, nRet, "GetDocPartial_MT/NGOISGetDocument", returnCode.errorMsg, fWrite, fp);
								throw new JPISException(nRet, returnCode.errorMsg);
						    }
                    
                    }
                    catch (JtsException e) 
					{
						nRet = e.getErrorCode();
						CPISGeneral.ErrorLog_MT(5, nRet, "GetDocPartial_MT", e.errorMsg, fWrite, fp);
						throw new JPISException(nRet, e.errorMsg);
				    }
                        
                    // When the server reports the document at another site, that site replaces
                    // the requested one for the fetch below.
                    if( Location.value == 1)
                        RequestedSiteId = p8SiteId.value;
                        
                    // The range is checked against the body size from the server. For example,
                    // start 900 and length 200 against a 1000-byte document is rejected.
                    if(nStartOffset + nLength > p8DocSize.value )
                      {
                          CPISGeneral.ErrorLog_MT(3, -6001, "GetDocPartial_MT", "Size to be read exceeds the DocSize.", fWrite, fp);
                          throw new JPISException(-6001,"Size to be read exceeds the DocSize."); 
                      }
                   // Skip the header and move to the requested start offset
                   p8DocOffSet.value =   p8DocOffSet.value + p8HeaderLength.value + nStartOffset ;
						try{
                            CPISIOInterface.ISGetDocInFile_MT(IsIndex,RequestedSiteId,DocType.value,p8BlockPath.value,nLength,p8DocOffSet.value,lpszFileName,Flags2.value,Flags1.value,p8DocName.value,RqstrForCallBack,fWrite,fp );
                            return ;
                        }
                        catch( JPISException e)
                        {
                            throw e;
                        }
		}



    /**
     * Replicates one document, identified by pIsIndex, to replica site sReplicaSite. It first asks
     * the transaction server for the source location, then copies the data from the source SMS to
     * the destination SMS, then finalises at the server. Handles passed in are used as given and
     * never closed here. Only connections this method opens are closed, on every exit. pSiteName,
     * pLockBy and pProcId must be non-null holders; pLockBy and pProcId are passed to every server
     * call.
     */
    public static void ReplicateDocument_MT(CSMSRqstr pSrcReq,String pSrchost,short sSrcPort,String pTshost,short sTsPort,JtsImgSrvr pTsSrvr,CSMSRqstr pDstReq,String pDsthost,short sDstPort,String pCabname,JPISIsIndex pIsIndex,short sReplicaSite,int nReplicaOption,boolean bReqdLog,RandomAccessFile pLogFile,JPDBString pSiteName,JPDBInteger pLockBy,JPDBShort pProcId)throws JPISException
    {


        CSMSRqstr srcSMSObj = null;
		CSMSRqstr dstSMSObj = null;
		int           lJtsErr = 0;
		JPDBInteger   pErrcode =null;
		String        strBuff = null;
        boolean bTsConnect = false;
        boolean bSrcSmsConnect = false;
        boolean bDstSmsConnect = false;
        // Every server connection made here uses this encoding.
        String pEncoding = CImageServer.ISEncoding;

		pErrcode = new JPDBInteger();

		// Either an open handle or a host name is enough. Only both missing is rejected.
		if(( pTsSrvr == null ) && ( pTshost  == null ))
		{
			strBuff = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
			CPISGeneral.ErrorLog_MT(3, -6001, "ReplicateDocument_MT",strBuff, bReqdLog, pLogFile);
			throw new JPISException(-6001,strBuff);
		}


		// A short holds at most 32767, so only negative port values are rejected here. The port is
		// checked even when a handle is supplied.
		if(!( (sTsPort >= 0) && ( sTsPort <= 65535 ) ) )
		{
            CPISGeneral.ErrorLog_MT(3, -6001, "ReplicateDocument_MT","Invalid PortId specified for Transaction Server.", bReqdLog, pLogFile);

            strBuff = "Invalid PortId : " + sTsPort + " " + "specified for Transaction Server.";
            throw new JPISException(-6001,strBuff);
		}

		if( (pSrcReq == null) && (pSrchost == null) )
        {
            strBuff = "Invalid Socket Handle or Connection parameters to connect to Source SMS.";
            CPISGeneral.ErrorLog_MT(3, -6001, "ReplicateDocument_MT",strBuff, bReqdLog, pLogFile);
            throw new JPISException(-6001,strBuff);
        }

        if ( !( (sSrcPort >= 0) && ( sSrcPort <= 65535 ) ) )
        {
            CPISGeneral.ErrorLog_MT(3, -6001, "ReplicateDocument_MT","Invalid PortId specified for Source SMS.", bReqdLog, pLogFile);

            strBuff = "Invalid PortId : " + sSrcPort + " " + "specified for Source SMS.";
            throw new JPISException(-6001,strBuff);
        }

		if( (pDstReq == null) && (pDsthost == null) )
        {
            strBuff = "Invalid Socket Handle or Connection parameters to connect to Destination SMS.";
            CPISGeneral.ErrorLog_MT(3, -6001, "ReplicateDocument_MT",strBuff, bReqdLog, pLogFile);
            throw new JPISException(-6001,strBuff);
        }

        if ( !( (sDstPort >= 0) && ( sDstPort <= 65535 ) ) )
        {
            CPISGeneral.ErrorLog_MT(3, -6001, "ReplicateDocument_MT","Invalid PortId specified for Destination SMS.", bReqdLog, pLogFile);

            strBuff = "Invalid PortId : " + sDstPort + " " + "specified for Destination SMS.";
            throw new JPISException(-6001,strBuff);
        }

		if( pCabname == null )
		{
			strBuff = "Invalid cabinet name specified.";
			CPISGeneral.ErrorLog_MT(3, -6001, "ReplicateDocument_MT",strBuff, bReqdLog, pLogFile);

			strBuff = "Invalid Cabinet Name : " + pCabname + " " + "specified.";
			throw new JPISException(-6001,strBuff);
		}

		if( pIsIndex == null )
		{
			strBuff = "Invalid IsIndex specified.";
			CPISGeneral.ErrorLog_MT(3, -6001, "ReplicateDocument_MT",strBuff, bReqdLog, pLogFile);
			throw new JPISException(-6001,"Invalid IsIndex : NULL  specified.");
        }

		// Site numbers start at 1; zero and negative values are rejected.
		if( sReplicaSite <= 0 )
		{
			strBuff = "Invalid ReplicaSite specified.";
			CPISGeneral.ErrorLog_MT(3, -6001, "ReplicateDocument_MT",strBuff, bReqdLog, pLogFile);

			strBuff = "Invalid ReplicaSite : " + sReplicaSite + " " + "specified.";
			throw new JPISException(-6001,strBuff);
        }

        if( pSiteName == null )
        {
            strBuff = "Invalid Output Parameter For SiteName:NULL specified.";
            CPISGeneral.ErrorLog_MT(3, -6001, "ReplicateDocument_MT",strBuff, bReqdLog, pLogFile);
            throw new JPISException(-6001,strBuff);
        }

		if( pLockBy == null )
		{
			strBuff = "Invalid Output Parameter For LockBy:NULL specified.";
			CPISGeneral.ErrorLog_MT(3, -6001, "ReplicateDocument_MT",strBuff, bReqdLog, pLogFile);

			strBuff = "Invalid Output Parameter For LockBy: " + pLockBy + " " + "specified.";
			throw new JPISException(-6001,strBuff);
		}

		if( pProcId == null )
		{
			strBuff = "Invalid Output Parameter For ProcId:NULL specified.";
			CPISGeneral.ErrorLog_MT(3, -6001, "ReplicateDocument_MT",strBuff, bReqdLog, pLogFile);

			strBuff = "Invalid Output Parameter For ProcId : " + pProcId + " " + "specified.";
			throw new JPISException(-6001,strBuff);
		}
        // In JNDI mode a new server connection is always made. Any pTsSrvr, pTshost or sTsPort
        // passed in is ignored. bTsConnect is set so the connection is closed on exit.
        if (CImageServer.IsJNDI ==true) {
            try
            {
                pTsSrvr = new JtsImgSrvr(pEncoding);
                pTsSrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);
                bTsConnect = true;
            }
            catch(JtsException  Jex)
            {
                strBuff=null;
                int nError =Jex.getErrorCode();
                // JNDI connection failures are logged with logging off and no file, so they never
                // reach pLogFile.
                CPISGeneral.ErrorLog_MT(5, nError, "ReplicateDocument_MT",Jex.errorMsg, false, null);
                strBuff = "ReplicateDocument_MT : " ;
                strBuff += Jex.errorMsg;
                throw new JPISException(nError,strBuff);
            }
        }else {
            // Without JNDI, a connection is made only when no handle is given. A caller's handle
            // stays open after return.
            if( pTsSrvr == null )
            {
                try
                {
                    pTsSrvr = new JtsImgSrvr(pEncoding);
                    pTsSrvr.NGOConnectToServer(pTshost,sTsPort,0);
                    bTsConnect = true;
                }
                catch(JtsException  Jex)
                {
                    Jex.printStackTrace();
                    strBuff=null;
                    int nError =Jex.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, nError, "ReplicateDocument_MT",Jex.errorMsg, bReqdLog, pLogFile);
                    strBuff=Jex.errorMsg;
                    throw new JPISException(nError,strBuff);
                }
            }
        }

        // A supplied source requester is reused as is. Only one opened here sets bSrcSmsConnect
        // and is later disconnected.
        if( pSrcReq == null )
        {
            try
            {
                srcSMSObj = new CSMSRqstr();
                CPISIOInterface.ISConnectToRemoteSMS_MT(srcSMSObj,pSrchost,sSrcPort,bReqdLog, pLogFile);
                bSrcSmsConnect= true;
            }
            catch(JPISException IsEx)
            {
                IsEx.printStackTrace();
                strBuff=null;
                int nError = IsEx.m_nError;
                CPISGeneral.ErrorLog_MT(1, nError, "ReplicateDocument_MT",IsEx.m_strMsg, bReqdLog, pLogFile);
                strBuff = IsEx.m_strMsg;
                if(bTsConnect)
                {
                    pTsSrvr.NGOCloseConnection();
                }
                throw new JPISException(nError,strBuff);
            }
        }else {
            srcSMSObj = pSrcReq;
        }

        if( pDstReq == null )
        {
            try
            {
                dstSMSObj = new CSMSRqstr();
                CPISIOInterface.ISConnectToRemoteSMS_MT(dstSMSObj,pDsthost,sDstPort,bReqdLog, pLogFile);
                bDstSmsConnect= true;
            }
            catch(JPISException IsEx)
            {
                IsEx.printStackTrace();
                strBuff=null;
                int nError = IsEx.m_nError;
                CPISGeneral.ErrorLog_MT(1, nError, "ReplicateDocument_MT",IsEx.m_strMsg, bReqdLog, pLogFile);
                strBuff = IsEx.m_strMsg;
                // The server and source connections opened above must also be released before the
                // destination failure is rethrown.
                if(bTsConnect)
                {
                    pTsSrvr.NGOCloseConnection();
                }
                if(bSrcSmsConnect)
                {
                    CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcSMSObj,bReqdLog, pLogFile);
                }
                throw new JPISException(nError,strBuff);
            }
        }else {
            dstSMSObj = pDstReq;
        }

		//	RPC call Ng_ISReplicateDocument. Used for SendAndReceive of Volume
		//	Block Information for Document Data replication
		JPDBShort       pBlockId= new JPDBShort();
		// These holders are output parameters. They are filled by the first server call and
		// overwritten by each block-creation call.
		JPDBString      pBlockPath= new JPDBString();
		JPDBInteger     pBlkOffset= new JPDBInteger();
		JPDBInteger     pDocSize= new JPDBInteger();

		JPDBString      pSMSHost= new JPDBString();
		JPDBShort       pHomeSite= new JPDBShort();
		JPDBShort       pSMSPort=new JPDBShort();
		JPDBString      pDocName= new JPDBString();
		JPDBString      pVolumeName= new JPDBString();
		JPDBShort       pVolBlockSize= new JPDBShort();
		JPDBChar        pReplType=new JPDBChar();
		JPDBChar        pFinaliseType=new JPDBChar();

        try
        {
            pTsSrvr.NGOISReplicateDocument(pCabname, pIsIndex.m_sVolumeId,
                    pIsIndex.m_nDocIndex, sReplicaSite,(short) 1,
                    nReplicaOption, (short) 1,
                    pBlockId, pBlockPath, pBlkOffset,pDocSize, pFinaliseType,
                    pSMSHost, pSMSPort, pVolumeName, pVolBlockSize,
                    pReplType, pDocName, pHomeSite, pErrcode,
                    pLockBy, pProcId);

            // 60040: volume block has to be created at the replica site first
            if( ( ( pErrcode.value != 0) && ( pErrcode.value != 60040 ) ))
            {

                CPISGeneral.ErrorLog_MT(2,pErrcode.value , "ReplicateDocument_MT/NGOISReplicateDocument", pErrcode.errorMsg, bReqdLog, pLogFile);

// cleanup all connections and allocations

                if(bTsConnect)
                {
                    pTsSrvr.NGOCloseConnection();
                }
                if(bSrcSmsConnect)
                {
                    CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcSMSObj,bReqdLog, pLogFile);
                }
                if(bDstSmsConnect)
                {
                    CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstSMSObj,bReqdLog, pLogFile);
                }
                throw new JPISException(pErrcode.value,pErrcode.errorMsg);
            }
        }catch(JtsException Jex)
        {
            lJtsErr = Jex.getErrorCode();
            strBuff = Jex.errorMsg;
            CPISGeneral.ErrorLog_MT(5, lJtsErr, "ReplicateDocument_MT/NGOISReplicateDocument", strBuff, bReqdLog, pLogFile);
            if(bTsConnect)
            {
                pTsSrvr.NGOCloseConnection();
            }
            if(bSrcSmsConnect)
            {
                CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcSMSObj,bReqdLog, pLogFile);
            }
            if(bDstSmsConnect)
            {
                CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstSMSObj,bReqdLog, pLogFile);
            }
            throw new JPISException(lJtsErr,strBuff);
        }

		short nCreatedBlockId;

        JPISRecoverVolBlock pRecInfo = new JPISRecoverVolBlock();
        JPDBShort pVolBlockId;
        pVolBlockId = new JPDBShort();
        String pVersion;

        // Starts as the block id reported by the first server call.
        pVolBlockId.value = pBlockId.value;
        // The same version is passed to block creation and to document replication.
        pVersion=VERSION3_5;

        // 60040 means the replica site has no volume block yet. The first call's outputs describe
        // that block, and are used to create it.
        if (pErrcode.value == 60040)
        {

            // Each pass creates a block at the destination, then asks the server again. The loop
            // repeats as long as the server still answers 60040.
            do {

                // These fields are refreshed on every pass from the latest server outputs. Both
                // the default volume path and the block path take pBlockPath.
                pRecInfo.m_sHomeSite = pHomeSite.value;
                pRecInfo.m_strDefVolumePath = pBlockPath.value;
                pRecInfo.m_strVolumeName = pVolumeName.value;
                pRecInfo.m_sVolBlockSize = pVolBlockSize.value;
                pRecInfo.m_cReplicateType = pReplType.value;
                pRecInfo.m_strVolBlockPath = pBlockPath.value;

                try
                {
                    CPISIOInterface cPISIO= new CPISIOInterface();
                    cPISIO.ISCreateIntermediateVolBlock1_MT(pIsIndex.m_sVolumeId,sReplicaSite,pRecInfo,dstSMSObj,null,(short)0,pVolBlockId.value,pVersion, bReqdLog, pLogFile);
                }catch(JPISException IsEx1)
                {
                    if(bTsConnect)
                    {
                        pTsSrvr.NGOCloseConnection();
                    }
                    if(bSrcSmsConnect)
                    {
                        CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcSMSObj,bReqdLog, pLogFile);
                    }
                    if(bDstSmsConnect)
                    {
                        CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstSMSObj,bReqdLog, pLogFile);
                    }
                    throw IsEx1;
                }

                // Keeps the block id that was passed to block creation and hands it to the server.
                // The fresh holder below then receives the block id the server returns;
                // ISReplicateDoc_MT uses that value later.
                nCreatedBlockId = pVolBlockId.value;
                // A fresh holder receives the block id returned by the next server call.
                pVolBlockId= new JPDBShort();

                try
                {
                     pTsSrvr.NGOISReplicateDocWithVolBlockCreation(
                        pCabname,
                        pIsIndex.m_sVolumeId,
                        pIsIndex.m_nDocIndex,
                        sReplicaSite,
                        nCreatedBlockId,
                        (short)	1,
                        nReplicaOption,
                        (short)	1,
                        pVolBlockId,
                        pBlockPath,
                        pBlkOffset,
                        pDocSize,
                        pFinaliseType,
                        pSMSHost,
                        pSMSPort,
                        pVolumeName,
                        pVolBlockSize,
                        pReplType,
                        pDocName,
                        pErrcode,
            			pLockBy, pProcId);

                    // A code of 60040 is not an error here; it sends the loop round again.
                    if( ( ( pErrcode.value != 0) && ( pErrcode.value != 60040 ) ))
                    {
                        CPISGeneral.ErrorLog_MT(2,pErrcode.value , "ReplicateDocument_MT/NGOISReplicateDocWithVolBlockCreation", pErrcode.errorMsg, bReqdLog, pLogFile);

// cleanup all connections and allocations

                        if(bTsConnect)
                        {
                            pTsSrvr.NGOCloseConnection();
                        }
                        if(bSrcSmsConnect)
                        {
                            CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcSMSObj,bReqdLog, pLogFile);
                        }
                        if(bDstSmsConnect)
                        {
                            CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstSMSObj,bReqdLog, pLogFile);
                        }
                        throw new JPISException(pErrcode.value,pErrcode.errorMsg);
                    }

                }catch(JtsException Jex1)
                {
                    lJtsErr = Jex1.getErrorCode();
                    strBuff = Jex1.errorMsg;
                    CPISGeneral.ErrorLog_MT(5, lJtsErr, "ReplicateDocument_MT/NGOISReplicateDocWithVolBlockCreation", strBuff, bReqdLog, pLogFile);
                    if(bTsConnect)
                    {
                        pTsSrvr.NGOCloseConnection();
                    }
                    if(bSrcSmsConnect)
                    {
                        CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcSMSObj,bReqdLog, pLogFile);
                    }
                    if(bDstSmsConnect)
                    {
                        CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstSMSObj,bReqdLog, pLogFile);
                    }
                    throw new JPISException(lJtsErr,strBuff);
                }
            }while(pErrcode.value == 60040);
        }


        // The work file name includes cabinet, volume, document and replica site, so different
        // replications do not share a file. For example, cabinet "cab", volume 2, document 15 and
        // site 3 give C:\WorkFile_cab_2_15_3.
        String       pLocalPath = "C:\\WorkFile_" + pCabname + "_" +pIsIndex.m_sVolumeId + "_" + pIsIndex.m_nDocIndex + "_" + sReplicaSite;

        try
        {
        	// Reads the whole document, from offset 0 through pDocSize bytes, by the document
        	// name returned by the server, using the home site reported by the server.
        	GetDocPartial_MT(pCabname, pIsIndex, pDocName.value, 0, pDocSize.value, pLocalPath, pTsSrvr, srcSMSObj, pHomeSite.value, bReqdLog, pLogFile, pSiteName);

        }catch(JPISException IsEx1)
        {
            // From this point on, the work file is deleted on every exit path, including failures.
            CPISGeneral.deleteFile(pLocalPath);
            if(bTsConnect)
            {
                pTsSrvr.NGOCloseConnection();
            }
            if(bSrcSmsConnect)
            {
                CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcSMSObj,bReqdLog, pLogFile);
            }
            if(bDstSmsConnect)
            {
                CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstSMSObj,bReqdLog, pLogFile);
            }
            throw IsEx1;
        }

        JPDBRecoverDocData pDocData = null;
        pDocData = new JPDBRecoverDocData();

        pDocData.m_sVolumeId = pIsIndex.m_sVolumeId;
        pDocData.m_nDocIndex = pIsIndex.m_nDocIndex;
        JPISRecoverDoc pDocRecInfo = null;
        pDocRecInfo = new JPISRecoverDoc();

        pDocRecInfo.m_nDocIndex = pIsIndex.m_nDocIndex;
        pDocRecInfo.m_nDocSize = pDocSize.value;

        try
        {
            // pVolBlockId holds the block id from the first call when no block was needed.
            // Otherwise it holds the block id returned by the last block-creation call.
            CPISIOInterface.ISReplicateDoc_MT(pIsIndex,sReplicaSite,pVolBlockId.value,pBlockPath.value,pBlkOffset.value,pDocSize.value,dstSMSObj,pDocRecInfo,pDocData,pVersion,pCabname, bReqdLog, pLogFile);
        }catch(JPISException IsEx1)
        {
            CPISGeneral.deleteFile(pLocalPath);
            if(bTsConnect)
            {
                pTsSrvr.NGOCloseConnection();
            }
            if(bSrcSmsConnect)
            {
                CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcSMSObj,bReqdLog, pLogFile);
            }
            if(bDstSmsConnect)
            {
                CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstSMSObj,bReqdLog, pLogFile);
            }
            throw IsEx1;
        }

		try
        {
            // pFinaliseType comes from the most recent server call. That is the block-creation call
            // when the loop ran.
            pTsSrvr.NGOISFinaliseDoc(pCabname, pIsIndex.m_sVolumeId,
                    sReplicaSite, pIsIndex.m_nDocIndex, pFinaliseType.value,
                    (short) 1,
                    nReplicaOption,(short) 1, pLockBy,
                    pProcId, pErrcode);

			// Unlike the two earlier calls, 60040 is not accepted here; any nonzero code fails.
			if( pErrcode.value != 0  )
            {
                CPISGeneral.ErrorLog_MT(2,pErrcode.value , "ReplicateDocument_MT/NGOISFinaliseDoc", pErrcode.errorMsg, bReqdLog, pLogFile);
                CPISGeneral.deleteFile(pLocalPath);
                if(bTsConnect)
                {
                    pTsSrvr.NGOCloseConnection();
                }
                if(bSrcSmsConnect)
                {
                    CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcSMSObj,bReqdLog, pLogFile);
                }
                if(bDstSmsConnect)
                {
                    CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstSMSObj,bReqdLog, pLogFile);
                }
                throw new JPISException(pErrcode.value,pErrcode.errorMsg);
            }

        }catch(JtsException Jex1)
        {
            lJtsErr = Jex1.getErrorCode();
            strBuff = Jex1.errorMsg;
            CPISGeneral.ErrorLog_MT(5, lJtsErr, "ReplicateDocument_MT/NGOISFinaliseDoc", strBuff, bReqdLog, pLogFile);
            CPISGeneral.deleteFile(pLocalPath);
            if(bTsConnect)
            {
                pTsSrvr.NGOCloseConnection();
            }
            if(bSrcSmsConnect)
            {
                CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcSMSObj,bReqdLog, pLogFile);
            }
            if(bDstSmsConnect)
            {
                CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstSMSObj,bReqdLog, pLogFile);
            }
            throw new JPISException(lJtsErr,strBuff);

        }

        // Success path: the work file and the connections opened here are released, in the same
        // order as on failure.
        CPISGeneral.deleteFile(pLocalPath);
		if(bTsConnect)
		{
			pTsSrvr.NGOCloseConnection();
		}

		if(bSrcSmsConnect)
		{
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcSMSObj,bReqdLog, pLogFile);
		}
		if(bDstSmsConnect)
		{
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstSMSObj,bReqdLog, pLogFile);
		}

    }




        /**
         * Validates the parameters, obtains a transaction server client (through JNDI,
         * through the given host and port, or from the given connection) and hands the
         * replication over to the overload that takes that client. A connection opened
         * here is closed again before returning.
         */
      public static void ReplicateDocument_MT (JtsConnection hTS, String tsHost,
                                                    short tsPort, CSMSRqstr src_rqstr, String src_host,
                                                    short src_port, CSMSRqstr dest_rqstr, String dest_host,
                                                    short dest_port, String cabinet_name, JPISIsIndex is_index,
                                                    short replica_site_id, int property, boolean logEnabled,
                                                    RandomAccessFile hLogFile, JPDBString output_sitename,
                                                    JPDBInteger output_lockby, JPDBShort output_procId)
                                                    throws JPISException {
        
        JtsImgSrvr img_srvr = null;

        boolean close_connection = false;
		// conn_timeout stays 0 and is passed unchanged to the host connect call.
		int conn_timeout = 0;
		// Every client created below uses this encoding as its locale.
		String smsLocale = CImageServer.ISEncoding;

		
		// Make sure we have a transaction server connection
		if (hTS == null && tsHost == null) {
			// Either an open handle or a host is enough. Only both missing is rejected. Each check
			// here logs at level 3 and throws -6001 before any connection exists, so nothing needs
			// closing on these paths.
			CPISGeneral.ErrorLog_MT(3, 
									-6001, 
									"ReplicateDocument_MT",
									"Invalid Socket Handle or Connection " +
									"parameters to connect to Transaction Server.",
									logEnabled, 
									hLogFile);
			throw new JPISException(-6001, 
					"Invalid Socket Handle or Connection " +
					"parameters to connect to Transaction Server.");
		}
		    
		if (tsPort < 0 ||  tsPort > 65535) {
			CPISGeneral.ErrorLog_MT(3, 
									-6001, 
									"ReplicateDocument_MT",
									"Invalid PortId specified for Transaction Server.",
									logEnabled, 
									hLogFile);
			String strMsg = "Invalid PortId : " + tsPort +
			" specified for Transaction Server.";
			throw new JPISException(-6001, strMsg);
		}

		// Make sure we have a source SMS connection
		if (src_rqstr == null && src_host == null) {
			CPISGeneral.ErrorLog_MT(3, 
									-6001, 
									"ReplicateDocument_MT",
									"Invalid Socket Handle or Connection " +
									"parameters to connect to Source SMS.",
									logEnabled, 
									hLogFile);
			throw new JPISException(-6001, 
					"Invalid Socket Handle or Connection " +
					"parameters to connect to Source SMS.");
		}
		
		if (src_port < 0 ||  src_port > 65535) {
			CPISGeneral.ErrorLog_MT(3, 
									-6001, 
									"ReplicateDocument_MT",
									"Invalid PortId specified for Source SMS.",
									logEnabled, 
									hLogFile);
			String strMsg = "Invalid PortId : " + src_port +
			" specified for Source SMS.";
			throw new JPISException(-6001, strMsg);
		}

		// Make sure we have a destination SMS connection
		if (dest_rqstr == null && dest_host == null) {
			CPISGeneral.ErrorLog_MT(3, 
									-6001, 
									"ReplicateDocument_MT",
									"Invalid Socket Handle or Connection " +
									"parameters to connect to Destination SMS.",
									logEnabled, 
									hLogFile);
			throw new JPISException(-6001, 
					"Invalid Socket Handle or Connection " +
					"parameters to connect to Destination SMS.");
		}
		
		if (dest_port < 0 ||  dest_port > 65535) {
			CPISGeneral.ErrorLog_MT(3, 
									-6001, 
									"ReplicateDocument_MT",
									"Invalid PortId specified for Destination SMS.",
									logEnabled, 
									hLogFile);
			String strMsg = "Invalid PortId : " + dest_port +
			" specified for Destination SMS.";
			throw new JPISException(-6001, strMsg);
		}		

			

	
		if (cabinet_name == null) {
			CPISGeneral.ErrorLog_MT(3, 
					-6001, 
					"ReplicateDocument_MT",
					"Invalid cabinet name specified.",
					logEnabled, 
					hLogFile);
			String strMsg = "Invalid Cabinet Name : " + cabinet_name +
			" specified.";
			throw new JPISException(-6001, strMsg);
		}
		
		if (is_index == null) {
			CPISGeneral.ErrorLog_MT(3, 
					-6001, 
					"ReplicateDocument_MT",
					"Invalid IsIndex specified.",
					logEnabled, 
					hLogFile);
			String strMsg = "Invalid IsIndex : NULL " +" specified.";
			throw new JPISException(-6001, strMsg);
		}

		// Site ids must be positive. Zero and negative values are rejected.
		if (replica_site_id <= 0) {
			CPISGeneral.ErrorLog_MT(3, 
					-6001, 
					"ReplicateDocument_MT",
					"Invalid ReplicaSite specified.",
					logEnabled, 
					hLogFile);
			String strMsg = "Invalid ReplicaSite : " + replica_site_id +
			" specified.";
			throw new JPISException(-6001, strMsg);
		}

		// All three output holders must be supplied even though this method only passes them on.
		if (output_sitename == null) {
			CPISGeneral.ErrorLog_MT(3, 
					-6001, 
					"ReplicateDocument_MT",
					"Invalid Output Parameter For SiteName:NULL specified.",
					logEnabled, 
					hLogFile);
			String strMsg = "Invalid Output Parameter For SiteName" + 
			":NULL specified.";
			throw new JPISException(-6001, strMsg);
		}

		if (output_lockby == null) {
			CPISGeneral.ErrorLog_MT(3, 
					-6001, 
					"ReplicateDocument_MT",
					"Invalid Output Parameter For LockBy:NULL specified.",
					logEnabled, 
					hLogFile);
			String strMsg = "Invalid Output Parameter For LockBy: " + 
			output_lockby + " specified.";
			throw new JPISException(-6001, strMsg);
		}

		if (output_procId == null) {
			CPISGeneral.ErrorLog_MT(3, 
					-6001, 
					"ReplicateDocument_MT",
					"Invalid Output Parameter For ProcId:NULL specified.",
					logEnabled, 
					hLogFile);
			String strMsg = "Invalid Output Parameter For ProcId : " + 
			output_procId + " specified.";
			throw new JPISException(-6001, strMsg);
		}


		/* create img server object with locale */
		if (CImageServer.IsJNDI)
        {
            try{
                
                // With JNDI enabled a new connection is always opened here, even when hTS is
                // given, and tsHost and tsPort are not used.
                img_srvr = new JtsImgSrvr(smsLocale);
                img_srvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,
                                            CImageServer.ISLookupBean);
    
               	// This is set only after the connect call returns, so a failed connect never leads
               	// to a close call.
               	close_connection = true;
            }
            catch(JtsException jtse)
            {
                int errCode = jtse.getErrorCode();
                // A JNDI connect failure is logged with logging off and no log file, whatever
                // logEnabled and hLogFile say. The original error code is kept in the thrown
                // exception.
                CPISGeneral.ErrorLog_MT (5, errCode,
                                         "ReplicateDocument_MT",
                                         jtse.errorMsg,
                                         false, null);
                String strMsg = "ReplicateDocument_MT : " +  jtse.errorMsg;
                throw new JPISException(errCode, strMsg);
            }
        }
		else if (hTS == null)
		{
		    try
		    {
		        // hTS is null here, so the checks above guarantee that tsHost is not.
		        img_srvr = new JtsImgSrvr(smsLocale);
		        img_srvr.NGOConnectToServer(tsHost,tsPort,conn_timeout);
		        close_connection = true;
		    }
		    catch (JtsException jtse)
		    {
		        int errCode = jtse.getErrorCode();
		        // Unlike the JNDI path, this failure goes to the caller's log file when logging is
		        // enabled.
		        CPISGeneral.ErrorLog_MT (5, errCode,
		                                 "ReplicateDocument_MT",
		                                 jtse.errorMsg,
		                                 logEnabled, hLogFile);
		        String errMsg = jtse.errorMsg;
		        throw new JPISException(errCode, errMsg);
		    }
		}
		else
			img_srvr = new JtsImgSrvr(hTS,smsLocale);


		// catch any JPISExceptions thrown and free the img_server client object.
	
		try 
		{
		// The transaction server is passed only as the img_srvr client, with a null host and port
		// 0 in place of the connection parameters.
		ReplicateDocument_MT (  src_rqstr,src_host,src_port			                                // Source SMS Info.
								,null,(short) 0,img_srvr                                                // Transaction server client
								,dest_rqstr,dest_host,dest_port     	                                // Destination SMS
								,cabinet_name,is_index,replica_site_id,property,logEnabled,hLogFile,
								output_sitename,output_lockby,output_procId);
		}
		catch (JPISException jt_e) 
		{
			// Only a connection opened in this method is closed. A client wrapped around a
			// caller's hTS is left open, since the caller owns it.
			if (close_connection)
				img_srvr.NGOCloseConnection();

			// The original exception is rethrown after the close, so the caller sees the
			// replication error rather than a wrapper.
			throw jt_e;
		}

		// On success the connection is closed the same way as on the error path above.
		if (close_connection)
				img_srvr.NGOCloseConnection();

		
	}// function ReplicateDocument_MT ends...
}
