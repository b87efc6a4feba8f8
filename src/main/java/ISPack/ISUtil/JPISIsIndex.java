package ISPack.ISUtil;

/**
 * Address of a document: its volume and its index in that volume.
 */
public class JPISIsIndex
{
	public short	m_sVolumeId;
	public int		m_nDocIndex;
}
