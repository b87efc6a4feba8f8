package ISPack.ISUtil;

/**
 * Code and message of the last SMS or DOS error, as the error log prints it.
 */
public class JPISReturnValue
{
	public int		m_nErrorCode;
	public String	m_strErrorMessage;

	/**
	 * The error type and the function name only choose and label the log line; they are not kept.
	 */
	public JPISReturnValue(int nErrorType, int nErrorCode, String strFunction, String strErrorMessage)
	{
		m_nErrorCode = nErrorCode;
		m_strErrorMessage = strErrorMessage;
	}
}
