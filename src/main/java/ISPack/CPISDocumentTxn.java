package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * Document transactions of the image server: adding, deleting, salvaging,
 * replicating and retrieving documents. Errors are logged and reported
 * through the common exception of the image server.
 */
public class CPISDocumentTxn implements JPISErrors,JPISConstants
{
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
			sDocName=new String("");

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

		JPDBInteger sLocation=new JPDBInteger(),nDummyOff=new JPDBInteger(),nStartOffset=new JPDBInteger(), nDocSize=new JPDBInteger();
		JPDBInteger pErrorCode=new JPDBInteger();
		JPDBShort nDummy=new JPDBShort(),nDummy2=new JPDBShort();
		JPDBShort nDummy5=new JPDBShort(),nDummy6=new JPDBShort();
		JPDBString sDummy2=new JPDBString(),sDummy3=new JPDBString(),sDocInfo=new JPDBString();
		JPDBShort nHeaderSize=new JPDBShort(),nDocType=new JPDBShort();JPDBShort nDocFlag=new JPDBShort();
		//just doing like this,to get the Document Info and size of the document.
		try{
			// Called only for its output holders: storage location, stored data offset, document
			// size, header size, flags and the site that holds the data. Nothing is downloaded
			// here.
			CImageServer.JtsIsrvr.NGOISGetDocument(sCabinetName,oISIndex.m_sVolumeId, (short)sClientSite,oISIndex.m_nDocIndex,sDocName,sLocation,nDummy,sDummy2,nDummyOff,
			nDocSize,sSiteName, nDummy5,sDummy3,nDummy6,sDocInfo,nHeaderSize,nDocType,nDummy2,nDocFlag,pErrorCode);
				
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
	
		
		//now retreving LIO/Nio.
		if(sLocation.value==0){
			// The requested range must lie within the document body. For example, nOffset 200 and
			// nSize 900 against a document size of 1000 is rejected.
			if((nOffset + nSize) > nDocSize.value){
				CPISGeneral.ErrorLog(3, -6011, "GetDocPartial", "Size to be read exceeds the DocSize");
				throw(CImageServer.oExcep);
			}
			// The caller's offset counts from the start of the document body, so the stored offset
			// and the header are skipped first. For example, stored offset 1000, header 64 and
			// nOffset 200 start the read at byte 1264.
			nStartOffset.value = nDummyOff.value + nHeaderSize.value + nOffset;
			try{
				CPISIOInterface.ISGetDocInFile(oISIndex,sClientSite,nDummy.value,sDummy2.value,nSize,nStartOffset.value,sFileName,nDocFlag.value,nDummy2.value,sDocInfo.value);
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
			// Same offset arithmetic as the local branch. The range check above is applied only to
			// the local branch.
			nStartOffset.value = nDummyOff.value + nHeaderSize.value + nOffset;
	    	try{
				CPISIOInterface.ISGetRemoteDocInFile(oISIndex,nDummy5.value,sDummy3.value,nDummy6.value,nDummy.value,sDummy2.value,nSize,nStartOffset.value,sFileName,nDocFlag.value,nDummy2.value,sDocInfo.value);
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
			sDocName=new String("");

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
		
		JPDBInteger sLocation=new JPDBInteger(),nDummyOff=new JPDBInteger(), 
			nDocSize=new JPDBInteger();
		JPDBInteger pErrorCode=new JPDBInteger();
		JPDBShort nDummy=new JPDBShort(),nDummy2=new JPDBShort();
		JPDBShort nDummy5=new JPDBShort(),nDummy6=new JPDBShort();
		JPDBString sDummy2=new JPDBString(),sDummy3=new JPDBString(),sDocInfo=new JPDBString();
		JPDBShort nHeaderSize=new JPDBShort(),nDocType=new JPDBShort();JPDBShort nDocFlag=new JPDBShort();
		//just doing like this,to get the Document Info and size of the document.
		try{
			CImageServer.JtsIsrvr.NGOISGetDocument(sCabinetName,oISIndex.m_sVolumeId, (short)sClientSite,oISIndex.m_nDocIndex,sDocName,sLocation,nDummy,sDummy2,nDummyOff,
				nDocSize,sSiteName,nDummy5,sDummy3,nDummy6,sDocInfo,nHeaderSize,nDocType,nDummy2,nDocFlag,pErrorCode);
		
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
			nDummyOff.value = nDummyOff.value + nHeaderSize.value;
			docsize = nDocSize.value;

		try{
		  CPISIOInterface.ISGetDocInFile(oISIndex,sClientSite,nDummy.value, sDummy2.value,docsize,
				nDummyOff.value,sFileName,nDocFlag.value,nDummy2.value,sDocInfo.value);
		}
		catch(JPISException e){
			throw(e);
		}
		
		}
		else{
			nDummyOff.value = nDummyOff.value + nHeaderSize.value;
			docsize = nDocSize.value;
			
			//Take the SMS IP from the SMSIp field and the port from the SMSPort field of the INI for this site.
			try{
				// get the new IP and PortNumber from Ini File
				int portErrorFlag=0;
				short port=0;
				// The per-site INI entries SMSIp and SMSPort, looked up by the site value in
				// nDummy5, override the address returned by the server.
				String ip= CImageServer.readIniForSMS("SMSIp",nDummy5.value,sCabinetName);
				String portnumber= CImageServer.readIniForSMS("SMSPort",nDummy5.value,sCabinetName);
				try{
				 // The port must fit in a short. A value such as "40000" fails to parse, and the
				 // server-supplied address is then used.
				 port = Short.parseShort(portnumber);
				}
				catch(NumberFormatException ne)
				{
					portErrorFlag=1;
				}
				// The server-supplied address (sDummy3, nDummy6) is used unless both INI entries
				// are present and the port parsed.
				if(ip.equalsIgnoreCase("")||portnumber.equalsIgnoreCase("")||portErrorFlag==1)
				{ 
				   CPISIOInterface.ISGetRemoteDocInFile(oISIndex,nDummy5.value,sDummy3.value, nDummy6.value,nDummy.value,sDummy2.value,
															docsize,nDummyOff.value,sFileName,nDocFlag.value,nDummy2.value,sDocInfo.value);
				   
				}
				else
			    {
				  // Informational log of the INI address actually used for the remote read.
				  CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:" + ip + ": Port :" + port + ":");
						
				  CPISIOInterface.ISGetRemoteDocInFile(oISIndex,nDummy5.value,ip, port,nDummy.value,sDummy2.value,
															docsize,nDummyOff.value,sFileName,nDocFlag.value,nDummy2.value,sDocInfo.value);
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
};
