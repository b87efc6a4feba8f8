/*
 * Mutable holder of volume, block and site ids, file size and document start.
 */
package ISPack.ISUtil;

public class JPISFileParams 
{
    public short    m_sVolumeId;
    public short    m_sVolBlockId;
    public short    m_sSiteId;
    public int  m_nFileSize;
    public int	m_nDocStart;
}
