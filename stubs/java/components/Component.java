// Stand-in for the renamed library's component declaration: a provided type, its dependencies and a factory.
package components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Component {
  final Class<?> type;
  final boolean setMember;
  final List<Dependency> dependencies;
  final Factory factory;

  private Component(Builder builder) {
    this.type = builder.type;
    this.setMember = builder.setMember;
    this.dependencies = Collections.unmodifiableList(new ArrayList<>(builder.dependencies));
    this.factory = builder.factory;
  }

  /** A member of the set of {@code type} that is always {@code value}. */
  public static <T> Component intoSet(T value, Class<T> type) {
    return intoSetBuilder(type).factory(container -> value).build();
  }

  /** Builds a member of the set of {@code type}. */
  public static Builder intoSetBuilder(Class<?> type) {
    return new Builder(type, true);
  }

  /** Builds the single component that provides {@code type}. */
  public static Builder builder(Class<?> type) {
    return new Builder(type, false);
  }

  public interface Factory {
    Object create(ComponentContainer container);
  }

  public static final class Builder {
    private final Class<?> type;
    private final boolean setMember;
    private final List<Dependency> dependencies = new ArrayList<>();
    private Factory factory;

    private Builder(Class<?> type, boolean setMember) {
      this.type = type;
      this.setMember = setMember;
    }

    public Builder add(Dependency dependency) {
      dependencies.add(dependency);
      return this;
    }

    public Builder factory(Factory factory) {
      this.factory = factory;
      return this;
    }

    public Component build() {
      return new Component(this);
    }
  }
}
