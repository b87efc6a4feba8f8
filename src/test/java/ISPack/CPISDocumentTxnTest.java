/*
 * Exercises the document transactions end to end. startServers fills the shared CImageServer state
 * once for the whole class. Each test then adds documents through AddDocument_MT and checks them
 * by reading them back, by counting block entries in an SMS folder, or by the error code a failing
 * call throws. The tests share the catalogue and the SMS folders, so documents pile up across
 * tests. Tests that change shared state (client site, ini file name, time log flag, an SMS
 * folder's name) restore it in finally. code() and call() turn a thrown JPISException into its
 * error code for assertions.
 */
package ISPack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSRqstr;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of CPISDocumentTxn as a caller runs them, against the stand-in transaction server (its
 * shipped catalogue: cabinet ISCAB, volume 1 replicated from site 1 to site 2, volume 2 local to
 * site 1) and stand-in SMS folders under a temporary root.
 */
public class CPISDocumentTxnTest
{
	/**
	 * Port 7001 is the transaction server. Volume 1 is replicated from site 1 to site 2; volume 2
	 * stays at site 1.
	 */
	static final String HOST = "localhost", CAB = "ISCAB";
	static final short PORT = 7001, REPLICATED = 1, LOCAL = 2;
	static File root;

	@BeforeClass
	public static void startServers() throws Exception
	{
		// Every test writes under this one directory. Its folders are named host_port to match the
		// SMS addresses in the catalogue, such as localhost 7101 for site 1.
		root = Files.createTempDirectory("ispack").toFile();
		System.setProperty("nsms.root", root.getPath());
		for (int port = 7101; port <= 7103; port++)
			new File(root, HOST + "_" + port).mkdir();
		// Both log names point into root so that failuresAreLoggedAndThrownWithTheirCode can read
		// the log back.
		CImageServer.LogFileName = CImageServer.logFile = new File(root, "ISPack.log").getPath();
		CImageServer.JtsIsrvr = new JtsImgSrvr("UTF-8");
		CImageServer.JtsIsrvr.NGOConnectToServer(HOST, PORT, 0);
		// Site 1's SMS is at 7101, the address GetDocattrib_MT reports for Site1 below. oSMSRqstr
		// serves the non-_MT reads made at the client site.
		CImageServer.oClientSite.m_sClientSite = 1;
		CImageServer.oSMSRqstr = new CSMSRqstr();
		CImageServer.oSMSRqstr.Connect(HOST, (short) 7101);
	}

	static File file(byte[] bytes) throws Exception
	{
		File f = File.createTempFile("doc", ".bin", root);
		Files.write(f.toPath(), bytes);
		return f;
	}

	/**
	 * Seeding Random with the size makes the content depend on the size alone, so two documents of
	 * one size are identical and failures reproduce.
	 */
	static byte[] bytes(int size)
	{
		byte[] b = new byte[size];
		new Random(size).nextBytes(b);
		return b;
	}

	/**
	 * AddDocument_MT fills the new index object with the volume and document index it assigned.
	 */
	static JPISIsIndex add(short volume, byte[] bytes) throws Exception
	{
		JPISIsIndex idx = new JPISIsIndex();
		CPISDocumentTxn.AddDocument_MT(null, HOST, PORT, CAB, volume, file(bytes).getPath(), new JPDBRecoverDocData(),
			"doc", idx);
		return idx;
	}

	/** The document as GetDocInFile_MT reads it at the site; siteName gets the site read. */
	static byte[] read(short site, JPISIsIndex idx, JPDBString siteName) throws Exception
	{
		// A new temporary file for each read, so an earlier result can't pass for this one.
		File out = File.createTempFile("out", ".bin", root);
		CPISDocumentTxn.GetDocInFile_MT(null, HOST, PORT, CAB, site, idx.m_sVolumeId, idx.m_nDocIndex, "",
			out.getPath(), siteName);
		return Files.readAllBytes(out.toPath());
	}

	/**
	 * Returns the code of the JPISException the call throws. A call that returns normally fails
	 * the test; the final return only satisfies the compiler.
	 */
	static int code(Runnable call)
	{
		try {
			call.run();
		}
		catch (JPISException e) {
			return e.m_nError;
		}
		fail("no JPISException");
		return 0;
	}

	/**
	 * Each page gets its own width and a height of 5, so pages are told apart by width: tiff(10,
	 * 20, 30) has pages 10, 20 and 30 pixels wide.
	 */
	static byte[] tiff(int... widths) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			writer.prepareWriteSequence(null);
			for (int w : widths)
				writer.writeToSequence(new IIOImage(new BufferedImage(w, 5, BufferedImage.TYPE_INT_RGB), null, null), null);
			writer.endWriteSequence();
		}
		return out.toByteArray();
	}

	/** The widths of the pages of a TIFF. */
	static String widths(byte[] tiff) throws Exception
	{
		// Joins the widths with commas, so pages 2 and 3 of tiff(10, 20, 30) give "20,30".
		ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(tiff));
		ImageReader reader = ImageIO.getImageReaders(in).next();
		reader.setInput(in);
		String widths = "";
		for (int i = 0; i < reader.getNumImages(true); i++)
			widths += (i > 0 ? "," : "") + reader.getWidth(i);
		return widths;
	}

	static int blocks(int smsPort, short volume)
	{
		// Counts the entries of an SMS folder whose names start with cabinet_volume_, which the
		// tests take as that volume's blocks at that SMS.
		return new File(root, HOST + "_" + smsPort).list((d, n) -> n.startsWith(CAB + "_" + volume + "_")).length;
	}

	@Test
	public void addDocumentStoresItAtHomeAndReplicaSite() throws Exception
	{
		byte[] doc = bytes(3000);
		JPISIsIndex idx = add(REPLICATED, doc);
		assertEquals(REPLICATED, idx.m_sVolumeId);
		// A replicated add must leave a block of volume 1 at both site 1 (7101) and site 2 (7102).
		assertTrue(blocks(7101, REPLICATED) > 0 && blocks(7102, REPLICATED) > 0);
		JPDBString siteName = new JPDBString();
		// The read at site 2 must find its own copy: siteName reports Site2.
		assertArrayEquals(doc, read((short) 2, idx, siteName));
		assertEquals("Site2", siteName.value);
	}

	@Test
	public void everyFormOfAddDocumentStoresTheDocument() throws Exception
	{
		byte[] doc = bytes(321);
		String name = file(doc).getPath();
		JPISIsIndex[] idx = { new JPISIsIndex(), new JPISIsIndex(), new JPISIsIndex() };
		// Three overloads: a host with user and password, an open JtsConnection with a further
		// string, and the connection type "JTS". Each has its own index object, so each gets its
		// own document.
		CPISDocumentTxn.AddDocument_MT(HOST, "user", "password", CAB, LOCAL, name, null, null, idx[0]);
		CPISDocumentTxn.AddDocument_MT(new JtsConnection(HOST, PORT), null, PORT, CAB, LOCAL, name, null, null, idx[1],
			"resort");
		CPISDocumentTxn.AddDocument_MT(null, HOST, PORT, CAB, REPLICATED, name, null, null, "JTS", idx[2]);
		for (JPISIsIndex i : idx)
			assertArrayEquals(doc, read((short) 1, i, new JPDBString()));
		// Only the document added to volume 1 must also be readable at site 2.
		assertArrayEquals(doc, read((short) 2, idx[2], new JPDBString()));
	}

	@Test
	public void theIniFileOverridesTheSmsAddressWhenItsPortParses() throws Exception
	{
		JPISIsIndex idx = add(LOCAL, bytes(50));
		File ini = new File(root, "ISPack.ini");
		CImageServer.IniFileName = ini.getPath();
		try {
			// SMSPort1 in [OTHER] must be ignored. In [ISCAB] the spaces around = are trimmed, and
			// port 7199 has no SMS folder, so the read must fail with SMS_ERR_CONNECT, showing
			// that the override took effect.
			Files.write(ini.toPath(), ("[OTHER]\nSMSPort1=7101\n[" + CAB + "]\nSMSIp1 = localhost\nSMSPort1=7199\n").getBytes());
			assertEquals(CSMSRqstr.SMS_ERR_CONNECT, code(call(() -> read((short) 1, idx, new JPDBString()))));
			// 99999 is beyond the range of a short, so the test expects the override to be dropped
			// and the catalogue's SMS used, returning all 50 bytes.
			Files.write(ini.toPath(), ("[" + CAB + "]\nSMSIp1=localhost\nSMSPort1=99999\n").getBytes());
			assertEquals(50, read((short) 1, idx, new JPDBString()).length);
		}
		finally {
			// Restored so that later tests don't read this ini file.
			CImageServer.IniFileName = "ISPack.ini";
		}
	}

	@Test
	public void getDocInFileReadsTheClientSiteOrAnotherSite() throws Exception
	{
		byte[] doc = bytes(1234);
		JPISIsIndex idx = add(REPLICATED, doc);
		File out = new File(root, "whole.bin");
		JPDBString siteName = new JPDBString();
		// GetDocInFile reads at the client site, 1, through the shared requester.
		CPISDocumentTxn.GetDocInFile(CAB, idx, null, out.getPath(), siteName);
		assertArrayEquals(doc, Files.readAllBytes(out.toPath()));
		assertEquals("Site1", siteName.value);
		// Site 3 holds no copy of volume 1, so the read must come from site 1 or site 2; either is
		// accepted.
		CImageServer.oClientSite.m_sClientSite = 3;
		try {
			CPISDocumentTxn.GetDocInFile(CAB, idx, null, out.getPath(), siteName);
		}
		finally {
			CImageServer.oClientSite.m_sClientSite = 1;
		}
		assertArrayEquals(doc, Files.readAllBytes(out.toPath()));
		assertTrue(siteName.value.equals("Site1") || siteName.value.equals("Site2"));
	}

	@Test
	public void getDocInFileToStreamWritesExactlyTheDocument() throws Exception
	{
		byte[] doc = bytes(2000);
		JPISIsIndex idx = add(LOCAL, doc);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		JPDBString siteName = new JPDBString();
		// The stream overload must write exactly the 2000 body bytes and no header.
		CPISDocumentTxn.GetDocInFile_MT(new JtsConnection(HOST, PORT), null, PORT, CAB, (short) 1, LOCAL,
			idx.m_nDocIndex, null, stream, siteName);
		assertArrayEquals(doc, stream.toByteArray());
	}

	@Test
	public void getDocPartialReadsTheRangeOfTheBody() throws Exception
	{
		byte[] doc = bytes(500);
		JPISIsIndex idx = add(LOCAL, doc);
		File out = new File(root, "part.bin");
		// Offset 100 and length 50 count from the start of the body, giving bytes 100 to 149.
		CPISDocumentTxn.GetDocPartial(CAB, idx, null, 100, 50, out.getPath(), new JPDBString());
		assertArrayEquals(java.util.Arrays.copyOfRange(doc, 100, 150), Files.readAllBytes(out.toPath()));
		JtsImgSrvr server = new JtsImgSrvr("UTF-8");
		server.NGOConnectToServer(HOST, PORT, 0);
		CSMSRqstr sms = new CSMSRqstr();
		sms.Connect(HOST, (short) 7101);
		// The _MT form takes its own server connection and requester and leaves the shared ones
		// alone.
		CPISDocumentTxn.GetDocPartial_MT(CAB, idx, null, 490, 10, out.getPath(), server, sms, (short) 1, false, null,
			new JPDBString());
		assertArrayEquals(java.util.Arrays.copyOfRange(doc, 490, 500), Files.readAllBytes(out.toPath()));
		// Offset 490 with length 11 runs one byte past the 500-byte body. The non-_MT form must
		// answer -6011, and the _MT form below must answer -6001 for offset 0 with length 501.
		assertEquals(-6011, code(() -> CPISDocumentTxn.GetDocPartial(CAB, idx, null, 490, 11, out.getPath(),
			new JPDBString())));
		assertEquals(-6001, code(() -> CPISDocumentTxn.GetDocPartial_MT(CAB, idx, null, 0, 501, out.getPath(),
			server, sms, (short) 1, false, null, new JPDBString())));
		// Repeated at client site 3 with a volume 1 document, which must be read from another
		// site, expecting the same -6011.
		JPISIsIndex elsewhere = add(REPLICATED, doc);
		CImageServer.oClientSite.m_sClientSite = 3;
		try {
			assertEquals(-6011, code(() -> CPISDocumentTxn.GetDocPartial(CAB, elsewhere, null, 490, 11, out.getPath(),
				new JPDBString())));
		}
		finally {
			CImageServer.oClientSite.m_sClientSite = 1;
		}
	}

	@Test
	public void getDocattribGivesWhereTheDocumentIs() throws Exception
	{
		JPISIsIndex idx = add(LOCAL, bytes(777));
		JPDBString siteName = new JPDBString(), path = new JPDBString(), host = new JPDBString();
		JPDBShort type = new JPDBShort(), siteId = new JPDBShort(), port = new JPDBShort(), header = new JPDBShort();
		JPDBInteger location = new JPDBInteger(), offset = new JPDBInteger(), size = new JPDBInteger();
		CPISDocumentTxn.GetDocattrib_MT(null, HOST, PORT, CAB, (short) 1, LOCAL, idx.m_nDocIndex, null, siteName, type,
			port, siteId, header, new JPDBShort(), path, host, new JPDBString(), new JPDBShort(), location, offset,
			new JPDBInteger(), size, new JPDBShort());
		// For a 777-byte document at site 1: the site name and id, the SMS host and port, the
		// size, the header value and the location, as the catalogue reports them.
		assertEquals("Site1 1 localhost 7101 777 965 0", siteName.value + " " + siteId.value + " " + host.value + " "
			+ port.value + " " + size.value + " " + header.value + " " + location.value);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Passing the returned attributes back to this overload must read the 777-byte body.
		CPISDocumentTxn.GetDocInFile_MT(LOCAL, stream, type, port, siteId, path, host, new JPDBString(), new JPDBShort(),
			offset, header, size, new JPDBShort(), idx.m_nDocIndex);
		assertEquals(777, stream.size());
	}

	@Test
	public void getPageReturnsThatPageOrRangeAlone() throws Exception
	{
		JPISIsIndex idx = add(LOCAL, tiff(10, 20, 30));
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Page 2 alone must come back as a one-page TIFF of width 20; the range 2 to 3 must give
		// "20,30".
		CPISDocumentTxn.GetPage_MT(null, HOST, PORT, CAB, (short) 1, LOCAL, idx.m_nDocIndex, null, 2, buf);
		assertEquals("20", widths(buf.toByteArray()));
		buf.reset();
		CPISDocumentTxn.GetPage_MT(null, HOST, PORT, CAB, (short) 1, LOCAL, idx.m_nDocIndex, null, 2, 3, buf);
		assertEquals("20,30", widths(buf.toByteArray()));
		buf.reset();
		CPISDocumentTxn.GetPage(CAB, idx, null, 3, buf);
		assertEquals("30", widths(buf.toByteArray()));
		// Page 0 and page 4 of a three-page document, and any page of bytes that are not an image,
		// must all fail with -6001.
		assertEquals(-6001, code(() -> CPISDocumentTxn.GetPage(CAB, idx, null, 0, new ByteArrayOutputStream())));
		assertEquals(-6001, code(() -> CPISDocumentTxn.GetPage_MT(null, HOST, PORT, CAB, (short) 1, LOCAL,
			idx.m_nDocIndex, null, 4, new ByteArrayOutputStream())));
		JPISIsIndex notImage = add(LOCAL, bytes(100));
		assertEquals(-6001, code(() -> CPISDocumentTxn.GetPage(CAB, notImage, null, 1, new ByteArrayOutputStream())));
	}

	@Test
	public void deleteAndSalvageToggleTheDocument() throws Exception
	{
		byte[] doc = bytes(400);
		JPISIsIndex idx = add(LOCAL, doc);
		// Deleting hides the document: reading it fails, and deleting it again fails with a
		// positive code.
		CPISDocumentTxn.DeleteDoc_MT(null, HOST, PORT, CAB, idx);
		assertTrue(code(call(() -> read((short) 1, idx, new JPDBString()))) > 0);
		assertTrue(code(() -> CPISDocumentTxn.DeleteDoc(CAB, idx)) > 0);
		// Salvage restores the original bytes, and salvaging a document that isn't deleted fails.
		// The non-_MT pair must toggle the document the same way.
		CPISDocumentTxn.SalvageDoc_MT(null, HOST, PORT, CAB, idx);
		assertArrayEquals(doc, read((short) 1, idx, new JPDBString()));
		assertTrue(code(() -> CPISDocumentTxn.SalvageDoc(CAB, idx)) > 0);
		CPISDocumentTxn.DeleteDoc(CAB, idx);
		CPISDocumentTxn.SalvageDoc(CAB, idx);
		assertArrayEquals(doc, read((short) 1, idx, new JPDBString()));
	}

	@Test
	public void deleteDocFromRemoteSiteLeavesTheHomeCopy() throws Exception
	{
		byte[] doc = bytes(600);
		JPISIsIndex idx = add(REPLICATED, doc);
		// Removes only site 2's copy; a later read at site 2 must then be served from Site1.
		CPISDocumentTxn.DeleteDocFromRemoteSite_MT(null, HOST, PORT, CAB, idx, (short) 2);
		JPDBString siteName = new JPDBString();
		assertArrayEquals(doc, read((short) 2, idx, siteName));
		assertEquals("Site1", siteName.value);
		// Once site 2 has no copy, deleting there again fails, and this call can't target site 1,
		// the home site.
		assertTrue(code(() -> CPISDocumentTxn.DeleteDocFromRemoteSite_MT(null, HOST, PORT, CAB, idx, (short) 2)) > 0);
		assertTrue(code(() -> CPISDocumentTxn.DeleteDocFromRemoteSite_MT(null, HOST, PORT, CAB, idx, (short) 1)) > 0);
	}

	@Test
	public void replicateDocumentCopiesItToTheSite() throws Exception
	{
		byte[] doc = bytes(900);
		JPISIsIndex idx = add(LOCAL, doc);
		// Copies a volume 2 document to site 3, with the SMS addresses 7101 and 7103 given
		// explicitly.
		CPISDocumentTxn.ReplicateDocument_MT(null, HOST, PORT, null, HOST, (short) 7101, null, HOST, (short) 7103, CAB,
			idx, (short) 3, 0, false, null, new JPDBString(), new JPDBInteger(), new JPDBShort());
		JPDBString siteName = new JPDBString();
		assertArrayEquals(doc, read((short) 3, idx, siteName));
		assertEquals("Site3", siteName.value);
		RandomAccessFile callerLog = new RandomAccessFile(new File(root, "caller.log"), "rw");
		// A second replication to site 3 must fail. With bWrite true, ErrorLog_MT also appends its
		// line to callerLog, whose text must contain "already has a copy".
		assertTrue(code(() -> CPISDocumentTxn.ReplicateDocument_MT(null, HOST, PORT, null, HOST, (short) 7101, null,
			HOST, (short) 7103, CAB, idx, (short) 3, 0, true, callerLog, new JPDBString(), new JPDBInteger(),
			new JPDBShort())) > 0);
		callerLog.close();
		assertTrue(new String(Files.readAllBytes(new File(root, "caller.log").toPath())).contains("already has a copy"));

		JPISIsIndex other = add(LOCAL, doc);
		// The non-_MT form is given no SMS addresses.
		CPISDocumentTxn.ReplicateDocument(CAB, other, (short) 3, 0, new JPDBString(), new JPDBInteger(), new JPDBShort());
		assertArrayEquals(doc, read((short) 3, other, siteName));
		assertEquals("Site3", siteName.value);

		JPISIsIndex third = add(LOCAL, doc);
		CSMSRqstr site3 = new CSMSRqstr();
		site3.Connect(HOST, (short) 7103);
		// Here the caller supplies a requester already open to site 3's SMS.
		CPISDocumentTxn.ReplicateDocumentWithConnection(CAB, third, (short) 3, site3, 0, new JPDBString(),
			new JPDBInteger(), new JPDBShort());
		assertArrayEquals(doc, read((short) 3, third, siteName));
		assertEquals("Site3", siteName.value);
	}

	@Test
	public void retiredCallsAnswer6001() throws Exception
	{
		// AddDoc is expected to refuse with -6001 whatever its arguments.
		assertEquals(-6001, code(() -> CPISDocumentTxn.AddDoc(CAB, (short) 1, "x", null, "x", new JPISIsIndex(), null,
			null)));
	}

	@Test
	public void failuresAreLoggedAndThrownWithTheirCode() throws Exception
	{
		JPISIsIndex missing = new JPISIsIndex();
		missing.m_sVolumeId = LOCAL;
		missing.m_nDocIndex = 99999;
		// An index that no document has; both forms must fail with the same positive code.
		int code = code(() -> CPISDocumentTxn.DeleteDoc(CAB, missing));
		assertTrue(code > 0);
		int codeMT = code(() -> CPISDocumentTxn.DeleteDoc_MT(null, HOST, PORT, CAB, missing));
		assertEquals(code, codeMT);
		// With ISPACKTIMELOG set, the test expects GetDocInFile_MT to log a timing line;
		// SMSTimeLog_MT builds a message that begins "Total ".
		CImageServer.ISPACKTIMELOG = true;
		try {
			read((short) 1, add(LOCAL, bytes(10)), new JPDBString());
		}
		finally {
			CImageServer.ISPACKTIMELOG = false;
		}
		String log = new String(Files.readAllBytes(new File(CImageServer.LogFileName).toPath()));
		// Each failure must appear once for each form, with its code and function name, and the
		// timing line must follow the function name.
		assertTrue(log, log.contains(code + " in DeleteDoc\r\n") && log.contains(code + " in DeleteDoc_MT\r\n")
			&& log.contains("No document 99999") && log.contains(" in GetDocInFile_MT\r\nTotal "));
	}

	@Test
	public void addRejectsMissingOrEmptyFileAndBadConnection() throws Exception
	{
		JPISIsIndex idx = new JPISIsIndex();
		String missing = new File(root, "missing").getPath(), empty = file(new byte[0]).getPath();
		// A missing file must fail with -6004 and an empty one with -7000. A null host or a port
		// of -1 must fail with -6001.
		assertEquals(-6004, code(() -> CPISDocumentTxn.AddDocument_MT(null, HOST, PORT, CAB, LOCAL, missing, null, null,
			idx)));
		assertEquals(-7000, code(() -> CPISDocumentTxn.AddDocument_MT(null, HOST, PORT, CAB, LOCAL, empty, null, null,
			idx)));
		assertEquals(-6001, code(() -> CPISDocumentTxn.AddDocument_MT(null, null, PORT, CAB, LOCAL, empty, null, null,
			idx)));
		assertEquals(-6001, code(() -> CPISDocumentTxn.AddDocument_MT(null, HOST, (short) -1, CAB, LOCAL, empty, null,
			null, idx)));
		String doc = file(bytes(10)).getPath();
		// A port with no transaction server and an unknown cabinet must both fail with a positive
		// code.
		assertTrue(code(() -> CPISDocumentTxn.AddDocument_MT(null, HOST, (short) 7002, CAB, LOCAL, doc, null, null,
			idx)) > 0);
		assertTrue(code(() -> CPISDocumentTxn.AddDocument_MT(null, HOST, PORT, "NOCAB", LOCAL, doc, null, null,
			idx)) > 0);
	}

	@Test
	public void aFullBlockSendsTheNextDocumentToANewBlock() throws Exception
	{
		// Two documents just over 600 KB each: the test expects the second not to fit in the block
		// holding the first, so exactly one new block appears at 7101.
		byte[] first = bytes(600 * 1024), second = bytes(600 * 1024 + 1);
		JPISIsIndex a = add(LOCAL, first);
		int before = blocks(7101, LOCAL);
		JPISIsIndex b = add(LOCAL, second);
		assertEquals(before + 1, blocks(7101, LOCAL));
		assertArrayEquals(first, read((short) 1, a, new JPDBString()));
		assertArrayEquals(second, read((short) 1, b, new JPDBString()));
		// A 1 MB document must be refused.
		assertTrue(code(call(() -> add(LOCAL, bytes(1024 * 1024)))) > 0);
	}

	@Test
	public void anSmsThatIsDownFailsTheCall() throws Exception
	{
		JPISIsIndex idx = add(LOCAL, bytes(100));
		File sms = new File(root, HOST + "_7101"), down = new File(root, "down");
		// Renaming the folder takes away site 1's SMS at 7101; the finally block renames it back
		// so that later tests find it.
		assertTrue(sms.renameTo(down));
		try {
			// A new connection must fail with SMS_ERR_CONNECT. The shared requester connected in
			// startServers must now count as disconnected, giving -6017 from ValidateSMS.
			assertEquals(CSMSRqstr.SMS_ERR_CONNECT, code(call(() -> read((short) 1, idx, new JPDBString()))));
			assertEquals(-6017, code(() -> CPISDocumentTxn.GetDocInFile(CAB, idx, null, "x", new JPDBString())));
		}
		finally {
			assertTrue(down.renameTo(sms));
		}
	}

	/**
	 * Lets a lambda that throws checked exceptions and returns a value be passed to call().
	 */
	interface Call { Object run() throws Exception; }

	/** Runs a call that throws checked exceptions where code() takes a Runnable. */
	static Runnable call(Call c)
	{
		// A RuntimeException, JPISException among them, passes through to code(). A checked
		// exception becomes an AssertionError, so it fails the test instead of counting as an
		// expected error.
		return () -> {
			try {
				c.run();
			}
			catch (RuntimeException e) {
				throw e;
			}
			catch (Exception e) {
				throw new AssertionError(e);
			}
		};
	}
}
