/* Stand-in for the transaction server's client library (see README): an output holder. */
package Jdts.DataObject;

/**
 * Holds an int answer of the transaction server; a status holder also carries the error text.
 */
public class JPDBInteger
{
	public int value;
	public String errorMsg;
}
