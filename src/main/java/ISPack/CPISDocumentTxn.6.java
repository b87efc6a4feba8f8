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
 * Adds one document to an image server volume, writing the file to the volume block the
 * transaction server assigns and, unless the volume is local only, copying it to the volume's
 * other sites. Every server or file-write failure is logged and then thrown as a JPISException.
 */
public class CPISDocumentTxn implements JPISErrors,JPISConstants {

	/**
	 *  Adds a document to the file system of the given volume and, unless the volume
	 *  is not replicated, replicates it to the other sites of the volume. <br>
	 */

	static public void AddDocument_MT(JtsConnection hSock, String strHostName, short sPortId,
									 String strCabinetName, short sVolumeId, String strFileName,
									 JPDBRecoverDocData DocData, String strDocTypeName,
									 String strConnectionType, JPISIsIndex NewIsIndex)throws JPISException{
		int nError = 0;
		Vector vSites = new Vector();
		Vector allSites = new Vector();
		JtsImgSrvr m_PISServer = null;
		boolean bNGOCall = false;
		int nNoOfThreads = -1;
		boolean bJDTSTypeConnection = false;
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
					strDocTypeName = new String("");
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

				// The size is taken as an int. An empty file is rejected with -7000, and a missing
				// path or a directory with -6004.
				try {
					File objTempFile = new File(strFileName);
					if (objTempFile.isFile()) {
						nDocSize = (int)objTempFile.length();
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
					bJDTSTypeConnection =  false;
				}
				else{
					bJDTSTypeConnection = true;
				}

				if (bJDTSTypeConnection){
					// With no application servers configured, a connection is made only when JNDI
					// is enabled.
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
				JPDBInteger nDocRef = new JPDBInteger();
				JPDBInteger nDocIdx = new JPDBInteger();
				JPDBShort sVolBlock = new JPDBShort();
				JPDBString strVolBlockPath = new JPDBString();
				JPDBString strHostVolName = new JPDBString();
				JPDBShort sVolBlockSize = new JPDBShort();
				JPDBChar cReplicateType = new JPDBChar();
				JPDBShort sHomeSiteId = new JPDBShort();
				JPDBString strSMSHostAddress = new JPDBString();
				JPDBShort sSMSPortId = new JPDBShort();
				JPDBInteger nAddDocError = new JPDBInteger();
				try {
					m_PISServer.NGOISAddDocument(strCabinetName,sVolumeId,nDocSize,strDocTypeName,nDocIdx,sVolBlock,strVolBlockPath,
										nDocRef,strHostVolName,sVolBlockSize,cReplicateType,sHomeSiteId, strSMSHostAddress,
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
						VolBlock.m_strVolumeName = strHostVolName.value;
						VolBlock.m_sVolBlockSize = sVolBlockSize.value;
						VolBlock.m_cReplicateType = cReplicateType.value;
						String Path = strVolBlockPath.value;
						VolBlock.m_strVolBlockPath = Path;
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
										sSMSPortId.value, sVolBlock.value, "3.5");
							}else{
								CPISGeneral.ErrorLog(6, 0, "RegisterConnection","Connecting to SMS using IP:"+smsIp+": Port :"+(ISMSPortNo)+":");
								CPISIOInterface.ISCreateIntermediateVolBlock_MT(sVolumeId, sHomeSiteId.value, VolBlock, smsIp,
																			ISMSPortNo, sVolBlock.value, "3.5");
							}
						}catch(JPISException excISException){
							// Retries the whole addition by recursion while the static,
							// process-wide CImageServer.count is below 5. This call then closes
							// its own connection and either rethrows once the count reaches 5 or
							// returns, leaving the result to the recursive call.
							if(((excISException.m_nError == -10156) || (excISException.m_strMsg == excISException.m_strMsg)) && (CImageServer.count < 5)){
								CImageServer.count ++;
								AddDocument_MT(hSock, strHostName, sPortId, strCabinetName, sVolumeId, strFileName, DocData, strDocTypeName,strConnectionType,NewIsIndex);
							}
							if (bNGOCall) m_PISServer.NGOCloseConnection();
							if(CImageServer.count >= 5){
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
																			nDocRef,strHostVolName,sVolBlockSize,cReplicateType,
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
								       							sSMSPortId.value,(short) -1,(short) -1,"3.5");
									  }else{
								    				CPISGeneral.ErrorLog(6, 0, "RegisterConnection","Connecting to SMS using IP:"+smsIp+": Port :"+(ISMSPortNo)+":");
										   			CPISIOInterface.ISDeleteVolBlock_MT(sVolumeId,sHomeSiteId.value,nTempVolBlockId,strVolBlockPath.value,
								   							smsIp, ISMSPortNo,(short) -1,(short) -1,"3.5");
									   	}
							} catch (JPISException objISException) {
								CPISGeneral.ErrorLog_MT(1, objISException.m_nError, "AddDocument_MT/DeleteVolume_MT",
												"ISDeleteVolBlock failed for VolBlockId = "+sVolBlock.value+" "+objISException.m_strMsg, false, null);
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
							CPISIOInterface.ISAddDoc_MT(sVolumeId, sHomeSiteId.value, nTempVolBlockId, strVolBlockPath.value, m_objIsRecoverDoc, DocData, strFileName, nDocRef.value, strSMSHostAddress.value, sSMSPortId.value, "3.5");
					  }else{
									CPISGeneral.ErrorLog(6, 0, "RegisterConnection","Connecting to SMS using IP:"+smsIp+": Port :"+(ISMSPortNo)+":");
									CPISIOInterface.ISAddDoc_MT(sVolumeId, sHomeSiteId.value, nTempVolBlockId, strVolBlockPath.value, m_objIsRecoverDoc, DocData, strFileName, nDocRef.value, smsIp, ISMSPortNo, "3.5");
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

					CPISReplication objPrimarySite = new CPISReplication(m_PISServer,strCabinetName,sVolumeId,nDocIdx.value,nDocSize,
							sHomeSiteId.value,strDocTypeName,m_objIsRecoverDoc,DocData,strFileName,null,1);
					JPISBoolean ISTransFail = new JPISBoolean(false);
						// One thread per destination site. All threads share ISTransFail, and any
						// of them may set it.
						for(int i = 0; i < nNoOfThreads; i ++)
							new CPISReplication(m_PISServer,docRepDetails[i].m_sSiteId, DestSiteArray[i].m_strPath, DestSiteArray[i].m_nPortId, ISTransFail).start();
							// wait until all replication threads have finished
							while (CPISReplication.replicationGroup.activeCount() != 0){
								// Polls once a second until the static replicationGroup has no
								// live threads. Replication threads started by other concurrent
								// additions in the same group therefore also keep this call
								// waiting.
								try{
									Thread.sleep(1000);
								}catch (Exception e) {e.printStackTrace();}
							}

						if (bNGOCall) m_PISServer.NGOCloseConnection();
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
