package ISPack.ISUtil;

/**
 * Marker implemented by the classes that report image server errors. It declares nothing.
 */
public interface JPISErrors
{
}
