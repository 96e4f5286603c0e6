/*
 * Publishes a user-agent string made of name/version pairs separated by spaces. registerComponent
 * builds a factory that hands the container's LibraryInfo set and the LibraryRegistry singleton to
 * a new provider. The container set is formatted once when the provider is built, and the registry
 * entries are appended each time getUserAgent is called.
 */
package app.versioning;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.platforminfo.UserAgentPublisher;

public class LibraryVersionProvider implements UserAgentPublisher
{
	private final String libraryList;
	private final LibraryRegistry registry;

	LibraryVersionProvider(Set<LibraryInfo> libraries,
						   LibraryRegistry registry)
	{
		// The library list is formatted once here, but registry libraries are formatted on every
		// getUserAgent() call, so entries registered later still appear.
		this.libraryList = formatLibraries(libraries);
		this.registry = registry;
	}

	public static Component registerComponent()
	{
		return Component
				.builder(UserAgentPublisher.class)
				.add(Dependency.setOf(LibraryInfo.class))
				.factory(container -> createProvider(container))
				.build();
	}

	private static UserAgentPublisher createProvider(ComponentContainer container)
	{
		Set<LibraryInfo> libraries = container.setOf(LibraryInfo.class);
		LibraryRegistry registry = LibraryRegistry.getInstance();

		return new LibraryVersionProvider(libraries, registry);
	}

	/**
	 * Example: entries a/1 and b/2 give "a/1 b/2". A space goes in only when another entry
	 * follows, so an empty set gives an empty string.
	 */
	private static String formatLibraries(Set<LibraryInfo> libraries)
	{
		StringBuilder out = new StringBuilder();
		Iterator<LibraryInfo> iter = libraries.iterator();

		while (iter.hasNext())
		{
			LibraryInfo lib = iter.next();
			out.append(lib.getName())
					.append('/')
					.append(lib.getVersion());
			if (iter.hasNext())
			{
				out.append(' ');
			}
		}

		return out.toString();
	}

	@Override
	public String getUserAgent()
	{
		// With no registry entries the cached list is returned on its own, which avoids a trailing
		// space.
		if (registry.getLibraries().isEmpty())
		{
			return libraryList;
		}

		return libraryList + " " + formatLibraries(registry.getLibraries());
	}
}
