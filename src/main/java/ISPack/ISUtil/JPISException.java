package ISPack.ISUtil;

/**
 * Error of the image server client: the error code and its message. It is unchecked: the callers
 * also catch it around calls that do not declare it.
 */
public class JPISException extends RuntimeException
{
	public int		m_nError;
	public String	m_strMsg;

	public JPISException(int nError)
	{
		this(nError, "");
	}

	public JPISException(int nError, String strMsg)
	{
		super(strMsg);
		m_nError = nError;
		m_strMsg = strMsg;
	}
}
