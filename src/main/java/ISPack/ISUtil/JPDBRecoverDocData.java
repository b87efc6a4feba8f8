package ISPack.ISUtil;

/**
 * Recovery data stored in a document's header after its index and size.
 */
public class JPDBRecoverDocData
{
	public short	m_sVolumeId;
	public int		m_nDocIndex;
}
