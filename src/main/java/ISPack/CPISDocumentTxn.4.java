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
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Error codes are negative, except server result codes such as 60040, which are passed through as
 * the exception code.
 */
public class CPISDocumentTxn implements JPISErrors,JPISConstants {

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
			docName = new String("");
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
			// An empty file is rejected with -7000, because a zero size cannot be told apart from
			// a failed size lookup.
			docSize = (int) file.length();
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
		JPDBInteger additionalDetailsOut = new JPDBInteger();
		JPDBString defVolPathOut = new JPDBString();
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
				additionalDetailsOut,
				defVolPathOut,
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

		String versionname = "3.5";

		// 60040: a new volume block has to be created before the document can be added
		if (result.value == 60040) {
			// Each pass creates one block, then asks the server again. The loop repeats for as
			// long as the server answers 60040.
			do {
				newVolBlockData.m_sHomeSite = homeSite.value;
				newVolBlockData.m_strDefVolumePath = volBlockPathOut.value;
				newVolBlockData.m_strVolumeName = defVolPathOut.value;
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
				    // A failed block creation restarts the whole addition through a recursive call
				    // while the shared static counter is below 5. This call then closes its own
				    // connection and returns, leaving the outcome to the nested call. Once the
				    // counter reaches 5, the exception is rethrown.
				    if ((exp.m_nError == -10156)||(exp.m_strMsg == exp.m_strMsg))
					{
						if(CImageServer.count < 5)
						{
							CImageServer.count++;
							// try again without changing anything.
							AddDocument_MT(serverName,userName,password,cabinetName,m_sVolumeId,fileName,data,docName,index);
						}		
					}
					if (bConnected == true)
					{
						fserver.NGOCloseConnection();
					}
					if(CImageServer.count >= 5)
					{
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
						additionalDetailsOut,
						defVolPathOut,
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
					   CPISGeneral.ErrorLog_MT(1,jpis.m_nError, "AddDocument_MT/DeleteVolume_MT", "ISDeleteVolBlock failed for VolBlockId = " + volBlockIdOut.value + " " + jpis.m_strMsg, false, null);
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
					additionalDetailsOut.value,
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
					additionalDetailsOut.value,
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
			// itself is not kept or started.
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
					// Polls once per second. activeCount covers the whole static group, so threads
					// started by other calls also keep this loop waiting.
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
