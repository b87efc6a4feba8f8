/*
 * Stand-in for the transaction server and its client (see README). The real server cannot be had;
 * this one keeps its catalogue in memory, one per process, loaded on first use from the file the
 * system property jts.catalog names (default stubs/jts.properties): its address, the cabinet, the
 * sites and the volumes. It numbers documents, places them in the volume blocks of each site and
 * keeps their copies. Domain errors come back as a non-zero status with errorMsg.
 */
package Jdts.Client;

import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBISSite;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

public class JtsImgSrvr
{
	/** Length of the header the client writes before each document. */
	static final int HEADER = 965;
	static final int NEW_BLOCK = 60040, NOT_CONNECTED = 60001, NOT_FOUND = 60002, BAD_STATE = 60003,
		TOO_LARGE = 60004;
	private static final Object LOCK = new Object();

	static class Site { short id; String name, host; short port; }
	static class Block { short id; String path; int used; }
	static class Copy { short site, block; String path; int offset; boolean reserved; }
	static class Doc { int index, size; String name; boolean deleted; Map<Short, Copy> copies = new LinkedHashMap<>(); }
	static class Volume
	{
		short id, home, blockSize; String name; char type; short[] replicas;
		Map<Short, Block> blocks = new TreeMap<>();
		Map<Integer, Doc> docs = new TreeMap<>();
		int nextDoc = 1;
	}

	private static String tsHost, cabinet;
	private static int tsPort;
	private static Map<Short, Site> sites;
	private static Map<Short, Volume> volumes;

	private boolean open;

	public JtsImgSrvr(String encoding)
	{
	}

	public JtsImgSrvr(JtsConnection connection, String encoding)
	{
		synchronized (LOCK) {
			load();
			open = connection.host.equals(tsHost) && connection.port == tsPort;
		}
	}

	private static void load()
	{
		if (sites != null)
			return;
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(System.getProperty("jts.catalog", "stubs/jts.properties"))) {
			p.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		tsHost = p.getProperty("host");
		tsPort = Integer.parseInt(p.getProperty("port"));
		cabinet = p.getProperty("cabinet");
		sites = new TreeMap<>();
		volumes = new TreeMap<>();
		for (String key : p.stringPropertyNames()) {
			String[] v = p.getProperty(key).split(",");
			if (key.startsWith("site.")) {
				Site s = new Site();
				s.id = Short.parseShort(key.substring(5)); s.name = v[0]; s.host = v[1]; s.port = Short.parseShort(v[2]);
				sites.put(s.id, s);
			} else if (key.startsWith("volume.")) {
				Volume vol = new Volume();
				vol.id = Short.parseShort(key.substring(7)); vol.name = v[0]; vol.home = Short.parseShort(v[1]); vol.type = v[2].charAt(0);
				vol.blockSize = Short.parseShort(v[3]);
				vol.replicas = new short[v.length - 4];
				for (int i = 4; i < v.length; i++)
					vol.replicas[i - 4] = Short.parseShort(v[i]);
				volumes.put(vol.id, vol);
			}
		}
	}

	private void connect(boolean atCatalogue, String address) throws JtsException
	{
		open = atCatalogue;
		if (!open)
			throw new JtsException(NOT_CONNECTED, "No transaction server at " + address);
	}

	public void NGOConnectToServer(String host, int port, int timeout) throws JtsException
	{
		synchronized (LOCK) {
			load();
			connect(tsHost.equals(host) && tsPort == port, host + ":" + port);
		}
	}

	/** Connects through an application server of the given name. */
	public void NGOConnectToServer(String name) throws JtsException
	{
		synchronized (LOCK) {
			load();
			connect(tsHost.equals(name), name);
		}
	}

	/** Connects as server, user and password, or as JNDI provider URL, context factory and bean. */
	public void NGOConnectToServer(String name, String second, String third) throws JtsException
	{
		NGOConnectToServer(name);
	}

	public boolean getConnectionStatus()
	{
		return open;
	}

	public void NGOCloseConnection()
	{
		open = false;
	}

	private void check() throws JtsException
	{
		if (!open)
			throw new JtsException(NOT_CONNECTED, "Not connected to the transaction server");
	}

	private static void ok(JPDBInteger status)
	{
		status.value = 0;
		status.errorMsg = null;
	}

	private static <T> T fail(JPDBInteger status, int code, String msg)
	{
		status.value = code;
		status.errorMsg = msg;
		return null;
	}

	private static Volume volume(String cab, short vol, JPDBInteger status)
	{
		Volume v = cabinet.equals(cab) ? volumes.get(vol) : null;
		return v != null ? v : fail(status, NOT_FOUND, "No volume " + vol + " in cabinet " + cab);
	}

	private static Site site(short id, JPDBInteger status)
	{
		Site s = sites.get(id);
		return s != null ? s : fail(status, NOT_FOUND, "No site " + id);
	}

	/** The document by index, or by name when the index is below 0. */
	private static Doc doc(String cab, short vol, int index, String name, JPDBInteger status)
	{
		Volume v = volume(cab, vol, status);
		if (v == null)
			return null;
		Doc d = v.docs.get(index);
		for (Doc x : v.docs.values())
			if (index < 0 && x.name.equals(name))
				d = x;
		return d != null ? d : fail(status, NOT_FOUND, "No document " + (index < 0 ? name : index) + " in volume " + vol);
	}

	private static Doc live(String cab, short vol, int index, String name, JPDBInteger status)
	{
		Doc d = doc(cab, vol, index, name, status);
		return d == null || !d.deleted ? d : fail(status, BAD_STATE, "Document " + d.index + " is deleted");
	}

	private static String path(Volume v, short site, short block)
	{
		return cabinet + "_" + v.id + "_" + site + "_" + block + ".blk";
	}

	private static void describe(Volume v, JPDBString volName, JPDBShort blockSize, JPDBChar replType)
	{
		volName.value = v.name;
		blockSize.value = v.blockSize;
		replType.value = v.type;
	}

	/**
	 * Reserves header and size in the current block of the volume at the site, after registering
	 * the block the client created (created > 0). Answers NEW_BLOCK with the id and path of the
	 * block to create when there is no current block or it has no room.
	 */
	private static Copy place(Volume v, short site, int size, short created, JPDBShort blockId,
		JPDBString blockPath, JPDBInteger offset, JPDBInteger status)
	{
		int need = HEADER + size, capacity = v.blockSize * 1024 * 1024;
		if (need > capacity)
			return fail(status, TOO_LARGE, "A document of " + size + " bytes does not fit a block of volume " + v.name);
		if (created > 0) {
			Block b = new Block();
			b.id = created;
			b.path = path(v, site, created);
			v.blocks.put(site, b);
		}
		Block b = v.blocks.get(site);
		if (b == null || b.used + need > capacity) {
			blockId.value = (short) (b == null ? 1 : b.id + 1);
			blockPath.value = path(v, site, blockId.value);
			return fail(status, NEW_BLOCK, "A new volume block is needed");
		}
		Copy c = new Copy();
		c.site = site;
		c.block = blockId.value = b.id;
		c.path = blockPath.value = b.path;
		c.offset = offset.value = b.used;
		b.used += need;
		ok(status);
		return c;
	}

	private void add(String cab, short vol, int size, String name, short created, JPDBInteger docIndex,
		JPDBShort blockId, JPDBString blockPath, JPDBInteger offset, JPDBString volName, JPDBShort blockSize,
		JPDBChar replType, JPDBShort homeSite, JPDBString smsHost, JPDBShort smsPort, JPDBInteger status)
		throws JtsException
	{
		synchronized (LOCK) {
			check();
			Volume v = volume(cab, vol, status);
			if (v == null)
				return;
			Site home = sites.get(v.home);
			describe(v, volName, blockSize, replType);
			homeSite.value = v.home;
			smsHost.value = home.host;
			smsPort.value = home.port;
			Copy c = place(v, v.home, size, created, blockId, blockPath, offset, status);
			if (c == null)
				return;
			Doc d = new Doc();
			d.index = docIndex.value = v.nextDoc++;
			d.name = name;
			d.size = size;
			d.copies.put(v.home, c);
			v.docs.put(d.index, d);
		}
	}

	public void NGOISAddDocument(String cab, short vol, int size, String name, JPDBInteger docIndex,
		JPDBShort blockId, JPDBString blockPath, JPDBInteger offset, JPDBString volName, JPDBShort blockSize,
		JPDBChar replType, JPDBShort homeSite, JPDBString smsHost, JPDBShort smsPort, JPDBInteger status)
		throws JtsException
	{
		add(cab, vol, size, name, (short) 0, docIndex, blockId, blockPath, offset, volName, blockSize, replType,
			homeSite, smsHost, smsPort, status);
	}

	public void NGOISAddDocument(String cab, short vol, int size, String name, JPDBInteger docIndex,
		JPDBShort blockId, JPDBString blockPath, JPDBInteger offset, JPDBString volName, JPDBShort blockSize,
		JPDBChar replType, JPDBShort homeSite, JPDBString smsHost, JPDBShort smsPort, JPDBInteger status,
		String option) throws JtsException
	{
		add(cab, vol, size, name, (short) 0, docIndex, blockId, blockPath, offset, volName, blockSize, replType,
			homeSite, smsHost, smsPort, status);
	}

	public void NGOISAddDocWithVolBlockCreation(String cab, short vol, int size, String name, short created,
		JPDBInteger docIndex, JPDBShort blockId, JPDBString blockPath, JPDBInteger offset, JPDBString volName,
		JPDBShort blockSize, JPDBChar replType, JPDBShort homeSite, JPDBString smsHost, JPDBShort smsPort,
		JPDBInteger status) throws JtsException
	{
		add(cab, vol, size, name, created, docIndex, blockId, blockPath, offset, volName, blockSize, replType,
			homeSite, smsHost, smsPort, status);
	}

	public void NGOISAddDocWithVolBlockCreation(String cab, short vol, int size, String name, short created,
		JPDBInteger docIndex, JPDBShort blockId, JPDBString blockPath, JPDBInteger offset, JPDBString volName,
		JPDBShort blockSize, JPDBChar replType, JPDBShort homeSite, JPDBString smsHost, JPDBShort smsPort,
		JPDBInteger status, String option) throws JtsException
	{
		add(cab, vol, size, name, created, docIndex, blockId, blockPath, offset, volName, blockSize, replType,
			homeSite, smsHost, smsPort, status);
	}

	/**
	 * Finds the copy to read: location 0 when the requested site holds one, else 1 and a copy at
	 * another site. The offset is that of the header, whose length comes back in headerLength.
	 */
	public void NGOISGetDocument(String cab, short vol, short site, int index, String name, JPDBInteger location,
		JPDBShort docType, JPDBString blockPath, JPDBInteger offset, JPDBInteger size, JPDBString siteName,
		JPDBShort siteId, JPDBString smsHost, JPDBShort smsPort, JPDBString docName, JPDBShort headerLength,
		JPDBShort reserved1, JPDBShort reserved2, JPDBShort reserved3, JPDBInteger status) throws JtsException
	{
		synchronized (LOCK) {
			check();
			Doc d = live(cab, vol, index, name, status);
			if (d == null)
				return;
			Copy c = d.copies.get(site);
			if (c == null || c.reserved)
				for (Copy x : d.copies.values())
					if (!x.reserved)
						c = x;
			location.value = c.site == site ? 0 : 1;
			Site s = sites.get(c.site);
			docType.value = reserved1.value = reserved2.value = reserved3.value = 0;
			blockPath.value = c.path;
			offset.value = c.offset;
			size.value = d.size;
			siteName.value = s.name;
			siteId.value = s.id;
			smsHost.value = s.host;
			smsPort.value = s.port;
			docName.value = d.name;
			headerLength.value = HEADER;
			ok(status);
		}
	}

	private void mark(String cab, short vol, int index, boolean deleted, JPDBInteger status) throws JtsException
	{
		synchronized (LOCK) {
			check();
			Doc d = doc(cab, vol, index, null, status);
			if (d != null && d.deleted == deleted)
				fail(status, BAD_STATE, "Document " + index + (deleted ? " is already deleted" : " is not deleted"));
			else if (d != null) {
				d.deleted = deleted;
				ok(status);
			}
		}
	}

	public void NGOISDeleteDoc(String cab, short vol, int index, JPDBInteger status) throws JtsException
	{
		mark(cab, vol, index, true, status);
	}

	public void NGOISSalvageDoc(String cab, short vol, int index, JPDBInteger status) throws JtsException
	{
		mark(cab, vol, index, false, status);
	}

	/** Drops the copy at the site; the copy at the volume's home site stays. */
	public void NGOISDeleteDocFromRemoteSite(String cab, short vol, int index, short site, JPDBInteger status)
		throws JtsException
	{
		synchronized (LOCK) {
			check();
			Doc d = doc(cab, vol, index, null, status);
			if (d == null)
				return;
			if (site == volumes.get(vol).home || d.copies.remove(site) == null)
				fail(status, BAD_STATE, "Document " + index + " has no remote copy at site " + site);
			else
				ok(status);
		}
	}

	/** A JPDBISSite for each volume and each of its replica sites. */
	public void NGOISGetSitesForAllVolumes(String cab, Vector sitesOut, JPDBInteger status) throws JtsException
	{
		synchronized (LOCK) {
			check();
			if (!cabinet.equals(cab)) {
				fail(status, NOT_FOUND, "No cabinet " + cab);
				return;
			}
			for (Volume v : volumes.values())
				for (short r : v.replicas) {
					JPDBISSite s = new JPDBISSite();
					s.m_sVolumeId = v.id;
					s.m_nId = r;
					s.m_strPath = sites.get(r).host;
					s.m_nPortId = sites.get(r).port;
					sitesOut.addElement(s);
				}
			ok(status);
		}
	}

	/**
	 * Reserves room for a copy of the document at the replica site and tells where to write it,
	 * which site to read it from, and what to hand back to NGOISFinaliseDoc.
	 */
	private void replicate(String cab, short vol, int index, short replica, short created, JPDBShort blockId,
		JPDBString blockPath, JPDBInteger offset, JPDBInteger size, JPDBChar finaliseType, JPDBString smsHost,
		JPDBShort smsPort, JPDBString volName, JPDBShort blockSize, JPDBChar replType, JPDBString docName,
		JPDBShort readSite, JPDBInteger status, JPDBInteger lockedBy, JPDBShort lockedBlock) throws JtsException
	{
		synchronized (LOCK) {
			check();
			Doc d = live(cab, vol, index, null, status);
			Site s = d == null ? null : site(replica, status);
			if (s == null)
				return;
			Copy c = d.copies.get(replica);
			if (c != null && !c.reserved) {
				fail(status, BAD_STATE, "Document " + index + " already has a copy at site " + replica);
				return;
			}
			describe(volumes.get(vol), volName, blockSize, replType);
			smsHost.value = s.host;
			smsPort.value = s.port;
			docName.value = d.name;
			size.value = d.size;
			finaliseType.value = 'R';
			for (Copy x : d.copies.values())
				if (!x.reserved)
					readSite.value = x.site;
			c = place(volumes.get(vol), replica, d.size, created, blockId, blockPath, offset, status);
			if (c == null)
				return;
			c.reserved = true;
			d.copies.put(replica, c);
			lockedBy.value = index;
			lockedBlock.value = c.block;
		}
	}

	public void NGOISReplicateDocument(String cab, short vol, int index, short replica, short option1, int option2,
		short option3, JPDBShort blockId, JPDBString blockPath, JPDBInteger offset, JPDBInteger size,
		JPDBChar finaliseType, JPDBString smsHost, JPDBShort smsPort, JPDBString volName, JPDBShort blockSize,
		JPDBChar replType, JPDBString docName, JPDBShort readSite, JPDBInteger status, JPDBInteger lockedBy,
		JPDBShort lockedBlock) throws JtsException
	{
		replicate(cab, vol, index, replica, (short) 0, blockId, blockPath, offset, size, finaliseType, smsHost,
			smsPort, volName, blockSize, replType, docName, readSite, status, lockedBy, lockedBlock);
	}

	public void NGOISReplicateDocWithVolBlockCreation(String cab, short vol, int index, short replica, short created,
		short option1, int option2, short option3, JPDBShort blockId, JPDBString blockPath, JPDBInteger offset,
		JPDBInteger size, JPDBChar finaliseType, JPDBString smsHost, JPDBShort smsPort, JPDBString volName,
		JPDBShort blockSize, JPDBChar replType, JPDBString docName, JPDBInteger status, JPDBInteger lockedBy,
		JPDBShort lockedBlock) throws JtsException
	{
		replicate(cab, vol, index, replica, created, blockId, blockPath, offset, size, finaliseType, smsHost,
			smsPort, volName, blockSize, replType, docName, new JPDBShort(), status, lockedBy, lockedBlock);
	}

	/** Turns the copy reserved at the site into a copy, given what the replicate call handed back. */
	public void NGOISFinaliseDoc(String cab, short vol, short site, int index, char finaliseType, short option1,
		int option2, short option3, JPDBInteger lockedBy, JPDBShort lockedBlock, JPDBInteger status)
		throws JtsException
	{
		synchronized (LOCK) {
			check();
			Doc d = live(cab, vol, index, null, status);
			Copy c = d == null ? null : d.copies.get(site);
			if (d != null && (c == null || !c.reserved || lockedBy.value != index || lockedBlock.value != c.block))
				fail(status, BAD_STATE, "No copy of document " + index + " is reserved at site " + site);
			else if (d != null) {
				c.reserved = false;
				ok(status);
			}
		}
	}
}
