package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;

import java.io.ByteArrayOutputStream;

/**
 * Client-side document transactions. Each public step checks its arguments and the connection
 * state, logs the failure, then throws the shared CImageServer.oExcep instead of a new exception.
 */
public class CPISDocumentTxn implements JPISErrors ,JPISConstants {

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
			docKey = new String("");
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

		JPDBInteger status = new JPDBInteger();
		JPDBShort docType = new JPDBShort();
		JPDBString docPath = new JPDBString();
		JPDBInteger cabOffset = new JPDBInteger();
		JPDBInteger docLen = new JPDBInteger();
		JPDBInteger errorCode = new JPDBInteger();
		JPDBShort isIndexSite = new JPDBShort();
		JPDBShort revport = new JPDBShort();
		JPDBString revipaddr = new JPDBString();
		JPDBString smsBuf = new JPDBString();
		JPDBString paramReceived = new JPDBString();
		JPDBShort tmpPageOffset = new JPDBShort();
		JPDBShort blockSize = new JPDBShort();
		JPDBShort pageWidth = new JPDBShort();
		JPDBShort pageHeight = new JPDBShort();

		try {
			CImageServer.JtsIsrvr.NGOISGetDocument(cabinetName,
				isIndex.m_sVolumeId, clientSite, isIndex.m_nDocIndex,
				docKey, status, docType, docPath, cabOffset, 
				docLen, smsBuf, isIndexSite, revipaddr, revport, paramReceived,
				tmpPageOffset, blockSize, pageWidth, pageHeight, errorCode);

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
		if (status.value == 0) {
			// The page offset from the server is added to the cabinet offset. For example, 4096 +
			// 512 gives 4608.
			cabOffset.value += tmpPageOffset.value;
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
							docTotalLen, cabOffset.value, pageOffset, buf, pageHeight.value, pageWidth.value, paramReceived.value);
				
				}else{
					CPISIOInterface.ISGetPage(isIndex, clientSite,revipaddr.value,
							revport.value, docType.value, docPath.value, docTotalLen,
							cabOffset.value, pageOffset, buf,pageHeight.value, pageWidth.value, paramReceived.value);
				}	
			}catch(JPISException le){
				// I/O errors pass through unchanged, not as oExcep, so the caller sees the
				// original error.
				throw le;
			}
			
		} else {
		// Replica document
			cabOffset.value += tmpPageOffset.value;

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
							docTotalLen, cabOffset.value, pageOffset, buf,pageHeight.value, pageWidth.value, paramReceived.value);
				}else{
				
					CPISIOInterface.ISGetPage(isIndex, isIndexSite.value,
						revipaddr.value, revport.value, docType.value,docPath.value,
						docTotalLen, cabOffset.value, pageOffset, buf,pageHeight.value, pageWidth.value, paramReceived.value);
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
		int result=-1;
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
		JPDBShort volSite=new JPDBShort();
		JPDBString volPath=new JPDBString();
		JPDBInteger docLen=new JPDBInteger();
		JPDBInteger pageDocLen=new JPDBInteger();
		JPDBString volBlockPath=new JPDBString();
		JPDBShort volBlockSize = new JPDBShort();		
		JPDBString volFormat = new JPDBString();
		JPDBShort blockSize = new JPDBShort();				
		JPDBChar docType = new JPDBChar();
		JPDBChar replica = new JPDBChar();
 		JPDBString pageDocName = new JPDBString();
		JPDBShort intermediateSite = new JPDBShort();	
		try {
			CImageServer.JtsIsrvr.NGOISReplicateDocument(cabinetName,
					isIndex.m_sVolumeId, isIndex.m_nDocIndex,
					replicaSite, (short) 1, replicaFlags, (short) 1,
					volSite,volPath,pageDocLen,docLen,replica,volBlockPath,volBlockSize,volFormat,blockSize,docType,pageDocName,intermediateSite,status,docLockedBy,docCreatedSite);

			if (status.value != 0 && status.value!=60040) {
				CPISGeneral.ErrorLog(2, status.value, "ReplicateDocumentWithConnection/NGOISReplicateDocument", status.errorMsg);
				throw CImageServer.oExcep;
			}
		} catch (JtsException e) {
			CPISGeneral.ErrorLog(5, e.getErrorCode(), "ReplicateDocumentWithConnection/NGOISReplicateDocument", e.errorMsg);
			throw CImageServer.oExcep;
		}
		oVolBlock = new JPISRecoverVolBlock();
		short nInterSite = volSite.value;
		String strReplicaSMSVer = "3.5";

		// Keep creating intermediate volume blocks while the server returns 60040
		if (status.value == 60040) {
			do {
				// intermediateSite is filled only by NGOISReplicateDocument, because the call
				// inside the loop does not take it. Every pass therefore uses the site returned by
				// the first call.
				oVolBlock.m_sHomeSite = intermediateSite.value;
				oVolBlock.m_strDefVolumePath=volPath.value;
				oVolBlock.m_strVolumeName=volFormat.value;
				oVolBlock.m_sVolBlockSize=blockSize.value;
				oVolBlock.m_cReplicateType = docType.value;
				oVolBlock.m_strVolBlockPath = volPath.value;

				try {
					CPISIOInterface obj = new CPISIOInterface();
					obj.ISCreateIntermediateVolBlock1(isIndex.m_sVolumeId,
							replicaSite, oVolBlock, volBlockPath.value, volBlockSize.value, volSite.value, strReplicaSMSVer);
				} catch (JPISException le) {
					// Failures from block creation pass through unchanged, not as oExcep.
					throw le;
				}
				// nInterSite keeps the site of the block just created, which the next server call
				// needs. volSite then gets a fresh holder for the site the server returns.
				nInterSite=volSite.value;
				volSite = new JPDBShort();
				try {
					CImageServer.JtsIsrvr.NGOISReplicateDocWithVolBlockCreation(
							cabinetName, isIndex.m_sVolumeId, isIndex.m_nDocIndex,
							replicaSite,nInterSite , (short)1, replicaFlags,(short) 1,volSite,volPath,pageDocLen,docLen,replica,volBlockPath,
							volBlockSize,volFormat,blockSize,docType,pageDocName,status,docLockedBy,docCreatedSite);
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
	
		int docSize = docLen.value+ 965;
		// Work file name built from cabinet, volume, doc index and target site. For example, "C1",
		// 2, 15, 3 gives C:\WorkFile_C1_2_15_3. A different target site therefore gets a different
		// file.
		String strLocalDocName = new String("C:\\WorkFile" + "_" +cabinetName + "_"+ isIndex.m_sVolumeId + "_"	+	isIndex.m_nDocIndex + "_" +	replicaSite);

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
			// volSite and volPath hold the values from the last server answer, which is the final
			// loop pass when intermediate blocks were created.
			CPISIOInterface.ISReplicateDocWithConnection(isIndex, replicaSite,volSite.value,
					volPath.value, pageDocLen.value, docLen.value, oReplicaSMSRqstr,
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
				replica.value, (short) 1, replicaFlags, (short) 1,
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
		int result=-1;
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
		JPDBShort volSite=new JPDBShort();
		JPDBString volPath=new JPDBString();
		JPDBInteger docLen=new JPDBInteger();
		JPDBInteger pageDocLen=new JPDBInteger();
		JPDBString volBlockPath=new JPDBString();
		JPDBShort volBlockSize = new JPDBShort();		
		JPDBString volFormat = new JPDBString();
		JPDBShort blockSize = new JPDBShort();				
		JPDBChar docType = new JPDBChar();
		JPDBChar replica = new JPDBChar();
 		JPDBString pageDocName = new JPDBString();
		JPDBShort intermediateSite = new JPDBShort();	
		try {
			CImageServer.JtsIsrvr.NGOISReplicateDocument(cabinetName,
					isIndex.m_sVolumeId, isIndex.m_nDocIndex,
					replicaSite, (short) 1, replicaFlags, (short) 1,
					volSite,volPath,pageDocLen,docLen,replica,volBlockPath,volBlockSize,volFormat,blockSize,docType,pageDocName,intermediateSite,status,docLockedBy,docCreatedSite);

			if (status.value != 0 && status.value!=60040) {
				CPISGeneral.ErrorLog(2, status.value, "ReplicateDocument/NGOISReplicateDocument", status.errorMsg);
				throw CImageServer.oExcep;
			}
		} catch (JtsException e) {
			CPISGeneral.ErrorLog(5, e.getErrorCode(), "ReplicateDocument/NGOISReplicateDocument", e.errorMsg);
			throw CImageServer.oExcep;
		}
		oVolBlock = new JPISRecoverVolBlock();
		short nInterSite = volSite.value;
		String strReplicaSMSVer = "3.5";

		// Keep creating intermediate volume blocks while the server returns 60040
		if (status.value == 60040) {
			do {
				oVolBlock.m_sHomeSite = intermediateSite.value;
				oVolBlock.m_strDefVolumePath=volPath.value;
				oVolBlock.m_strVolumeName=volFormat.value;
				oVolBlock.m_sVolBlockSize=blockSize.value;
				oVolBlock.m_cReplicateType = docType.value;
				oVolBlock.m_strVolBlockPath = volPath.value;

				try {
					CPISIOInterface obj = new CPISIOInterface();
					obj.ISCreateIntermediateVolBlock1(isIndex.m_sVolumeId,replicaSite, oVolBlock, volBlockPath.value, volBlockSize.value, volSite.value, strReplicaSMSVer);
				} catch (JPISException le) {
					throw le;
				}
				// Keep the site of the block just created before volSite gets a fresh holder for
				// the server's next answer.
				nInterSite=volSite.value;
				volSite = new JPDBShort();
				try {
					CImageServer.JtsIsrvr.NGOISReplicateDocWithVolBlockCreation(
							cabinetName, isIndex.m_sVolumeId, isIndex.m_nDocIndex,
							replicaSite,nInterSite , (short)1, replicaFlags,(short) 1,volSite,volPath,pageDocLen,docLen,replica,volBlockPath,volBlockSize,volFormat,blockSize,docType,pageDocName,status,docLockedBy,docCreatedSite);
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
	
		int docSize = docLen.value+ 965;
		// Work file name built from cabinet, volume, doc index and target site, for example
		// C:\WorkFile_C1_2_15_3.
		String strLocalDocName = new String("C:\\WorkFile" + "_" +cabinetName + "_"+ isIndex.m_sVolumeId + "_"	+	isIndex.m_nDocIndex + "_" +	replicaSite);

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
			CPISIOInterface.ISReplicateDoc(isIndex, replicaSite,volSite.value, volPath.value,
					pageDocLen.value, docLen.value, volBlockPath.value,volBlockSize.value,
					oReplicaDocData, oRecoverDocData,strReplicaSMSVer, cabinetName);
		} catch (JPISException le ) {
			CPISGeneral.deleteFile(strLocalDocName);
			throw CImageServer.oExcep;
		}

		try {
			CImageServer.JtsIsrvr.NGOISFinaliseDoc(cabinetName,
				isIndex.m_sVolumeId, replicaSite, isIndex.m_nDocIndex, replica.value, (short) 1, replicaFlags, (short) 1,docLockedBy, docCreatedSite, status);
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
}
