/* Stand-in for the transaction server's client library (see README): an output holder. */
package Jdts.DataObject;

public class JPDBString
{
	public String value;
}
