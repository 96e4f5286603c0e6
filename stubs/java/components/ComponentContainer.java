// Stand-in for the renamed library's component container interface.
package components;

import java.util.Set;

public interface ComponentContainer {
  <T> T get(Class<T> type);

  <T> Set<T> setOf(Class<T> type);
}
