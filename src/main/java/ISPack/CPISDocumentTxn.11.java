package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;
import java.io.RandomAccessFile;

public class CPISDocumentTxn implements JPISErrors,JPISConstants
{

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
        // Every server connection made here uses this logical address.
        String pLogicalAddress = CImageServer.ISEncoding;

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
                pTsSrvr = new JtsImgSrvr(pLogicalAddress);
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
                    pTsSrvr = new JtsImgSrvr(pLogicalAddress);
                    pTsSrvr.NGOConnectToServer(pTshost,(int)sTsPort,0);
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
		JPDBShort       pSrcVol= new JPDBShort();
		// These holders are output parameters. They are filled by the first server call and
		// overwritten by each block-creation call.
		JPDBString      pSrcVolPath= new JPDBString();
		JPDBInteger     pBlkOffset= new JPDBInteger();
		JPDBInteger     pDocSize= new JPDBInteger();

		JPDBString      pCmtPath= new JPDBString();
		JPDBShort       pHomeSite= new JPDBShort();
		JPDBShort       mReplSite=new JPDBShort();
		JPDBString      pDatavolPath= new JPDBString();
		JPDBString      pDataVolume= new JPDBString();
		JPDBShort       pVolBlockSize= new JPDBShort();
		JPDBChar        pReplType=new JPDBChar();
		JPDBChar        bVolHave=new JPDBChar();

        try
        {
            pTsSrvr.NGOISReplicateDocument(pCabname, pIsIndex.m_sVolumeId,
                    pIsIndex.m_nDocIndex, sReplicaSite,(short) 1,
                    nReplicaOption, (short) 1,
                    pSrcVol, pSrcVolPath, pBlkOffset,pDocSize, bVolHave,
                    pCmtPath, mReplSite, pDataVolume, pVolBlockSize,
                    pReplType, pDatavolPath, pHomeSite, pErrcode,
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

		short nErrCode;

        JPISRecoverVolBlock pRecInfo = new JPISRecoverVolBlock();
        JPDBShort pVolume;
        pVolume = new JPDBShort();
        String pReplStatus;

        // Starts as the source volume reported by the first server call.
        pVolume.value = ((short) pSrcVol.value);
        // The same status value is passed to block creation and to document replication.
        pReplStatus="3.5";

        // 60040 means the replica site has no volume block yet. The first call's outputs describe
        // the source, and are used to create that block.
        if (pErrcode.value == 60040)
        {

            // Each pass creates a block at the destination, then asks the server again. The loop
            // repeats as long as the server still answers 60040.
            do {

                // These fields are refreshed on every pass from the latest server outputs. Both
                // the default volume path and the block path take pSrcVolPath.
                pRecInfo.m_sHomeSite = pHomeSite.value;
                pRecInfo.m_strDefVolumePath = pSrcVolPath.value;
                pRecInfo.m_strVolumeName = pDataVolume.value;
                pRecInfo.m_sVolBlockSize = pVolBlockSize.value;
                pRecInfo.m_cReplicateType = pReplType.value;
                pRecInfo.m_strVolBlockPath = pSrcVolPath.value;

                try
                {
                    CPISIOInterface cPISIO= new CPISIOInterface();
                    cPISIO.ISCreateIntermediateVolBlock1_MT(pIsIndex.m_sVolumeId,sReplicaSite,pRecInfo,dstSMSObj,null,(short)0,pVolume.value,pReplStatus, bReqdLog, pLogFile);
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

                // Keeps the volume that was passed to block creation and hands it to the server.
                // The fresh holder below then receives the volume the server returns;
                // ISReplicateDoc_MT uses that value later.
                nErrCode = pVolume.value;
                // A fresh holder receives the volume returned by the next server call.
                pVolume= new JPDBShort();

                try
                {
                     pTsSrvr.NGOISReplicateDocWithVolBlockCreation(
                        pCabname,
                        pIsIndex.m_sVolumeId,
                        pIsIndex.m_nDocIndex,
                        sReplicaSite,
                        nErrCode,
                        (short)	1,
                        nReplicaOption,
                        (short)	1,
                        pVolume,
                        pSrcVolPath,
                        pBlkOffset,
                        pDocSize,
                        bVolHave,
                        pCmtPath,
                        mReplSite,
                        pDataVolume,
                        pVolBlockSize,
                        pReplType,
                        pDatavolPath,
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

		int nDocLen = pDocSize.value + 965;

        // The work file name includes cabinet, volume, document and replica site, so different
        // replications do not share a file. For example, cabinet "cab", volume 2, document 15 and
        // site 3 give C:\WorkFile_cab_2_15_3.
        String       pLocalPath = new String( "C:\\WorkFile_" + pCabname + "_" +pIsIndex.m_sVolumeId + "_" + pIsIndex.m_nDocIndex + "_" + sReplicaSite );

        try
        {
        	// Reads the whole document, from offset 0 through pDocSize bytes, from the source
        	// volume path returned by the server, using the home site reported by the server.
        	GetDocPartial_MT(pCabname, pIsIndex, pDatavolPath.value, 0, pDocSize.value, pLocalPath, pTsSrvr, srcSMSObj, pHomeSite.value, bReqdLog, pLogFile, pSiteName);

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
            // pVolume holds the source volume from the first call when no block was needed.
            // Otherwise it holds the volume returned by the last block-creation call.
            CPISIOInterface.ISReplicateDoc_MT(pIsIndex,sReplicaSite,pVolume.value,pSrcVolPath.value,pBlkOffset.value,pDocSize.value,dstSMSObj,pDocRecInfo,pDocData,pReplStatus,pCabname, bReqdLog, pLogFile);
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
            // bVolHave comes from the most recent server call. That is the block-creation call
            // when the loop ran.
            pTsSrvr.NGOISFinaliseDoc(pCabname, pIsIndex.m_sVolumeId,
                    sReplicaSite, pIsIndex.m_nDocIndex, bVolHave.value,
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

}
