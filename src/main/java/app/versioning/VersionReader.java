/*
 * Returns the Kotlin runtime version string, or null when the Kotlin classes cannot be loaded.
 */
package app.versioning;

public abstract class VersionReader
{
	public static String readKotlinVersion()
	{
		try
		{
			return kotlin.KotlinVersion.CURRENT.toString();
		}
		catch (NoClassDefFoundError error)
		{
			return null;
		}
	}
}
