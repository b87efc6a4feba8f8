package ISPack.ISUtil;

/**
 * Index and size of a document, as written in its header on the SMS.
 */
public class JPISRecoverDoc
{
	public int	m_nDocIndex;
	public int	m_nDocSize;
}
