/*
 * Checks that the user-agent publisher built by a Firebase component runtime joins every
 * registered library into name/version pairs separated by spaces. It also checks that the
 * publisher picks up entries added to the shared library registry after it was made, and that
 * context-based versions are resolved only when the publisher is first requested. Each test builds
 * its own runtime through runtime(), which wires in the application Context, one fixed pair, one
 * pair derived from the context, and the provider's own registration.
 */
package app.versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.platforminfo.UserAgentPublisher;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryVersionProviderTest {
  private final Context ctx = RuntimeEnvironment.getApplication();
  /**
   * Records every argument the beta version extractor receives, so a test can see when it was
   * called and with what; JUnit makes a new instance, and so a new list, for each test.
   */
  private final List<Object> resolvedFrom = new ArrayList<>();

  private ComponentRuntime runtime() {
    // Runnable::run runs component set-up on the calling thread, so the runtime is ready when
    // build returns and assertions can follow at once.
    return ComponentRuntime.builder(Runnable::run)
        .addComponent(Component.of(ctx, Context.class))
        .addComponent(ComponentFactory.createLibrary("alpha", "1.2"))
        .addComponent(ComponentFactory.forContext("beta", src -> { resolvedFrom.add(src); return "3.4"; }))
        .addComponent(LibraryVersionProvider.registerComponent())
        .build();
  }

  // The only test that adds to the process-wide registry, so it is empty before the add.
  @Test
  public void describesPairsAndLaterRegistryEntries() {
    UserAgentPublisher d = runtime().get(UserAgentPublisher.class);
    // Pairs appear in the order they were added here, each written as name/version.
    assertEquals("alpha/1.2 beta/3.4", d.getUserAgent());
    LibraryRegistry.getInstance().add(LibraryInfo.create("late", "9"));
    // The same publisher shows the later registry entry, so its string is not fixed when the
    // publisher is created.
    assertEquals("alpha/1.2 beta/3.4 late/9", d.getUserAgent());
  }

  @Test
  public void forContextResolvesVersionWhenCreated() {
    ComponentRuntime rt = runtime();
    // Building the runtime alone does not call the extractor.
    assertEquals(0, resolvedFrom.size());
    rt.get(UserAgentPublisher.class);
    assertEquals(1, resolvedFrom.size());
    assertSame(ctx, resolvedFrom.get(0));
  }

  @Test
  public void readsKotlinRuntimeVersion() {
    // The expected value comes from the Kotlin runtime on the test classpath, so this tracks
    // whichever Kotlin version is present.
    assertEquals(kotlin.KotlinVersion.CURRENT.toString(), VersionReader.readKotlinVersion());
  }
}
