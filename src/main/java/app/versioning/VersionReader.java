package app.versioning;

public abstract class VersionReader
{
	public static String readSdkVersion()
	{
		// Returns null rather than throwing when the runtime version class is absent.
		try
		{
			return runtime.RuntimeVersion.CURRENT.toString();
		}
		catch (NoClassDefFoundError error)
		{
			return null;
		}
	}
}
