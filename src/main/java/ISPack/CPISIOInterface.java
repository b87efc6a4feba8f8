/*
 * Each public method builds a Call that carries its name and its way of logging, then hands its
 * SMS work as a lambda to Call.using. Call.using runs that work either on the caller's requester
 * or between a Connect and a Disconnect of its own. Call.sms turns any SMS result other than
 * SMS_SUCCESS into a JPISException. Call.fail logs the error and builds the exception: the non-_MT
 * path hands back the library-wide CImageServer.oExcep, while the _MT path builds a new exception
 * for each failure. A document goes out as a RECOVER_DOC_3_0-byte header followed by its body in a
 * single Write. Page requests read the whole document and re-encode the chosen pages as one TIFF.
 */
package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;

import NSMS.CSMSRqstr;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * The layer between the document transactions and the SMS of each site: it creates and deletes
 * volume blocks, writes documents into them and reads documents, parts of them and pages back.
 * A method given a host and port connects a requester, does its work and disconnects; one given a
 * CSMSRqstr uses it and leaves it connected. Reads take the length, then the offset, which already
 * points past the document's header. Failures are logged (ErrorLog, or ErrorLog_MT in the _MT
 * methods) and thrown as JPISException.
 */
public class CPISIOInterface implements JPISConstants, JPISErrors
{
	/**
	 * One unit of SMS work, run by Call.using on whichever requester it settles on. A
	 * JPISException it throws passes out of using, after any requester using opened has been
	 * disconnected.
	 */
	private interface Work { void run(CSMSRqstr rqstr) throws JPISException; }

	/** One call: its name and where its failures are logged. */
	private static class Call
	{
		/**
		 * Name written into the log line; on the _MT path it is also put before the exception's
		 * message.
		 */
		final String function;
		/**
		 * mt chooses ErrorLog_MT over ErrorLog. write, together with fp, asks ErrorLog_MT to also
		 * append the line to the caller's file, so it has no effect when mt is false.
		 */
		final boolean mt, write;
		final RandomAccessFile fp;

		Call(String function, boolean mt, boolean write, RandomAccessFile fp)
		{
			this.function = function;
			this.mt = mt;
			this.write = write;
			this.fp = fp;
		}

		/**
		 * Logs the error and returns the exception rather than throwing it, so callers write throw
		 * fail(...). Without mt it returns CImageServer.oExcep, which ErrorLog has just replaced
		 * because none of the error types used here is JP_IS_ERR_WARN; that object is shared by
		 * the whole library.
		 */
		JPISException fail(int nErrorType, int nError, String strMsg)
		{
			if (!mt) {
				CPISGeneral.ErrorLog(nErrorType, nError, function, strMsg);
				return CImageServer.oExcep;
			}
			CPISGeneral.ErrorLog_MT(nErrorType, nError, function, strMsg, write, fp);
			// The _MT path builds an exception of its own with the same code and the function name
			// in front, e.g. "ISAddDoc_MT : " followed by the message.
			return new JPISException(nError, function + " : " + strMsg);
		}

		/**
		 * The SMS result itself becomes the error code, so a failed connect surfaces as
		 * CSMSRqstr.SMS_ERR_CONNECT; the message is the requester's last error.
		 */
		void sms(int nResult, CSMSRqstr rqstr) throws JPISException
		{
			if (nResult != SMS_SUCCESS)
				throw fail(JP_IS_ERR_SMS, nResult, rqstr.GetLastError());
		}

		/** Runs work through rqstr, or through a requester connected to host and port for it alone. */
		void using(CSMSRqstr rqstr, String host, short port, Work work) throws JPISException
		{
			// A caller's requester is used as it is and left connected; the caller owns its
			// lifetime.
			if (rqstr != null) {
				work.run(rqstr);
				return;
			}
			// Connect is checked before the try, so a failed connect throws without calling
			// Disconnect. Once connected, the finally block disconnects whether the work succeeds
			// or throws.
			CSMSRqstr own = new CSMSRqstr();
			sms(own.Connect(host, port), own);
			try {
				work.run(own);
			}
			finally {
				own.Disconnect();
			}
		}

		/**
		 * nLength sizes the buffer, so it must be the body's length. nOffset must already point
		 * past the header that writeDocument puts before the body.
		 */
		byte[] read(CSMSRqstr rqstr, String strBlockPath, int nLength, int nOffset) throws JPISException
		{
			byte[] bytes = new byte[nLength];
			sms(rqstr.Read(strBlockPath, nOffset, bytes), rqstr);
			return bytes;
		}

		/**
		 * readFully throws EOFException when the file holds fewer than nSize bytes; that becomes
		 * error -7000 like any other IOException. Bytes past nSize are left unread.
		 */
		byte[] readFile(String strFileName, int nSize) throws JPISException
		{
			try (RandomAccessFile file = new RandomAccessFile(strFileName, "r")) {
				byte[] bytes = new byte[nSize];
				file.readFully(bytes);
				return bytes;
			}
			catch (IOException e) {
				throw fail(JP_IS_ERR_DOS, -7000, "Cannot read " + nSize + " bytes of " + strFileName + ": " + e);
			}
		}

		void write(OutputStream out, byte[] bytes, String strTarget) throws JPISException
		{
			try {
				out.write(bytes);
			}
			catch (IOException e) {
				throw fail(JP_IS_ERR_DOS, -7000, "Cannot write " + strTarget + ": " + e);
			}
		}

		void writeFile(String strFileName, byte[] bytes) throws JPISException
		{
			try (FileOutputStream out = new FileOutputStream(strFileName)) {
				out.write(bytes);
			}
			catch (IOException e) {
				throw fail(JP_IS_ERR_DOS, -7000, "Cannot write " + strFileName + ": " + e);
			}
		}

		/**
		 * Writes the header (DOCUMENT_TAG, the document's index and size, its recovery data padded
		 * to RECOVER_DOCDB) and then the bytes at the offset of the block.
		 */
		void writeDocument(CSMSRqstr rqstr, String strBlockPath, int nOffset, JPISRecoverDoc oDoc,
			JPDBRecoverDocData oDocData, byte[] bytes) throws JPISException
		{
			// ByteBuffer.allocate zero-fills and is big-endian, so the integers go out most
			// significant byte first. Whatever the fields don't cover up to RECOVER_DOC_3_0 stays
			// zero, including the recovery fields when oDocData is null. The tag and fields must
			// fit in RECOVER_DOC_3_0 bytes, or put throws BufferOverflowException.
			ByteBuffer doc = ByteBuffer.allocate(RECOVER_DOC_3_0 + bytes.length);
			doc.put(DOCUMENT_TAG.getBytes(StandardCharsets.US_ASCII)).putInt(oDoc.m_nDocIndex).putInt(oDoc.m_nDocSize);
			if (oDocData != null)
				doc.putShort(oDocData.m_sVolumeId).putInt(oDocData.m_nDocIndex);
			// Jumping to RECOVER_DOC_3_0 fixes where the body starts, however many header bytes
			// were put, so readers add a constant to the document's offset.
			doc.position(RECOVER_DOC_3_0);
			doc.put(bytes);
			// Header and body go out in one Write starting at nOffset, so the body lies at nOffset
			// + RECOVER_DOC_3_0.
			sms(rqstr.Write(strBlockPath, nOffset, doc.array()), rqstr);
		}

		/** Writes pages nFirst to nLast (from 1) of the image as a TIFF of their own. */
		void pages(byte[] image, int nFirst, int nLast, ByteArrayOutputStream buf) throws JPISException
		{
			// ImageIO picks the reader from the bytes themselves, so any format with a registered
			// reader is accepted. Bytes that no reader recognizes fail with -6001.
			try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(image))) {
				Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
				if (!readers.hasNext())
					throw fail(JP_IS_ERR_GENERAL, -6001, "The document is not an image");
				ImageReader reader = readers.next();
				reader.setInput(in);
				// getNumImages(true) may scan the whole stream to count the pages. The count
				// bounds nLast only: pages 2 to 3 of a three-page TIFF pass, while page 4 fails
				// with -6001.
				int nPages = reader.getNumImages(true);
				if (nLast > nPages)
					throw fail(JP_IS_ERR_GENERAL, -6001, "Page " + nLast + " is past the last page " + nPages);
				// The output is TIFF whatever the input format. It is written as a sequence so
				// that several pages land in one file.
				ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
				try (ImageOutputStream out = ImageIO.createImageOutputStream(buf)) {
					writer.setOutput(out);
					writer.prepareWriteSequence(null);
					// Pages count from 1 and the reader's images from 0, so nFirst 2 and nLast 3
					// read images 1 and 2.
					for (int nPage = nFirst; nPage <= nLast; nPage++)
						writer.writeToSequence(new IIOImage(reader.read(nPage - 1), null, null), null);
					writer.endWriteSequence();
				}
			}
			catch (IOException e) {
				// Covers both reading the source and writing into buf; -7000 is the DOS error code
				// used throughout this class.
				throw fail(JP_IS_ERR_DOS, -7000, "Cannot read the pages of the document: " + e);
			}
		}

		void page(CSMSRqstr rqstr, String host, short port, String strBlockPath, int nLength, int nOffset,
			int nFirst, int nLast, ByteArrayOutputStream buf) throws JPISException
		{
			// The whole document is read into memory before any page is decoded, all within one
			// connection.
			using(rqstr, host, port, r -> pages(read(r, strBlockPath, nLength, nOffset), nFirst, nLast, buf));
		}

		/** Writes the document from the work file its caller filled into the replica's block. */
		void replicate(CSMSRqstr rqstr, String host, short port, JPISIsIndex oIsIndex, short sReplicaSite,
			String strBlockPath, int nOffset, int nSize, JPISRecoverDoc oDoc, JPDBRecoverDocData oDocData,
			String strCabinetName) throws JPISException
		{
			// The work file is read before any connection opens, so a missing or short file fails
			// with -7000 without touching the replica's SMS. Its name combines the cabinet, volume
			// id, document index and replica site, so each replica site reads its own file.
			byte[] bytes = readFile("C:\\WorkFile_" + strCabinetName + "_" + oIsIndex.m_sVolumeId + "_"
				+ oIsIndex.m_nDocIndex + "_" + sReplicaSite, nSize);
			using(rqstr, host, port, r -> writeDocument(r, strBlockPath, nOffset, oDoc, oDocData, bytes));
		}
	}

	/**
	 * Non-_MT calls: errors go through ErrorLog and the shared CImageServer.oExcep.
	 */
	private static Call plain(String strFunction)
	{
		return new Call(strFunction, false, false, null);
	}

	/**
	 * _MT calls that take no caller file: errors go to the library log only.
	 */
	private static Call mt(String strFunction)
	{
		return new Call(strFunction, true, false, null);
	}

	public static void ISConnectToRemoteSMS_MT(CSMSRqstr rqstr, String host, short port, boolean bWrite,
		RandomAccessFile fp) throws JPISException
	{
		// Connects the caller's requester and leaves it connected. A failure is logged, also to fp
		// when bWrite is set, and thrown with the SMS result as its code.
		new Call("ISConnectToRemoteSMS_MT", true, bWrite, fp).sms(rqstr.Connect(host, port), rqstr);
	}

	public static void ISDisconnectFromRemoteSMS_MT(CSMSRqstr rqstr, boolean bWrite, RandomAccessFile fp)
	{
		rqstr.Disconnect();
	}

	public static void ISCreateIntermediateVolBlock_MT(short sVolumeId, short sSiteId, JPISRecoverVolBlock oVolBlock,
		String host, short port, short sVolBlockId, String strVersion) throws JPISException
	{
		Call c = mt("ISCreateIntermediateVolBlock_MT");
		// Connects to host and port for this one creation; the block is made at
		// oVolBlock.m_strVolBlockPath.
		c.using(null, host, port, r -> c.sms(r.CreateBlock(oVolBlock.m_strVolBlockPath), r));
	}

	public void ISCreateIntermediateVolBlock1(short sVolumeId, short sSiteId, JPISRecoverVolBlock oVolBlock,
		String host, short port, short sVolBlockId, String strVersion) throws JPISException
	{
		Call c = plain("ISCreateIntermediateVolBlock1");
		c.using(null, host, port, r -> c.sms(r.CreateBlock(oVolBlock.m_strVolBlockPath), r));
	}

	/** Creates the block through rqstr, or through host and port when rqstr is null. */
	public void ISCreateIntermediateVolBlock1_MT(short sVolumeId, short sSiteId, JPISRecoverVolBlock oVolBlock,
		CSMSRqstr rqstr, String host, short port, short sVolBlockId, String strVersion, boolean bWrite,
		RandomAccessFile fp) throws JPISException
	{
		// When rqstr is given, the block is created through it and it stays connected.
		Call c = new Call("ISCreateIntermediateVolBlock1_MT", true, bWrite, fp);
		c.using(rqstr, host, port, r -> c.sms(r.CreateBlock(oVolBlock.m_strVolBlockPath), r));
	}

	public static void ISDeleteVolBlock_MT(short sVolumeId, short sSiteId, short sVolBlockId, String strVolBlockPath,
		String host, short port, short sReserved1, short sReserved2, String strVersion) throws JPISException
	{
		Call c = mt("ISDeleteVolBlock_MT");
		// Deletes the whole block at strVolBlockPath through a connection of its own.
		c.using(null, host, port, r -> c.sms(r.DeleteBlock(strVolBlockPath), r));
	}

	public static void ISAddDoc_MT(short sVolumeId, short sSiteId, short sVolBlockId, String strVolBlockPath,
		JPISRecoverDoc oDoc, JPDBRecoverDocData oDocData, String strFileName, int nOffset, String host, short port,
		String strVersion) throws JPISException
	{
		Call c = mt("ISAddDoc_MT");
		// Reads exactly m_nDocSize bytes before connecting, so the size in the header matches the
		// body written. A file shorter than that fails with -7000.
		byte[] bytes = c.readFile(strFileName, oDoc.m_nDocSize);
		c.using(null, host, port, r -> c.writeDocument(r, strVolBlockPath, nOffset, oDoc, oDocData, bytes));
	}

	public void ISAddDoc1_MT(short sVolumeId, short sSiteId, short sVolBlockId, String strVolBlockPath,
		JPISRecoverDoc oDoc, JPDBRecoverDocData oDocData, String strFileName, int nOffset, String host, short port,
		String strVersion) throws JPISException
	{
		// Instance form of ISAddDoc_MT; its errors are still logged under the name ISAddDoc_MT.
		ISAddDoc_MT(sVolumeId, sSiteId, sVolBlockId, strVolBlockPath, oDoc, oDocData, strFileName, nOffset, host,
			port, strVersion);
	}

	public void ISAddDocFromBuffer1_MT(short sVolumeId, short sSiteId, short sVolBlockId, String strVolBlockPath,
		JPISRecoverDoc oDoc, JPDBRecoverDocData oDocData, byte[] buffer, int nOffset, String host, short port,
		String strVersion) throws JPISException
	{
		Call c = mt("ISAddDocFromBuffer1_MT");
		// The whole buffer is written as the body, while the size in the header comes from
		// oDoc.m_nDocSize, not from buffer.length.
		c.using(null, host, port, r -> c.writeDocument(r, strVolBlockPath, nOffset, oDoc, oDocData, buffer));
	}

	/** Reads through the SMS of the client site, which CImageServer holds. */
	public static void ISGetDocInFile(JPISIsIndex oIsIndex, short sSiteId, short sDocType, String strBlockPath,
		int nLength, int nOffset, String strFileName, short sFlag1, short sFlag2, String strDocInfo)
		throws JPISException
	{
		Call c = plain("ISGetDocInFile");
		// When the client site's requester is missing or disconnected, ValidateSMS logs -6017 and
		// leaves it in CImageServer.oExcep, which is then thrown.
		if (!CPISGeneral.ValidateSMS())
			throw CImageServer.oExcep;
		// The file is opened only after the read succeeds, so a failed read leaves an existing
		// file as it was.
		c.writeFile(strFileName, c.read(CImageServer.oSMSRqstr, strBlockPath, nLength, nOffset));
	}

	public static void ISGetDocInFile_MT(JPISIsIndex oIsIndex, short sSiteId, short sDocType, String strBlockPath,
		int nLength, int nOffset, String strFileName, short sFlag1, short sFlag2, String strDocInfo, CSMSRqstr rqstr,
		boolean bWrite, RandomAccessFile fp) throws JPISException
	{
		Call c = new Call("ISGetDocInFile_MT", true, bWrite, fp);
		// Reads through the caller's requester, which stays connected; failures also go to fp when
		// bWrite is set.
		c.writeFile(strFileName, c.read(rqstr, strBlockPath, nLength, nOffset));
	}

	public static void ISGetRemoteDocInFile(JPISIsIndex oIsIndex, short sSiteId, String host, short port,
		short sDocType, String strBlockPath, int nLength, int nOffset, String strFileName, short sFlag1,
		short sFlag2, String strDocInfo) throws JPISException
	{
		Call c = plain("ISGetRemoteDocInFile");
		// Opens a connection of its own to the given site for this single read.
		c.using(null, host, port, r -> c.writeFile(strFileName, c.read(r, strBlockPath, nLength, nOffset)));
	}

	public static void ISGetRemoteDocInFile_MT(JPISIsIndex oIsIndex, short sSiteId, String host, short port,
		short sDocType, String strBlockPath, int nLength, int nOffset, String strFileName, short sFlag1,
		short sFlag2, String strDocInfo) throws JPISException
	{
		Call c = mt("ISGetRemoteDocInFile_MT");
		c.using(null, host, port, r -> c.writeFile(strFileName, c.read(r, strBlockPath, nLength, nOffset)));
	}

	public static void ISGetRemoteDocInFile_MT(JPISIsIndex oIsIndex, short sSiteId, String host, short port,
		short sDocType, String strBlockPath, int nLength, int nOffset, OutputStream stream, short sFlag1,
		short sFlag2, String strDocInfo) throws JPISException
	{
		Call c = mt("ISGetRemoteDocInFile_MT");
		// The bytes go to the caller's stream, which is neither flushed nor closed here.
		c.using(null, host, port, r -> c.write(stream, c.read(r, strBlockPath, nLength, nOffset), "the stream"));
	}

	public static void ISGetPage(JPISIsIndex oIsIndex, short sSiteId, String host, short port, short sDocType,
		String strBlockPath, int nLength, int nOffset, int nPage, ByteArrayOutputStream buf, short sOption1,
		short sOption2, String strDocInfo) throws JPISException
	{
		// A single page is the range from nPage to nPage.
		plain("ISGetPage").page(null, host, port, strBlockPath, nLength, nOffset, nPage, nPage, buf);
	}

	public static void ISGetPage_MT(JPISIsIndex oIsIndex, short sSiteId, String host, short port, short sDocType,
		String strBlockPath, int nLength, int nOffset, int nPage, ByteArrayOutputStream buf, short sOption1,
		short sOption2, String strDocInfo) throws JPISException
	{
		mt("ISGetPage_MT").page(null, host, port, strBlockPath, nLength, nOffset, nPage, nPage, buf);
	}

	public static void ISGetPage_MT(JPISIsIndex oIsIndex, short sSiteId, String host, short port, short sDocType,
		String strBlockPath, int nLength, int nOffset, int nFirstPage, int nLastPage, ByteArrayOutputStream buf,
		short sOption1, short sOption2, String strDocInfo) throws JPISException
	{
		// Both bounds count from 1 and are included.
		mt("ISGetPage_MT").page(null, host, port, strBlockPath, nLength, nOffset, nFirstPage, nLastPage, buf);
	}

	public static void ISReplicateDoc(JPISIsIndex oIsIndex, short sReplicaSite, short sVolBlockId,
		String strBlockPath, int nOffset, int nSize, String host, short port, JPISRecoverDoc oDoc,
		JPDBRecoverDocData oDocData, String strVersion, String strCabinetName) throws JPISException
	{
		// Connects to the replica's SMS at host and port for this one write.
		plain("ISReplicateDoc").replicate(null, host, port, oIsIndex, sReplicaSite, strBlockPath, nOffset, nSize,
			oDoc, oDocData, strCabinetName);
	}

	public static void ISReplicateDocWithConnection(JPISIsIndex oIsIndex, short sReplicaSite, short sVolBlockId,
		String strBlockPath, int nOffset, int nSize, CSMSRqstr rqstr, JPISRecoverDoc oDoc,
		JPDBRecoverDocData oDocData, String strVersion, String strCabinetName) throws JPISException
	{
		// Writes to the replica through the caller's requester, which stays connected afterwards.
		plain("ISReplicateDocWithConnection").replicate(rqstr, null, (short) 0, oIsIndex, sReplicaSite,
			strBlockPath, nOffset, nSize, oDoc, oDocData, strCabinetName);
	}

	public static void ISReplicateDoc_MT(JPISIsIndex oIsIndex, short sReplicaSite, short sVolBlockId,
		String strBlockPath, int nOffset, int nSize, CSMSRqstr rqstr, JPISRecoverDoc oDoc,
		JPDBRecoverDocData oDocData, String strVersion, String strCabinetName, boolean bWrite, RandomAccessFile fp)
		throws JPISException
	{
		// Like ISReplicateDocWithConnection, but logged through ErrorLog_MT, also to fp when
		// bWrite is set, and thrown as an exception of its own.
		new Call("ISReplicateDoc_MT", true, bWrite, fp).replicate(rqstr, null, (short) 0, oIsIndex, sReplicaSite,
			strBlockPath, nOffset, nSize, oDoc, oDocData, strCabinetName);
	}
}
