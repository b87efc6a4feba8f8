/* Stand-in for the transaction server's client library (see README): a connection a caller opened. */
package Jdts.Client;

public class JtsConnection
{
	/** Handle of the application server's service; the server-user-password connect clears it. */
	public static Object clientServiceHandlerHome;

	final String host;
	final int port;

	public JtsConnection(String host, int port)
	{
		this.host = host;
		this.port = port;
	}
}
