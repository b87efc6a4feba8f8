import ISPack.CPISDocumentTxn;
import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.DataObject.JPDBString;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Adds the file named on the command line to volume 1 of cabinet ISCAB (replicated from site 1 to
 * site 2 in stubs/jts.properties), reads it back from site 1 and tells whether the bytes match.
 * Run from the project's folder: the stand-in SMS folders go under sms/.
 */
public class AddAndRead
{
	public static void main(String[] args) throws Exception
	{
		for (int port = 7101; port <= 7103; port++)
			new File("sms", "localhost_" + port).mkdirs();

		JPISIsIndex index = new JPISIsIndex();
		CPISDocumentTxn.AddDocument_MT(null, "localhost", (short) 7001, "ISCAB", (short) 1, args[0],
			new JPDBRecoverDocData(), new File(args[0]).getName(), index);

		File copy = File.createTempFile("ispack", ".out");
		JPDBString siteName = new JPDBString();
		CPISDocumentTxn.GetDocInFile_MT(null, "localhost", (short) 7001, "ISCAB", (short) 1, index.m_sVolumeId,
			index.m_nDocIndex, "", copy.getPath(), siteName);

		boolean same = Arrays.equals(Files.readAllBytes(new File(args[0]).toPath()), Files.readAllBytes(copy.toPath()));
		System.out.println("Added document " + index.m_nDocIndex + " to volume " + index.m_sVolumeId
			+ "; read back from " + siteName.value + ": " + (same ? "same bytes" : "DIFFERENT bytes"));
		copy.delete();
		System.exit(same ? 0 : 1);
	}
}
