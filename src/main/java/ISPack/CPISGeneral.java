package ISPack;

import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrorLog;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISReturnValue;

import Jdts.DataObject.JPDBISSite;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Logging, SMS check and file helpers shared by the document transactions.
 */
public class CPISGeneral implements JPISConstants, JPISErrors
{
	private CPISGeneral() { }

	/**
	 * Writes the error to the log through JPISErrorLog.WriteJava and leaves CImageServer.oExcep
	 * carrying its code and message, for the caller to throw. JP_IS_ERR_WARN (6) only informs and
	 * leaves oExcep as it is.
	 */
	public static synchronized void ErrorLog(int nErrorType, int nError, String strFunction, String strMsg)
	{
		if (nErrorType != JP_IS_ERR_WARN)
			CImageServer.oExcep = new JPISException(nError, strMsg);
		CImageServer.oRetVal = new JPISReturnValue(nErrorType, nError, strFunction, strMsg);
		new JPISErrorLog(false).WriteJava(nErrorType, nError, strFunction, strMsg);
	}

	/**
	 * Writes the error to the log through JPISErrorLog.WriteJava_MT and, when bWrite is set, to the
	 * caller's file fp too. It touches no shared state and never throws.
	 */
	public static synchronized void ErrorLog_MT(int nErrorType, int nError, String strFunction, String strMsg,
		boolean bWrite, RandomAccessFile fp)
	{
		try {
			new JPISErrorLog(true).WriteJava_MT(nErrorType, nError, strFunction, strMsg);
			if (bWrite && fp != null) {
				fp.seek(fp.length());
				fp.writeBytes(strFunction + " : " + nError + " : " + strMsg + "\r\n");
			}
		}
		catch (JPISException | IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends the time stamps of the stages of one SMS call to the log; a stage not measured is 0.
	 */
	public static void SMSTimeLog_MT(String strMsg, String strFunction, long time1, long time2, long time3,
		long time4, long time5, long endtime)
	{
		ErrorLog_MT(JP_IS_ERR_WARN, 0, strMsg + strFunction, "Total " + (endtime - time1) + " ms, stages at "
			+ time1 + " " + time2 + " " + time3 + " " + time4 + " " + time5 + " " + endtime, false, null);
	}

	/**
	 * Puts each JPDBISSite into the Vector of its volume in tblVolumeSites, keyed by the volume id as
	 * a Short.
	 */
	public static void PrepareSitesForVolume(Vector vecSites, Hashtable tblVolumeSites)
	{
		for (Object o : vecSites) {
			JPDBISSite site = (JPDBISSite) o;
			Vector volumeSites = (Vector) tblVolumeSites.get(Short.valueOf(site.m_sVolumeId));
			if (volumeSites == null)
				tblVolumeSites.put(Short.valueOf(site.m_sVolumeId), volumeSites = new Vector());
			volumeSites.addElement(site);
		}
	}

	/**
	 * True when the client site's SMS requester is connected; otherwise logs -6017, which
	 * CImageServer.oExcep then carries.
	 */
	public static boolean ValidateSMS()
	{
		if (CImageServer.oSMSRqstr != null && CImageServer.oSMSRqstr.IsConnected())
			return true;
		ErrorLog(JP_IS_ERR_GENERAL, -6017, "ValidateSMS", "No connection with the SMS of the client site");
		return false;
	}

	public static void deleteFile(String strFileName)
	{
		new File(strFileName).delete();
	}
}
