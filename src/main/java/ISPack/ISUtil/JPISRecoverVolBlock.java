package ISPack.ISUtil;

/**
 * Description of a volume block to be created on an SMS.
 */
public class JPISRecoverVolBlock
{
	public short	m_sHomeSite;
	public String	m_strDefVolumePath;
	public String	m_strVolumeName;
	public short	m_sVolBlockSize;
	public char		m_cReplicateType;
	public String	m_strVolBlockPath;
}
