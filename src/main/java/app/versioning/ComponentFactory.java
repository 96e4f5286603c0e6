/*
 * Builds Firebase components that add LibraryInfo entries to a shared set. createLibrary fixes the
 * name and version at once, while forContext waits until the container can supply an Android
 * Context and then lets buildLibrary turn it into a version through the given mapper.
 */
package app.versioning;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public abstract class ComponentFactory
{
	public static Component createLibrary(String name, String version)
	{
		return Component.intoSet(
				LibraryInfo.create(name, version),
				LibraryInfo.class
		);
	}

	public static Component forContext(
			String libraryName,
			ContextValueMapper versionResolver)
	{
		return Component.intoSetBuilder(LibraryInfo.class)
				.add(Dependency.required(Context.class))
				.factory(container -> {
					return buildLibrary(libraryName, versionResolver, container);
				})
				.build();
	}

	private static LibraryInfo buildLibrary(
			String name,
			ContextValueMapper versionMapper, ComponentContainer container)
	{
		String version = versionMapper.map(container.get(Context.class));
		return LibraryInfo.create(name, version);
	}

	/**
	 * Receives the container's Context, and its result becomes the library version exactly as
	 * returned, so a null result gives a null version.
	 */
	public interface ContextValueMapper
	{
		String map(Object source);
	}
}
