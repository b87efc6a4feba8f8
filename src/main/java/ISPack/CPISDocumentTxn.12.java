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

import NSMS.CSMSRqstr;
import java.io.RandomAccessFile;

/*
   class name : CPISDocumentTxn
   class Used for : This is a transactional class.
                    Its methods go through the JTS transaction server.
*/


public class CPISDocumentTxn implements JPISErrors,
		JPISConstants {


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
		int conn_timeout = 0, trans_timeout = 0;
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
                Object[] errObj = null; 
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
		        Object[] errObj = null; 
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
