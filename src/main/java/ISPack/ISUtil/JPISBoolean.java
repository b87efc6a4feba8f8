package ISPack.ISUtil;

/**
 * A flag shared by the replication threads of one document; any thread may set it.
 */
public class JPISBoolean
{
	private boolean m_bValue;

	public JPISBoolean(boolean bValue)
	{
		m_bValue = bValue;
	}

	public synchronized boolean getValue()
	{
		return m_bValue;
	}

	public synchronized void setValue(boolean bValue)
	{
		m_bValue = bValue;
	}
}
