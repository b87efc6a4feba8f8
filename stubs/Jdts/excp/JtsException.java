/* Stand-in for the transaction server's client library (see README): a failed call. */
package Jdts.excp;

public class JtsException extends Exception
{
	public String errorMsg;
	private int errorCode;

	public JtsException(int errorCode, String errorMsg)
	{
		super(errorMsg);
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
