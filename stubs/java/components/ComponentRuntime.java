// Stand-in for the renamed library's component container: resolves the components it is given.
package components;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ComponentRuntime implements ComponentContainer {
  private final List<Component> components;
  private final Map<Component, Object> instances = new HashMap<>();

  /** Each component is created on first use, once; a required dependency nobody provides is refused here. */
  public ComponentRuntime(Component... components) {
    this.components = Arrays.asList(components.clone());
    for (Component component : components) {
      for (Dependency dependency : component.dependencies) {
        if (!dependency.set && find(dependency.type) == null) {
          throw new IllegalArgumentException("No component provides " + dependency.type.getName());
        }
      }
    }
  }

  @Override
  public <T> T get(Class<T> type) {
    Component component = find(type);
    if (component == null) {
      throw new IllegalArgumentException("No component provides " + type.getName());
    }
    return type.cast(instance(component));
  }

  /** The members of the set of {@code type} in the order given; empty when there are none. */
  @Override
  public <T> Set<T> setOf(Class<T> type) {
    Set<T> members = new LinkedHashSet<>();
    for (Component component : components) {
      if (component.setMember && component.type == type) {
        members.add(type.cast(instance(component)));
      }
    }
    return members;
  }

  private Component find(Class<?> type) {
    for (Component component : components) {
      if (!component.setMember && component.type == type) {
        return component;
      }
    }
    return null;
  }

  private synchronized Object instance(Component component) {
    if (!instances.containsKey(component)) {
      instances.put(component, component.factory.create(this));
    }
    return instances.get(component);
  }
}
