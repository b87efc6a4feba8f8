/*
 * Formats error text by error type and appends it to a log file as "<kind> Error <code> in
 * <function>" and a detail line, each ending in CRLF; warnings log only the function and detail.
 * WriteJava writes through the static CImageServer.logRW that the constructor opens, and it also
 * updates the static CImageServer.oExcep and oRetVal. WriteJava_MT opens the file by
 * CImageServer.LogFileName on each call, leaves those static fields alone and throws JPISException
 * when the write fails. Codes 60000 and above are labelled internal server errors.
 */
package ISPack.ISUtil;

import ISPack.CImageServer;

import java.io.IOException;
import java.io.RandomAccessFile;

public class JPISErrorLog implements JPISConstants,JPISErrors{

    /**
     * Opens the shared handle only outside local mode. An open failure is stored as DOS error
     * -7000 in the static fields and is not thrown.
     */
    public JPISErrorLog(boolean bLocalMode) {
    if(!bLocalMode)
    	{
    		try {
    			CImageServer.logRW = new RandomAccessFile(CImageServer.logFile, "rw");
    		}
    		catch (java.io.IOException e) {
    			e.printStackTrace();
    			// The I/O message becomes the detail text of the stored return value.
    			String	m_strTaskID = e.getMessage();
    			CImageServer.oExcep = new JPISException(-7000);
    			CImageServer.oRetVal = new JPISReturnValue(JP_IS_ERR_DOS,-7000,
    					"JPISErrorLog constructor: Create RandomAccessFile",m_strTaskID);
    		}
    	}
    }

    /**
     * Appends through the shared CImageServer.logRW and closes it afterwards, also when the write
     * fails, so the handle must be reopened before the next call. A failed write sets the static
     * exception and return value to DOS error -7000, as the constructor does. Server and general
     * errors write CImageServer.oExcep, and SMS and DOS errors write CImageServer.oRetVal, so these
     * must be non-null.
     */
    public void WriteJava(int m_nErrorType,int m_nError,String m_strFunction,String m_strTaskID)
    {
		String m_strPrint = "";
		if(m_nErrorType == JP_IS_ERR_WARN)
			m_strPrint = m_strFunction + "\r\n" + m_strTaskID + "\r\n";
		else if(m_nErrorType == JP_IS_ERR_SERVER)
		{
			// Example: 60001 is logged as "Server Error Internal 60001", while 59999 is logged as
			// "System Error 59999".
			if (m_nError >= 60000)
				m_strPrint = "Server Error Internal "+ Integer
						.toString(m_nError) + " in " + m_strFunction + "\r\n" + m_strTaskID
						+ "\r\n";

			else
				m_strPrint = "System Error " + Integer.toString(m_nError)
						+ " in " + m_strFunction + "\r\n" + m_strTaskID + "\r\n";
			// Only the server and general branches copy the code into the shared exception.
			CImageServer.oExcep.m_nError = m_nError;
		}
		else if(m_nErrorType == JP_IS_ERR_GENERAL)
		{
			m_strPrint = "General Error " + Integer
					.toString(m_nError) + " in " + m_strFunction + "\r\n" + m_strTaskID
					+ "\r\n";
			CImageServer.oExcep.m_nError = m_nError;
		}
		else if(m_nErrorType == JP_IS_ERR_JTS)
		{
			m_strPrint = "JTS Error " + Integer
					.toString(m_nError) + " in " + m_strFunction + "\r\n" + m_strTaskID
					+ "\r\n";
		}
		else if(m_nErrorType == JP_IS_ERR_SMS)
		{

			// The error code becomes -6000 unless m_nError is -1; in that case the code already in
			// oRetVal is kept.
			if(m_nError != -1)
				CImageServer.oRetVal.m_nErrorCode = -6000;

			// The SMS detail line is taken from oRetVal's message, so m_strTaskID is ignored in
			// this branch.
			if(CImageServer.oRetVal.m_strErrorMessage == null)
			{
				CImageServer.oRetVal.m_strErrorMessage = "Unknown Error";
			}
			else
			{

				// Keeps only the text after the last colon. Example: "SMSException: disk full"
				// becomes " disk full" and, after trimming, "disk full".
				CImageServer.oRetVal.m_strErrorMessage = (CImageServer.oRetVal.m_strErrorMessage
						.lastIndexOf(":") != -1)? CImageServer.oRetVal.m_strErrorMessage
						.substring(CImageServer.oRetVal.m_strErrorMessage
								.lastIndexOf(":") + 1): CImageServer.oRetVal.m_strErrorMessage;

				CImageServer.oRetVal.m_strErrorMessage = CImageServer.oRetVal.m_strErrorMessage.trim();

				// The length test keeps substring(0,4) from throwing on shorter text. The
				// connection-lost message replaces the text only when it starts with "null" and
				// m_nError is -1.
				if(CImageServer.oRetVal.m_strErrorMessage.length() >= 4)
					if(CImageServer.oRetVal.m_strErrorMessage.substring(0,4).equals("null"))
						if(m_nError == -1)
							CImageServer.oRetVal.m_strErrorMessage = "Connection with SMS Server has been lost. Please try " +
								"this operation again. If problem persists then refresh your connection.";

			}

			m_strPrint = "SMS Error " + Integer
					.toString(m_nError) + " in " + m_strFunction + "\r\n" + CImageServer.oRetVal.m_strErrorMessage
					+ "\r\n";
		}
		else
		{
			m_strPrint = "DOS Error " + Integer
					.toString(m_nError) + " in " + m_strFunction + "\r\n" + m_strTaskID
					+ "\r\n";
			// Every type that reaches this branch, DOS or unlisted, overwrites oRetVal's code with
			// -7000.
			CImageServer.oRetVal.m_nErrorCode = -7000;
		}

		/* Write Error in the Log File */
		try (RandomAccessFile logRW = CImageServer.logRW)
		{
			// Seeking to the current length makes the write append instead of overwriting from the
			// start of the file.
			logRW.seek(logRW.length());
			// writeBytes keeps only the low eight bits of each char, so characters above U+00FF
			// are not written as they appear.
			logRW.writeBytes(m_strPrint);
		}
		catch (IOException e) 
		{
			// New static objects replace any error code set earlier in this call.
			e.printStackTrace();
			String	m_strTaskID1 = e.getMessage();
			CImageServer.oExcep = new JPISException(-7000);
			CImageServer.oRetVal = new JPISReturnValue(JP_IS_ERR_DOS,-7000,
					"Exception in JPISErrorLog.WriteJava",m_strTaskID1);
		}	
	}


    /**
     * Formats text as WriteJava does, except that the SMS branch cleans m_strTaskID itself. It
     * does not depend on the constructor having opened a handle.
     */
    public void WriteJava_MT(int m_nErrorType,int m_nError,String m_strFunction,String m_strTaskID) throws JPISException
    {
		String m_strPrint = "";
		if(m_nErrorType == JP_IS_ERR_WARN)
			m_strPrint = m_strFunction + "\r\n" + m_strTaskID + "\r\n";
		else if(m_nErrorType == JP_IS_ERR_SERVER)
		{
			if (m_nError >= 60000)
				m_strPrint = "Server Error Internal "+ Integer
						.toString(m_nError) + " in " + m_strFunction + "\r\n" + m_strTaskID
						+ "\r\n";

			else
				m_strPrint = "System Error " + Integer.toString(m_nError)
						+ " in " + m_strFunction + "\r\n" + m_strTaskID + "\r\n";
		}
		else if(m_nErrorType == JP_IS_ERR_GENERAL)
		{
			m_strPrint = "General Error " + Integer
					.toString(m_nError) + " in " + m_strFunction + "\r\n" + m_strTaskID
					+ "\r\n";
		}
		else if(m_nErrorType == JP_IS_ERR_JTS)
		{
			m_strPrint = "JTS Error " + Integer
					.toString(m_nError) + " in " + m_strFunction + "\r\n" + m_strTaskID
					+ "\r\n";
		}
		else if(m_nErrorType == JP_IS_ERR_SMS)
		{
			// Same colon-trimming and "null" check as WriteJava, applied to the argument instead
			// of oRetVal's message.
			if(m_strTaskID == null)
				m_strTaskID = "Unknown Error";
			else
			{
				m_strTaskID = (m_strTaskID.lastIndexOf(":") != -1)? m_strTaskID
						.substring(m_strTaskID.lastIndexOf(":") + 1): m_strTaskID;

				m_strTaskID = m_strTaskID.trim();

				if(m_strTaskID.length() >= 4)
					if(m_strTaskID.substring(0,4).equals("null"))
						if(m_nError == -1)
							m_strTaskID = "Connection with SMS Server has been lost. Please try " +
								"this operation again. If problem persists then refresh your connection.";
			}
			m_strPrint = "SMS Error " + Integer
					.toString(m_nError) + " in " + m_strFunction + "\r\n" + m_strTaskID
					+ "\r\n";
		}
		else
		{
			m_strPrint = "DOS Error " + Integer
					.toString(m_nError) + " in " + m_strFunction + "\r\n" + m_strTaskID
					+ "\r\n";
		}
		/* Write Error in the Log File */
		try (RandomAccessFile logRW = new RandomAccessFile(CImageServer.LogFileName, "rw"))
		{
			// Append at end of file, as in WriteJava.
			logRW.seek(logRW.length());
			logRW.writeBytes(m_strPrint);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			String	m_strTaskID1 = e.getMessage();
			// The failure goes to the caller as an exception; no static field is updated.
			throw new JPISException(JP_IS_ERR_DOS,
					"JPISErrorLog.WriteJava_MT : " + m_strTaskID1);

		}	
	}

}
