/* Stand-in for the transaction server's client library (see README): a replica site of a volume. */
package Jdts.DataObject;

public class JPDBISSite
{
	public short m_sVolumeId;
	/** The site id. */
	public short m_nId;
	/** Host of the site's SMS. */
	public String m_strPath;
	/** Port of the site's SMS. */
	public short m_nPortId;
}
