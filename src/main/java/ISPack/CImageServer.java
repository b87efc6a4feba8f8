package ISPack;

import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISReturnValue;

import Jdts.Client.JtsImgSrvr;

import NSMS.CSMSRqstr;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * State of the image server client that the whole library shares. The library's caller connects
 * JtsIsrvr to the transaction server, sets its own site in oClientSite and connects oSMSRqstr to the
 * SMS of that site; nothing in the library sets them.
 */
public class CImageServer
{
	/**
	 * The site the client works at. A site of zero or below means none is registered.
	 */
	public static class ClientSite
	{
		public short m_sClientSite;

		public short getClientSite()
		{
			return m_sClientSite;
		}
	}

	public static JtsImgSrvr JtsIsrvr;
	public static ClientSite oClientSite = new ClientSite();
	/** Requester connected to the SMS of the client site. */
	public static CSMSRqstr oSMSRqstr;

	/** The error the last ErrorLog call left, thrown by the caller that logged it. */
	public static JPISException oExcep = new JPISException(0);
	public static JPISReturnValue oRetVal = new JPISReturnValue(0, 0, "", "");

	/** The log file: JPISErrorLog.WriteJava opens logFile into logRW, WriteJava_MT opens LogFileName. */
	public static String LogFileName = "ISPack.log";
	public static String logFile = LogFileName;
	public static RandomAccessFile logRW;
	public static boolean ISPACKTIMELOG = false;

	/** Ini file with a section [cabinet] of SMSIp<site>= and SMSPort<site>= entries. */
	public static String IniFileName = "ISPack.ini";

	public static String ISEncoding = "UTF-8";
	public static boolean IsJNDI = false;
	public static String ISProviderURL, ISJndiContextFactory, ISLookupBean;
	/** Application servers a connection type other than "JTS" goes through. */
	public static Vector AppServers = new Vector();
	/** Retries left to a document addition whose volume block could not be created. */
	public static int count = 0;

	/**
	 * The value of key + site in the cabinet's section of the ini file; "" when the file, the
	 * section or the key is missing.
	 */
	public static String readIniForSMS(String key, short site, String cabinet)
	{
		String section = "";
		try (BufferedReader in = new BufferedReader(new FileReader(IniFileName))) {
			for (String line; (line = in.readLine()) != null; ) {
				line = line.trim();
				int eq = line.indexOf('=');
				if (line.startsWith("["))
					section = line;
				else if (section.equalsIgnoreCase("[" + cabinet + "]") && eq > 0
					&& line.substring(0, eq).trim().equalsIgnoreCase(key + site))
					return line.substring(eq + 1).trim();
			}
		}
		catch (IOException e) {
			// no ini file: nothing is configured
		}
		return "";
	}
}
