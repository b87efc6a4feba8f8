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
 * <p>Title: CPISDocumentTxn</p>
 * <p>Description: This class handles document transactions of Image Server.</p>
 */

public class CPISDocumentTxn implements JPISErrors,JPISConstants
{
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
			
			int nError = 0;
			short nVolBlockId=-1;
			Vector vctSiteInfo=new Vector();
		    Object ThreadList = null; 
		    
		    Object ApplyList = null;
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
					indexData = new String("");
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

				nSourceLen =(int)source.length();

				// An empty file is rejected with -7000, because its size of 0 cannot be used for
				// the reservation.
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
					((JtsImgSrvr)conn).NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);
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
						((JtsImgSrvr)conn).NGOConnectToServer(m_strIPAddress,m_nPortId, 0);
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
			JPDBInteger outputMessage = new JPDBInteger();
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
				((JtsImgSrvr)conn).NGOISAddDocument(caName,m_sVolumeId,nSourceLen,indexData,nDocIndex,m_nVolBlockId,m_strDefVolumePath,m_sOffset,m_strVolumeName,m_sVolBlockSize,m_cReplicateType,m_sHomeSite,m_strIP,m_nPort,outputMessage,ResortCheck);
				// 60040 is let through rather than thrown. The loop below answers it by creating a
				// volume block and asking the server again.
				if (outputMessage.value != 0 && outputMessage.value != 60040)
			    {
					CPISGeneral.ErrorLog_MT(2,outputMessage.value,"AddDocument_MT/NGOISAddDocument",outputMessage.errorMsg,false,null);
			         if (CPISJtsConnectionFlag == 1)
			         	conn.NGOCloseConnection();
		             throw new JPISException(outputMessage.value,"AddDocument_MT/NGOISAddDocument : " + outputMessage.errorMsg);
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
			
			String strSMSName = "3.5";
		    if (outputMessage.value == 60040)
		    {
		    	// The loop repeats as long as the server keeps answering 60040. Each pass builds
		    	// the block description from the values the previous server call returned.
		    	while (outputMessage.value == 60040)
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
		            		CPISIOInterface.ISCreateIntermediateVolBlock_MT(m_sVolumeId,m_sHomeSite.value,vRecovery,strIPOverSMS,SmsPort,m_nVolBlockId.value,strSMSName);
		            	} else {
		            		CPISIOInterface.ISCreateIntermediateVolBlock_MT(m_sVolumeId,m_sHomeSite.value,vRecovery,m_strIP.value,m_nPort.value,m_nVolBlockId.value,strSMSName);
		            	}
		                		                	
		            }
		            catch(JPISException e)
		            {	
		            	// Any failure here makes the whole add start over by calling this method
		            	// again, for as long as the shared counter CImageServer.count is below 5.
		            	// The counter is static, so concurrent or earlier failed calls use up the
		            	// same five attempts.
		            	if (e.m_nError == -10156 || e.m_strMsg == e.m_strMsg)
		                {
	                	if(CImageServer.count < 5)
	                	{
	                	  CImageServer.count++;
		            	  AddDocument_MT(m_JdbConnection,m_strIPAddress,m_nPortId,caName,m_sVolumeId,fileName,recoverData,indexData, index,ResortCheck);
		                }
		                }
		           
		            	  // After a retry that succeeds, this call closes its own connection and
		            	  // returns normally. It rethrows only once the counter has reached 5, and
		            	  // the counter is then left at 5.
		            	  if (CPISJtsConnectionFlag == 1)
				          conn.NGOCloseConnection();
		            	 
		            	  if(CImageServer.count >=5)
		            		 throw e;
		            	  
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
						((JtsImgSrvr)conn).NGOISAddDocWithVolBlockCreation(caName,m_sVolumeId,nSourceLen,indexData,nVolBlockId,nDocIndex,m_nVolBlockId,m_strDefVolumePath,m_sOffset,m_strVolumeName,m_sVolBlockSize,m_cReplicateType,m_sHomeSite,m_strIP,m_nPort,outputMessage,ResortCheck);
				        if (outputMessage.value != 0 && outputMessage.value != 60040)
			         	{
							CPISGeneral.ErrorLog_MT(2,outputMessage.value,"AddDocument_MT/NGOISAddDocWithVolBlockCreation",outputMessage.errorMsg,false,null);
			                if (CPISJtsConnectionFlag == 1)
			                   conn.NGOCloseConnection();
			                String errorMsg = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + outputMessage.errorMsg;
						    throw new JPISException(outputMessage.value,errorMsg);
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
							 	CPISIOInterface.ISDeleteVolBlock_MT(m_sVolumeId,m_sHomeSite.value,nVolBlockId,m_strDefVolumePath.value,strIPOverSMS,SmsPort,(short)-1,(short)-1,strSMSName);
							} else {
								CPISIOInterface.ISDeleteVolBlock_MT(m_sVolumeId,m_sHomeSite.value,nVolBlockId,m_strDefVolumePath.value,m_strIP.value,m_nPort.value,(short)-1,(short)-1,strSMSName);
		            }
					    }
					    catch(JPISException e1)
						{								    	
					    	CPISGeneral.ErrorLog_MT(1,e1.m_nError,"AddDocument_MT/DeleteVolume_MT","ISDeleteVolBlock failed for VolBlockId = " + m_nVolBlockId.value + " "+e1.m_strMsg,false,null);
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
                	CPISIOInterface.ISAddDoc_MT(m_sVolumeId,m_sHomeSite.value,nVolBlockId,m_strDefVolumePath.value,docRecovery,recoverData,fileName,m_sOffset.value,strIPOverSMS,SmsPort,strSMSName);
            	} else {
            		CPISIOInterface.ISAddDoc_MT(m_sVolumeId,m_sHomeSite.value,nVolBlockId,m_strDefVolumePath.value,docRecovery,recoverData,fileName,m_sOffset.value,m_strIP.value,m_nPort.value,strSMSName);
            	}
	    }
		catch(JPISException e)
		{ 
			// Writing the file failed, so the document entry the server already reserved is
			// removed. Errors from that removal are only logged, and the original exception is
			// rethrown.
			try
		    {
				conn.NGOISDeleteDoc(caName,m_sVolumeId,nDocIndex.value,outputMessage);
			    if (outputMessage.value != 0)
			    {
			    	CPISGeneral.ErrorLog_MT(2,outputMessage.value,"AddDocument_MT/NGOISDeleteDoc",outputMessage.errorMsg,false,null);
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
			 ((JtsImgSrvr)conn).NGOISGetSitesForAllVolumes(caName,vctSiteInfo,outputMessage);
			 if (outputMessage.value != 0)
		     {
				CPISGeneral.ErrorLog_MT(2,outputMessage.value,"AddDocument_MT/NGOISGetSitesForAllVolumes",outputMessage.errorMsg,false,null);
				if (CPISJtsConnectionFlag == 1)
					conn.NGOCloseConnection();
				throw new JPISException(outputMessage.value,outputMessage.errorMsg);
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
	
		 // construct a CPISReplication with the document details of the home site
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
		 // This polls once a second until the thread group is empty. The group is static, so the
		 // loop also waits for replication threads started by other calls.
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
