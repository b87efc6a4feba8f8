/*
 * Stand-in for a site's storage management server (SMS) and its requester (see README). The real
 * SMS cannot be had. The SMS at host:port is the folder <root>/<host>_<port>, root being the system
 * property nsms.root (default sms); it runs while that folder exists. The block paths the
 * transaction server hands out are files in that folder. Each call answers 0 (SMS_SUCCESS) or an
 * error code, whose message GetLastError gives.
 */
package NSMS;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CSMSRqstr
{
	public static final int SMS_ERR_CONNECT = -10101, SMS_ERR_NOT_CONNECTED = -10102, SMS_ERR_IO = -10103;

	private interface BlockOp { void run(RandomAccessFile block) throws IOException; }

	private File folder;
	private String lastError = "";

	private int error(int code, String msg)
	{
		lastError = msg;
		return code;
	}

	public String GetLastError()
	{
		return lastError;
	}

	public int Connect(String host, short port)
	{
		File f = new File(System.getProperty("nsms.root", "sms"), host + "_" + port);
		if (!f.isDirectory())
			return error(SMS_ERR_CONNECT, "No SMS runs at host " + host + " port " + port);
		folder = f;
		return 0;
	}

	public void Disconnect()
	{
		folder = null;
	}

	public boolean IsConnected()
	{
		return folder != null && folder.isDirectory();
	}

	/** Runs op on the block file; only create may make a block that is not there yet. */
	private int onBlock(String path, boolean create, BlockOp op)
	{
		if (!IsConnected())
			return error(SMS_ERR_NOT_CONNECTED, "Not connected to a running SMS");
		File f = new File(folder, path);
		if (!create && !f.isFile())
			return error(SMS_ERR_IO, "No volume block " + path);
		try (RandomAccessFile block = new RandomAccessFile(f, "rw")) {
			if (op != null)
				op.run(block);
			return 0;
		} catch (IOException e) {
			return error(SMS_ERR_IO, "Volume block " + path + " - " + e.getMessage());
		}
	}

	/** Creates the block empty, or empties it when it is there. */
	public int CreateBlock(String path)
	{
		return onBlock(path, true, block -> block.setLength(0));
	}

	public int DeleteBlock(String path)
	{
		int rc = onBlock(path, false, null);
		if (rc == 0 && !new File(folder, path).delete())
			return error(SMS_ERR_IO, "Cannot delete volume block " + path);
		return rc;
	}

	public int Write(String path, long offset, byte[] data)
	{
		return onBlock(path, false, block -> {
			block.seek(offset);
			block.write(data);
		});
	}

	/** Fills data from the offset of the block; a block too short for it is an error. */
	public int Read(String path, long offset, byte[] data)
	{
		return onBlock(path, false, block -> {
			block.seek(offset);
			block.readFully(data);
		});
	}
}
