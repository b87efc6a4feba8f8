/*
 * Copies one document to several replica sites at once, with one thread per site. A caller first
 * builds a shared-data instance. Its constructor fills the static document fields, empties
 * docStatus, resets the thread counter and creates the thread group. Per-site instances built
 * afterwards join that group as threads. In run(), the static TxnId chooses the file or buffer
 * path; with a server client, the thread asks the server where the copy goes, creates volume
 * blocks while the server requests them, writes the data to the site and finalises the document.
 * Results are appended to the shared docStatus Vector as JPISDocRepStat entries.
 */
package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISBoolean;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISDocRepStat;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import java.lang.reflect.Array;
import java.util.Vector;

/**
* This class is used for Replicating the Document on the Replication Sites.
*/

class CPISReplication extends Thread implements JPISConstants, JPISErrors
{

	 /**
	  * Counter for thread names. The shared-data constructors reset it to 0 and each per-site
	  * constructor pre-increments it, so after a reset three sites get Thread-1, Thread-2 and
	  * Thread-3.
	  */
	 private static int threadIndex;
	 /**
	  * Site id this thread replicates to; it is copied into the status entry and into most log
	  * messages.
	  */
	 private short ReplicaSite;
     /**
      * Port and address the caller expects for this site. When the server answers with status 0,
      * its returned port and address must equal these, or the _MT path fails with -6015.
      */
     private short PortId;
	 private String SiteAddress;
	
	 /**
	  * The caller's flag object. The file path and both unsupported methods set it to true on
	  * failure, while ReplicateBuffer_MT and its catch in run() leave it untouched, so buffer
	  * failures show up only in docStatus.
	  */
	 public JPISBoolean Error;
     /**
      * Values of TxnId: run() dispatches on them, and the shared-data constructors use them to
      * decide whether to copy the buffer or the file name.
      */
     public static final int
     REPLICATE_FILE 	= 1,
     REPLICATE_BUFFER 	= 2;

     /**
      * Result list shared by the threads of a batch. Each shared-data constructor replaces it with
      * an empty Vector, and threads append entries through Vector's synchronized methods.
      */
     public static volatile Vector docStatus;
     /**
      * Document data read by the replication threads. Because these fields are static, building a
      * new shared-data instance while earlier threads still run changes the values those threads
      * read.
      */
     private static String cabinetName,UserIndex;
     private static short VolumeId;
     private static int DocIndex, DocSize;
     private static short HomeSite;
     /**
      * Static, so all threads of a batch follow the path chosen when the shared-data instance was
      * built.
      */
     private static int TxnId;
     private static JPISRecoverDoc DocInfo;
     private static JPDBRecoverDocData DocDBInfo;
     private static String FileName;
     /**
      * Private copy of the caller's bytes, made in the constructor so that later writes to the
      * caller's array don't reach the threads; null on the file path.
      */
     private static byte[] buffer;
     /**
      * Group the per-site threads join; null until a shared-data constructor runs, and recreated
      * by each one.
      */
     public static ThreadGroup replicationGroup=null;
     /**
      * Server client. When it is null, run() falls back to the unsupported methods; only per-site
      * instances built with a client use the _MT paths.
      */
     private JtsImgSrvr JtsIsrvr =null;

    /**
     * Constructs a <code>CPISReplication</code> object holding the shared
     * document data for the replication threads.
     * @param TxnId int type identifies if this constructor is called for 
	 *				REPLICATE_FILE or REPLICATE_BUFFER
     */

     public CPISReplication (JtsImgSrvr jtsIsrvr, String CabinetName,
             short VolumeId, int DocIndex, int DocSize, short HomeSite,
             String UserIndex, JPISRecoverDoc DocInfo, JPDBRecoverDocData DocDBInfo,
             String FileName, byte[] buffer, int TxnId)
     {
            // Kept on this instance only; the per-site threads use the client passed to their own
            // constructor.
            this.JtsIsrvr=jtsIsrvr;
     		// A new group per batch, so threads of a later batch don't join an earlier batch's
     		// group.
     		replicationGroup = new ThreadGroup("Replicate");
     		cabinetName = new String(CabinetName); 
     		// Assignments through this write the static fields, which sets the data for every
     		// thread of the class.
     		this.VolumeId  = VolumeId; 
     		this.DocIndex  = DocIndex; 
     		this.DocSize   = DocSize; 
     		this.HomeSite  = HomeSite; 
       		this.UserIndex = new String (UserIndex); 
     		this.DocInfo   = DocInfo; 
     		this.DocDBInfo = DocDBInfo; 
      		this.TxnId  = TxnId;
     		
     		if (this.TxnId == REPLICATE_BUFFER)
     		{
     		    // Array.getLength throws NullPointerException for a null array, so the buffer path
     		    // needs a non-null buffer.
     		    int Size = Array.getLength (buffer);
     		    this.buffer = new byte[Size];
     		    System.arraycopy (buffer, 0, this.buffer, 0, Size);
     		    this.FileName = null;
     		}
     		else if (this.TxnId == REPLICATE_FILE)
     		{
     		    // new String throws on a null argument, so the file path needs a file name.
     		    this.FileName = new String (FileName);
     		    this.buffer = null;
     		}
     		// Each batch starts with an empty result list and thread names counting again from
     		// Thread-1.
     		docStatus = new Vector ();
     		threadIndex = 0;
     
     }

/**
 * Constructs a <code>CPISReplication</code> object holding the shared
 * document data for the replication threads.
 * @param TxnId int type identifies if this constructor is called for 
 *				REPLICATE_FILE or REPLICATE_BUFFER
 */
     public CPISReplication (String CabinetName,
             short VolumeId, int DocIndex, int DocSize, short HomeSite,
             String UserIndex, JPISRecoverDoc DocInfo, JPDBRecoverDocData DocDBInfo,
             String FileName, byte[] buffer, int TxnId)
     {
     		// Sets the same static data as the constructor above, without storing a server client.
     		replicationGroup = new ThreadGroup("Replicate");
     		cabinetName = new String(CabinetName); 
     		this.VolumeId  = VolumeId; 
     		this.DocIndex  = DocIndex; 
     		this.DocSize   = DocSize; 
     		this.HomeSite  = HomeSite; 
       		this.UserIndex = new String (UserIndex); 
     		this.DocInfo   = DocInfo; 
     		this.DocDBInfo = DocDBInfo; 
      		this.TxnId  = TxnId;
     		
     		if (this.TxnId == REPLICATE_BUFFER)
     		{
     		    int Size = Array.getLength (buffer);
     		    this.buffer = new byte[Size];
     		    System.arraycopy (buffer, 0, this.buffer, 0, Size);
     		    this.FileName = null;
     		}
     		else if (this.TxnId == REPLICATE_FILE)
     		{
     		    this.FileName = new String (FileName);
     		    this.buffer = null;
     		}
     		docStatus = new Vector ();
     		threadIndex = 0;
     
     }

    /**
     * Per-site thread without a server client: JtsIsrvr stays null, so run() takes the unsupported
     * ReplicateFile or ReplicateBuffer path and records a failure.
     */
    public CPISReplication (short ReplicaSite, String SiteAddress, short PortId, JPISBoolean error)
     {
     	// Joins the group made by the latest shared-data constructor and takes the next name, so
     	// that constructor has to run before any per-site one.
     	super (replicationGroup,("Thread-"+ ++threadIndex)); 
        this.ReplicaSite 	= ReplicaSite;  
    	this.SiteAddress 	= new String(SiteAddress);
    	this.PortId 	 	= PortId;
        this.Error          = error;
      
     }


     /**
      * Per-site thread with a server client, which makes run() use ReplicateFile_MT or
      * ReplicateBuffer_MT.
      */
     public CPISReplication (JtsImgSrvr jtsIsrvr, short ReplicaSite, String SiteAddress, short PortId, JPISBoolean error){
         super (replicationGroup,("Thread-"+ ++threadIndex)); 
         this.ReplicaSite 	= ReplicaSite;  
         this.SiteAddress 	= new String(SiteAddress);
         this.PortId 	 	= PortId;
         this.JtsIsrvr=jtsIsrvr; 
         this.Error          = error;      
     }

    /**
     * Runs one site's replication. A JPISException from an _MT method is caught here and turned
     * into a status entry and a log line, so the thread does not die from it.
     */
    public void run ()
    {
        
        // TxnId is set by the shared-data constructor; any other value matches no case, and the
        // thread ends without adding a status entry.
        switch (TxnId)
        {
        	case REPLICATE_FILE :
        	    if (JtsIsrvr!=null){
        	        try{
        	            ReplicateFile_MT();
        	        }catch (JPISException e){
        	            // Recorded like the method's own failures: a false status, a log line and Error.
        	            JPISDocRepStat DocStatus = new JPISDocRepStat ();
        	            DocStatus.m_sSiteId = this.ReplicaSite;
        	            docStatus.addElement (DocStatus);
        	            CPISGeneral.ErrorLog_MT (3, e.m_nError, "AddDocument_MT", e.m_strMsg+" Replication failed for Site :"+this.ReplicaSite, false, null);
        	            Error.setValue (true);
        	        }
        	    }else{
        	    ReplicateFile ();
        	    }
        	    break;

        	case REPLICATE_BUFFER :
        	    if (JtsIsrvr!=null){
                    try{
                        ReplicateBuffer_MT();
                    }catch (JPISException e){
                        // Recorded like the method's own failures: a false status and a log line.
                        JPISDocRepStat DocStatus = new JPISDocRepStat ();
                        DocStatus.m_sSiteId = this.ReplicaSite;
                        docStatus.addElement (DocStatus);
                        CPISGeneral.ErrorLog_MT (3, e.m_nError, "ReplicateBuffer_MT", e.m_strMsg+" Replication failed for Site :"+this.ReplicaSite, false, null);
                    }
                }else{
        	    ReplicateBuffer ();
                }
        	    break;
        }
        
    }

    
/**
 * This call is no longer supported; it always reports a failed replication.
*/
    public void ReplicateFile ()
    {
      JPISDocRepStat DocStatus = new JPISDocRepStat ();
      DocStatus.m_bDocStatus = false;
      docStatus.addElement (DocStatus);
      CPISGeneral.ErrorLog (3,-6001 ,
        "ReplicateFile",
        "This call is no longer Supported. Replication failed for Site :"+this.ReplicaSite); 
      Error.setValue (true); 
      
    }
/**
 * This call is no longer supported; it always reports a failed replication.
 */
    public void ReplicateBuffer ()
    {
        JPISDocRepStat DocStatus = new JPISDocRepStat ();
        DocStatus.m_bDocStatus = false;
        docStatus.addElement (DocStatus);
        CPISGeneral.ErrorLog (3,-6001 ,
          "ReplicateBuffer",
          "This call is no longer Supported. Replication failed for Site :"+this.ReplicaSite);   
        Error.setValue (true);

     }
    
    /**
     * Copies the file to this thread's site. NGOISReplicateDocument fills the empty holders with
     * the placement; a 60040 answer leads into the block-creation loop; ISAddDoc1_MT writes the
     * file at DocOffset; NGOISFinaliseDoc completes the record. A failure appends a false status,
     * logs with errorContext, sets Error and returns. A JPISException is rethrown so run() can
     * record it.
     */
    public void ReplicateFile_MT() throws JPISException{
        
        int retVal =-1;
        JPISDocRepStat DocStatus = new JPISDocRepStat ();
        // Output holders filled by the server calls; ngDocId and ngVolBlkId carry values from the
        // replicate call to NGOISFinaliseDoc.
        JPDBInteger ngDocId =  new JPDBInteger();
        JPDBShort ngVolBlkId = new JPDBShort();
    
        JPDBShort OtherVolBlockId= new JPDBShort ();
        JPDBString DefVolumePath = new JPDBString ();
        JPDBInteger DocOffset = new JPDBInteger ();
        // The local DocSize, SiteAddress, PortId and UserIndex shadow the fields of the same
        // names, which this method reaches as this.DocSize and so on.
        JPDBInteger DocSize = new JPDBInteger ();
        JPDBString SiteAddress = new JPDBString ();
        JPDBString VolumeName = new JPDBString ();
         JPDBShort VolBlockSize= new JPDBShort ();
         JPDBChar Type = new JPDBChar ();
         JPDBInteger DbStatus = new JPDBInteger ();
         JPDBChar FinaliseType = new JPDBChar ();
         JPDBShort PortId = new JPDBShort ();
         JPDBString UserIndex = new JPDBString ();
    	
        DocStatus.m_sSiteId = this.ReplicaSite;
        // Starts as success; only failure branches set it to false before appending.
        DocStatus.m_bDocStatus = true;
        // Names the site, volume, document, port and address in every log message of this method.
        StringBuffer errorContext = new StringBuffer ();
        errorContext.append("SiteId : ").append(DocStatus.m_sSiteId);
        errorContext.append(" VolumeId : ").append(VolumeId);
        errorContext.append(" DocIndex : ").append(DocIndex);
        errorContext.append(" Port Id : ").append(this.PortId);
        errorContext.append(" SMS Address : ").append(this.SiteAddress);
        

        try{
        	
        	// The extra JPDBShort passed here receives an output this method never reads.
        	JtsIsrvr.NGOISReplicateDocument(cabinetName,
        	        VolumeId,
                    DocIndex,
                    ReplicaSite,
                    (short) 0,
                    0,
                    (short) 0,
                    OtherVolBlockId,
                    DefVolumePath,
                    DocOffset,
                    DocSize,
                    FinaliseType,
                    SiteAddress,
                    PortId,
                    VolumeName,
                    VolBlockSize,
                    Type,
                    UserIndex,
                    new JPDBShort(),
                    DbStatus,
                    ngDocId,
                    ngVolBlkId);
            
        	// 60040: a new volume block has to be created before the document can be replicated
        	if( DbStatus.value != 0 && DbStatus.value != 60040){
                DocStatus.m_bDocStatus = false;
                docStatus.addElement (DocStatus);
                CPISGeneral.ErrorLog_MT (2, DbStatus.value, "AddDocument_MT/NGOISReplicateDocument->SQLReplicateDocument failed for Site "+this.ReplicaSite,DbStatus.errorMsg+" "+errorContext.toString(),false,null);
                Error.setValue (true);
                return;
              }
        	
        	else{
              // With status 0, the server's placement must match this batch: the size must equal
              // DocSize, and the address and port must equal this thread's. For example, a
              // returned size of 2048 against a DocSize of 4096 fails with -6015. A 60040 answer
              // skips this check.
              if (DbStatus.value == 0 && ((DocSize.value != this.DocSize)
                                               || !SiteAddress.value.equals (this.SiteAddress) ||
                                               (PortId.value != this.PortId)) )

              {
                DocStatus.m_bDocStatus = false;
                docStatus.addElement (DocStatus);
                CPISGeneral.ErrorLog_MT (3, -6015 ,
                "AddDocument_MT on Site "+this.ReplicaSite,DbStatus.errorMsg+"or Invalid values during replication"+" "+errorContext.toString(),false,null);
                Error.setValue (true);
                return;
              }
              
            }

          // With status 0, this is the block the document goes into; the loop below replaces it
          // with each block it creates.
          short newVolBlockId = OtherVolBlockId.value;
          JPISRecoverVolBlock VolBlk = new JPISRecoverVolBlock();
          StringBuffer errorContext1 = new StringBuffer ();
          errorContext1.append("VolBlkId : ").append(newVolBlockId);
          errorContext1.append("VolBlkPath : ").append(DefVolumePath.value);
          // Passed to both IO calls as the source version.
          String sourceVersion = VERSION3_5;

          if (DbStatus.value == 60040)
          {
        	  // Each pass builds the block description from the last server answer, creates the
        	  // block at the site, then asks the server again with that block's id. For example,
        	  // 60040 with OtherVolBlockId 7 creates block 7 and retries with 7. If the server
        	  // then answers 0, the document goes into block 7; another 60040 with id 8 starts a
        	  // new pass.
        	  do{
	        	  VolBlk.m_sHomeSite= HomeSite;
	              VolBlk.m_strDefVolumePath= DefVolumePath.value;
	              VolBlk.m_strVolumeName= VolumeName.value;
	              VolBlk.m_sVolBlockSize= VolBlockSize.value;
	              VolBlk.m_cReplicateType= Type.value;
	              VolBlk.m_strVolBlockPath= DefVolumePath.value;
	              
	              try
	              {
	                CPISIOInterface ioIntrf = new CPISIOInterface();
	                ioIntrf.ISCreateIntermediateVolBlock1_MT(VolumeId,
	                                                   ReplicaSite,
	                                                   VolBlk,
	                                                   null,
	                                                   SiteAddress.value,
	                                                   PortId.value,
	                                                   OtherVolBlockId.value,
	                                                   sourceVersion,
	                                                   false,
	                                                   null);
	              }
	              catch (JPISException e)
	              {
	            	DocStatus.m_bDocStatus=false;
	                docStatus.addElement (DocStatus);
	                CPISGeneral.ErrorLog_MT (2, e.m_nError,
	                "AddDocument_MT",
	                "ISCreateIntermediateVolBlock1_MT failed on Site "+this.ReplicaSite+" "+errorContext.toString()+" "+errorContext1.toString(),false,null);
	                Error.setValue (true);
	                return;
	
	              }
     
	          // Saves the created block's id before the holder is replaced, because the retry call
	          // refills OtherVolBlockId.
	          newVolBlockId = OtherVolBlockId.value;
	          
	          // A fresh holder receives the next block id, which a further 60040 pass will create.
	          OtherVolBlockId = new JPDBShort ();
	          
	          try{
	              
	              // Returns the same outputs as NGOISReplicateDocument but passes the new block
	              // id. A status 0 here is not compared against size, address or port.
	              JtsIsrvr.NGOISReplicateDocWithVolBlockCreation(cabinetName,
	                      VolumeId,
	                      DocIndex,
	                      ReplicaSite,
	                      newVolBlockId,
	                      (short) 0,
	                      0,
	                      (short) 0,
	                      OtherVolBlockId,
	                      DefVolumePath,
	                      DocOffset,
	                      DocSize,
	                      FinaliseType,
	                      SiteAddress,
	                      PortId,
	                      VolumeName,
	                      VolBlockSize,
	                      Type,
	                      UserIndex,
	                      DbStatus,
	                      ngDocId,
	                      ngVolBlkId);
	                  
	              
	              if((DbStatus.value != 0) && (DbStatus.value != 60040)){
	                  DocStatus.m_bDocStatus = false;
	                  docStatus.addElement (DocStatus);
	                CPISGeneral.ErrorLog_MT (2,DbStatus.value,
	                      "AddDocument_MT",
	                      DbStatus.errorMsg+" -> SQLRepDocWithVolBlockCreation failed on SiteId = "+this.ReplicaSite+" "+errorContext.toString()+" "+errorContext1.toString(),false,null); 
	                Error.setValue (true);
	                return;
	              }
	              
	          }catch(JtsException ie){
	              retVal=ie.getErrorCode();
	              DocStatus.m_bDocStatus=false;
	              docStatus.addElement (DocStatus);
	              CPISGeneral.ErrorLog_MT(5,retVal,
                                     "AddDocument_MT",
	                                 "SQLRepDocWithVolBlockCreation status on SiteId "+ReplicaSite+
	                                 " : "+ ie.errorMsg+" "+errorContext.toString()+" "+errorContext1.toString(),false,null);
	              Error.setValue (true);
	              return;
	          }
	          catch (JPISException e){
                // Rethrown so that run() logs the exception and appends the status.
                throw e;
	          }
          
        } while(DbStatus.value == 60040);
    }
        try
        {
          CPISIOInterface ioIntrf = new CPISIOInterface();

          // Writes the static FileName into newVolBlockId at the server-given offset, using the
          // address and port the server returned.
          ioIntrf.ISAddDoc1_MT(VolumeId,
                             ReplicaSite,
                             newVolBlockId,
                             DefVolumePath.value,
                             DocInfo,
                             DocDBInfo,
                             FileName,
                             DocOffset.value,
                             SiteAddress.value,
                             PortId.value,
                             sourceVersion);
          
        }
        catch (JPISException e)
        {
        	DocStatus.m_bDocStatus=false;
            docStatus.addElement (DocStatus);
            
            CPISGeneral.ErrorLog_MT (1,e.m_nError,
            "AddDocument_MT",
              DbStatus.errorMsg+" SQLFinaliseDoc failed on Site "+this.ReplicaSite+" "+errorContext.toString()+" "+errorContext1.toString(),false,null);
            Error.setValue (true);
            return;

        }

        try{
        	// Finalises with the type and ids the server returned earlier. DbStatus is reused, so
        	// only status 0 counts as success and 60040 is a failure here.
        	JtsIsrvr.NGOISFinaliseDoc(cabinetName,
        			VolumeId,
                    ReplicaSite,
                    DocIndex,
                    FinaliseType.value,
                    (short) 0,
                    0,
                    (short) 0,
                    ngDocId,
                    ngVolBlkId,
                    DbStatus);
          
          if(DbStatus.value != 0){
            DocStatus.m_bDocStatus=false;
            docStatus.addElement (DocStatus);
            CPISGeneral.ErrorLog_MT (2,DbStatus.value,
            "AddDocument_MT",
              DbStatus.errorMsg+"SQLFinaliseDoc failed on Site "+this.ReplicaSite+" "+errorContext.toString(),false,null);
            Error.setValue (true); 
            return;

          }
          
        }catch(JtsException ie){
            retVal=ie.getErrorCode();
            DocStatus.m_bDocStatus=false;
            docStatus.addElement (DocStatus);
            CPISGeneral.ErrorLog_MT(5,retVal,
                                   "AddDocument_MT",
            "SQLFinaliseDoc status on SiteId "+this.ReplicaSite+" = "+ ie.errorMsg+" "+errorContext.toString(),false,null);
           Error.setValue (true);
           return;
        }
        catch (JPISException e){
          throw e;
        }

      }
      catch (JtsException ie)
      {
    	// Handles a JtsException from NGOISReplicateDocument; the later server calls have their
    	// own handlers.
    	retVal=ie.getErrorCode();
        DocStatus.m_bDocStatus=false;
        docStatus.addElement (DocStatus);
        CPISGeneral.ErrorLog_MT(
            5,retVal,
            "AddDocument_MT",
          "SQLReplicateDocument status on Site "+this.ReplicaSite+" = "+ ie.errorMsg+" "+errorContext.toString(),false,null);
        Error.setValue (true);
        return;
      }
      catch (OutOfMemoryError e)
      {
        // An allocation failure anywhere in the try is logged as -6018 instead of ending the
        // thread.
        DocStatus.m_bDocStatus = false;
        docStatus.addElement (DocStatus);
        CPISGeneral.ErrorLog_MT (3,
              -6018,
              "AddDocument_MT",
              "Unable to allocate memory to objects "+errorContext.toString(),false,null);
        Error.setValue (true);
        return;
      }catch (JPISException e){
    	  throw e;
      }

      // Reached only when no branch returned, so the status appended here still holds true.
      docStatus.addElement (DocStatus);
    }


/**
 * Follows the same sequence as ReplicateFile_MT, but writes the in-memory buffer with
 * ISAddDocFromBuffer1_MT. Failure handling differs: Error is never set, the log messages carry no
 * errorContext, and a failed ISAddDocFromBuffer1_MT appends a false status without a log line.
 */
public void ReplicateBuffer_MT() throws JPISException{

    int retVal=-1;
    JPISDocRepStat DocStatus = new JPISDocRepStat ();
    JPDBInteger ngDocId =  new JPDBInteger();
    JPDBShort ngVolBlkId = new JPDBShort();
    
    JPDBShort OtherVolBlockId= new JPDBShort ();
    JPDBString DefVolumePath = new JPDBString ();
    JPDBInteger DocOffset = new JPDBInteger ();
    JPDBInteger DocSize = new JPDBInteger ();
    JPDBString SiteAddress = new JPDBString ();
    JPDBString VolumeName = new JPDBString ();
     JPDBShort VolBlockSize= new JPDBShort ();
     JPDBChar Type = new JPDBChar ();
     JPDBInteger DbStatus = new JPDBInteger ();
     JPDBChar FinaliseType = new JPDBChar ();
     JPDBShort PortId = new JPDBShort ();
     JPDBString UserIndex = new JPDBString ();
		
    DocStatus.m_sSiteId = this.ReplicaSite;
    DocStatus.m_bDocStatus = true;
    
        try{
        	
        	JtsIsrvr.NGOISReplicateDocument(cabinetName,
        	        VolumeId,
                    DocIndex,
                    ReplicaSite,
                    (short) 0,
                    0,
                    (short) 0,
                    OtherVolBlockId,
                    DefVolumePath,
                    DocOffset,
                    DocSize,
                    FinaliseType,
                    SiteAddress,
                    PortId,
                    VolumeName,
                    VolBlockSize,
                    Type,
                    UserIndex,
                    new JPDBShort(),
                    DbStatus,
                    ngDocId,
                    ngVolBlkId);
            
            // 60040: a new volume block has to be created before the document can be replicated
            if( DbStatus.value != 0 && DbStatus.value != 60040){
                DocStatus.m_bDocStatus = false;
                docStatus.addElement (DocStatus);
                CPISGeneral.ErrorLog_MT (2, DbStatus.value, "ReplicateBuffer_MT",DbStatus.errorMsg+" -> SQLReplicateDocument failed for Site "+this.ReplicaSite,false,null);
              
                return;
              }
            
            else{
              // Besides size, address and port, the buffer path also requires the server's user
              // index to equal the stored UserIndex.
              if (DbStatus.value == 0 && ((DocSize.value != this.DocSize)
                                               || !SiteAddress.value.equals (this.SiteAddress) ||
                                               (PortId.value != this.PortId) ||
                                               !this.UserIndex.equals(UserIndex.value)))
              {
                DocStatus.m_bDocStatus = false;
                docStatus.addElement (DocStatus);
                CPISGeneral.ErrorLog_MT (3, -6015 ,
                "ReplicateBuffer_MT",
            		   DbStatus.errorMsg+"or Return values from database during replication not matching with Input values for Site "+this.ReplicaSite,false,null);   
                return;
              }
              
            }

          // As in the file path, this block id is replaced by each block the loop below creates.
          short newVolBlockId = OtherVolBlockId.value;
          JPISRecoverVolBlock VolBlk = new JPISRecoverVolBlock();
          String sourceVersion = VERSION3_5;

          if (DbStatus.value == 60040)
          {
        	  // Repeats while the server keeps answering 60040, creating one block per pass.
        	  do{
	        	  VolBlk.m_sHomeSite= HomeSite;
	              VolBlk.m_strDefVolumePath= DefVolumePath.value;
	              VolBlk.m_strVolumeName= VolumeName.value;
	              VolBlk.m_sVolBlockSize= VolBlockSize.value;
	              VolBlk.m_cReplicateType= Type.value;
	              VolBlk.m_strVolBlockPath= DefVolumePath.value;
	              
	              try
	              {
	                CPISIOInterface ioIntrf = new CPISIOInterface();
	                ioIntrf.ISCreateIntermediateVolBlock1_MT(VolumeId,
	                                                   ReplicaSite,
	                                                   VolBlk,
	                                                   null,
	                                                   SiteAddress.value,
	                                                   PortId.value,
	                                                   OtherVolBlockId.value,
	                                                   sourceVersion,
	                                                   false,
	                                                   null);
	              }
	              catch (JPISException e)
	              {
	            	DocStatus.m_bDocStatus=false;
	                docStatus.addElement (DocStatus);
	                CPISGeneral.ErrorLog_MT (2, e.m_nError,
	                "ReplicateBuffer_MT",
	                "ISCreateIntermediateVolBlock_MT failed on Site "+this.ReplicaSite,false,null);
	                return;
	
	              }
     
	          // Saved before OtherVolBlockId is replaced with a fresh holder for the retry's
	          // answer.
	          newVolBlockId = OtherVolBlockId.value;
	          
	          OtherVolBlockId = new JPDBShort ();
	          
	          try{
	              
	              JtsIsrvr.NGOISReplicateDocWithVolBlockCreation(cabinetName,
	                      VolumeId,
	                      DocIndex,
	                      ReplicaSite,
	                      newVolBlockId,
	                      (short) 0,
	                      0,
	                      (short) 0,
	                      OtherVolBlockId,
	                      DefVolumePath,
	                      DocOffset,
	                      DocSize,
	                      FinaliseType,
	                      SiteAddress,
	                      PortId,
	                      VolumeName,
	                      VolBlockSize,
	                      Type,
	                      UserIndex,
	                      DbStatus,
	                      ngDocId,
	                      ngVolBlkId);
	                  
	              
	              if((DbStatus.value != 0) && (DbStatus.value != 60040)){
	                  DocStatus.m_bDocStatus = false;
	                  docStatus.addElement (DocStatus);
	                CPISGeneral.ErrorLog_MT (2,DbStatus.value,
	                      "ReplicateBuffer_MT",
	                      DbStatus.errorMsg+"->SQLRepDocWithVolBlockCreation failed on SiteId = "+this.ReplicaSite,false,null); 
	                return;
	              }
	          }catch(JtsException ie){
	              retVal=ie.getErrorCode();
	              DocStatus.m_bDocStatus=false;
	              docStatus.addElement (DocStatus);
	              CPISGeneral.ErrorLog_MT(5,retVal,
                                     "ReplicateBuffer_MT",
	                                 "SQLRepDocWithVolBlockCreation status on SiteId "+ReplicaSite+
	                                 " : "+ ie.errorMsg,false,null);
	              return;
	          }
	          catch (JPISException e){
                  throw e;
	          }
        }while(DbStatus.value == 60040);
      }

        try
        {
          CPISIOInterface ioIntrf = new CPISIOInterface();

          // Writes the constructor's copy of the buffer, not a file, into the chosen block at the
          // returned offset.
          ioIntrf.ISAddDocFromBuffer1_MT(VolumeId,
                                     ReplicaSite,
                                     newVolBlockId,
                                     DefVolumePath.value,
                                     DocInfo,
                                     DocDBInfo,
                                     buffer,
                                     DocOffset.value,
                                     SiteAddress.value,
                                     PortId.value,
                                     sourceVersion);
          
        }
        catch (JPISException e)
        {
        	DocStatus.m_bDocStatus=false;
            docStatus.addElement (DocStatus);
            return;
        }

        try{
          // Finalises as in the file path; any non-zero status, 60040 included, is a failure.
          JtsIsrvr.NGOISFinaliseDoc(cabinetName,
        		  VolumeId,
                  ReplicaSite,
                  DocIndex,
                  FinaliseType.value,
                  (short) 0,
                  0,
                  (short) 0,
                  ngDocId,
                  ngVolBlkId,
                  DbStatus);
          if(DbStatus.value != 0){
            DocStatus.m_bDocStatus=false;
            docStatus.addElement (DocStatus);
            CPISGeneral.ErrorLog_MT (2,DbStatus.value,
                                "ReplicateBuffer_MT",
              					DbStatus.errorMsg+"->SQLFinaliseDoc failed on Site "+
                                           this.ReplicaSite,false,null);
  
            return;

          }
          
        }catch(JtsException ie){
            retVal=ie.getErrorCode();
            DocStatus.m_bDocStatus=false;
            docStatus.addElement (DocStatus);
            CPISGeneral.ErrorLog_MT(5,retVal,
                                   "ReplicateBuffer_MT",
            		"SQLFinaliseDoc status on SiteId "+this.ReplicaSite+" = "+ ie.errorMsg,false,null);
           return;
        }
        catch (JPISException e){
          throw e;
        }
    }catch (JtsException ie){
    	// Handles a JtsException from NGOISReplicateDocument; the later server calls have their
    	// own handlers.
    	retVal=ie.getErrorCode();
        DocStatus.m_bDocStatus=false;
        docStatus.addElement (DocStatus);
        CPISGeneral.ErrorLog_MT(
            5,retVal,
            "ReplicateBuffer_MT",
          "SQLReplicateDocument status on Site "+this.ReplicaSite+" = "+ ie.errorMsg,false,null);
        return;
      }
      catch (OutOfMemoryError e){
        DocStatus.m_bDocStatus = false;
        docStatus.addElement (DocStatus);
        CPISGeneral.ErrorLog_MT (3,
              -6018,
              "ReplicateBuffer_MT",
              "Unable to allocate memory to objects",false,null);
        return;
      }catch (JPISException e){
    	  throw e;
      }
      
    // Success: the status appended here still holds true.
    docStatus.addElement (DocStatus);
    }
}
