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
 * This class acts as a gateway layer between the function calls from the high level classes and the transaction server
 * calls needed to accomplish the task.
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants {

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
			docKey = new String("");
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
			docSize = (int) filePointer.length();
			filePointer = null;
			// An empty file is rejected with -7000. The size is sent to the Txn Server and stored
			// with the document, so a zero size never reaches the database.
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
		JPDBInteger			rowsReturned = new JPDBInteger();
		JPDBInteger 		pDocIndex = new JPDBInteger();
		JPDBShort 			volBlockId = new JPDBShort();
		JPDBString 			defVolPath = new JPDBString();
		JPDBInteger			docIndexDate = new JPDBInteger();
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
			netConnection.NGOISAddDocument(cabinetName, m_sVolumeId, docSize, docKey, pDocIndex, volBlockId, defVolPath, docIndexDate, volumeName,
				volBlockSize, replicateType, homeSiteID, siteHostName, sitePortId, rowsReturned);
			/* Check status	*/
			if(rowsReturned.value != 0 && rowsReturned.value != 60040)	{
				CPISGeneral.ErrorLog_MT(2, rowsReturned.value, "AddDocument_MT/NGOISAddDocument", rowsReturned.errorMsg, false, null);
				/* Close the socket and throw a new Exception	*/
				if(onlyIfCreatedByUs != 0)
					netConnection.NGOCloseConnection();
				String errStr = "AddDocument_MT/NGOISAddDocument : " + rowsReturned.errorMsg;
				throw new JPISException(rowsReturned.value, errStr);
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
		if(rowsReturned.value == 60040) {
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
						CPISIOInterface.ISCreateIntermediateVolBlock_MT(m_sVolumeId, homeSiteID.value, newVolBlock, ISIpAddress,port , volBlockId.value, "3.5");
					}else
						CPISIOInterface.ISCreateIntermediateVolBlock_MT(m_sVolumeId, homeSiteID.value, newVolBlock, siteHostName.value,sitePortId.value, volBlockId.value, "3.5");
				}
				catch	(JPISException excp) {
					/* Retry the whole addition a limited number of times */
					if((excp.m_nError ==-10156 || excp.m_strMsg == excp.m_strMsg) && CImageServer.count < 5) {
						// The whole addition is redone recursively, bounded by the shared counter
						// CImageServer.count. Once the nested call returns, this call closes its
						// own connection and returns. After 5 attempts the original exception is
						// rethrown instead.
						CImageServer.count++;
						AddDocument_MT(conn,serverName,portId,cabinetName,m_sVolumeId,fileName,recoverData,docKey, idx);
					}
					if(onlyIfCreatedByUs != 0)
						netConnection.NGOCloseConnection();
					if(CImageServer.count >= 5)
						throw excp;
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
					netConnection.NGOISAddDocWithVolBlockCreation(cabinetName, m_sVolumeId, docSize, docKey, tempVolBlockId, pDocIndex, volBlockId, defVolPath, docIndexDate, volumeName, volBlockSize,
										replicateType, homeSiteID, siteHostName, sitePortId, rowsReturned);

					if(rowsReturned.value != 0 && rowsReturned.value != 60040)	{
						CPISGeneral.ErrorLog_MT(2, rowsReturned.value, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", rowsReturned.errorMsg, false, null);
						if(onlyIfCreatedByUs != 0)
							netConnection.NGOCloseConnection();
						String errStr = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + rowsReturned.errorMsg;

						throw new JPISException(rowsReturned.value, errStr);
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
							CPISIOInterface.ISDeleteVolBlock_MT(m_sVolumeId, homeSiteID.value, tempVolBlockId, defVolPath.value, ISIpAddress,port , (short)-1, (short)-1, "3.5");
						}
						else
							CPISIOInterface.ISDeleteVolBlock_MT(m_sVolumeId, homeSiteID.value, tempVolBlockId, defVolPath.value, siteHostName.value,sitePortId.value, (short)-1, (short)-1, "3.5");
					}catch(JPISException excp1){
						CPISGeneral.ErrorLog_MT(1, excp1.m_nError, "AddDocument_MT/DeleteVolume_MT", "ISDeleteVolBlock failed for VolBlockId = "+volBlockId.value+" "+excp1.m_strMsg, false, null);
					}
					String errStr= "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + excp.errorMsg;
					if(onlyIfCreatedByUs != 0)
						netConnection.NGOCloseConnection();

					throw new JPISException(errorCode, errStr);
				}
			}while(rowsReturned.value==60040);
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
				CPISIOInterface.ISAddDoc_MT(m_sVolumeId, homeSiteID.value, tempVolBlockId, defVolPath.value, newDoc, recoverData, fileName,  docIndexDate.value, ISIpAddress, port, "3.5");
			}else
				CPISIOInterface.ISAddDoc_MT(m_sVolumeId, homeSiteID.value, tempVolBlockId, defVolPath.value, newDoc, recoverData, fileName,  docIndexDate.value, siteHostName.value, sitePortId.value, "3.5");
		}
		catch(JPISException excp) {
			/* Upload failed: remove the document record again */
			try {
				// The upload failed, so the document record created above is removed. A failed
				// delete is only logged, and the upload exception is rethrown unchanged.
				netConnection.NGOISDeleteDoc(cabinetName, m_sVolumeId, pDocIndex.value, rowsReturned);
				if(rowsReturned.value !=0 ) {
					CPISGeneral.ErrorLog_MT(2, rowsReturned.value, "AddDocument_MT/NGOISDeleteDoc", rowsReturned.errorMsg, false, null);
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
			netConnection.NGOISGetSitesForAllVolumes(cabinetName, siteData, rowsReturned);
			if(rowsReturned.value != 0)	{
				CPISGeneral.ErrorLog_MT(2, rowsReturned.value, "AddDocument_MT/NGOISGetSitesForAllVolumes", rowsReturned.errorMsg, false, null);
				if(onlyIfCreatedByUs != 0)
					netConnection.NGOCloseConnection();

				throw new JPISException(rowsReturned.value, rowsReturned.errorMsg);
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
		// per-site threads, which receive only connection and site data.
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
