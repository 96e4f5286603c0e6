/*
 * Checks the project's coroutine start helpers from Java by passing lambdas as blocks that take a
 * receiver and a continuation. A Completion records every resumeWith result. A block that returns
 * a value must complete with that value, and one that throws must complete with a failure result.
 * A block that returns the suspension marker must leave the completion untouched. failure()
 * unwraps a recorded result by letting ResultKt.throwOnFailure throw what it carries.
 */
package coroutines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.internal.ScopeCoroutine;
import org.junit.Test;

public class CoroutinesTest {
  /**
   * One shared instance lets assertSame prove that the block's exception arrives itself, not
   * wrapped or copied.
   */
  private static final RuntimeException BOOM = new RuntimeException("boom");

  /**
   * Keeps every result in order, so a test can tell a single completion from none or several.
   */
  static class Completion implements Continuation {
    final List<Object> results = new ArrayList<>();

    @Override
    public CoroutineContext getContext() {
      return EmptyCoroutineContext.INSTANCE;
    }

    @Override
    public void resumeWith(Object result) {
      results.add(result);
    }
  }

  /**
   * Requires exactly one recorded result and returns the throwable inside it; a plain value fails
   * the test.
   */
  static Throwable failure(List<Object> results) {
    assertEquals(1, results.size());
    try {
      ResultKt.throwOnFailure(results.get(0));
    } catch (Throwable t) {
      return t;
    }
    throw new AssertionError("not a failure: " + results.get(0));
  }

  @Test
  public void runUndispatchedResumesWithValueOrFailureButNotWhenSuspended() {
    Completion value = new Completion();
    CoroutineRunner.runUndispatched((r, k) -> "got " + r, "rcv", value);
    assertEquals(List.of("got rcv"), value.results);

    Completion thrown = new Completion();
    CoroutineRunner.runUndispatched((r, k) -> { throw BOOM; }, null, thrown);
    assertSame(BOOM, failure(thrown.results));

    Completion suspended = new Completion();
    // The suspension marker means the block will resume later on its own, so nothing may reach the
    // completion yet.
    CoroutineRunner.runUndispatched((r, k) -> IntrinsicsKt.getCOROUTINE_SUSPENDED(), null, suspended);
    assertTrue(suspended.results.isEmpty());
  }

  @Test
  public void runUndispatchedOrReturnRethrowsFailedCompletionsCause() {
    Completion completion = new Completion();
    // A value returned directly goes back to the caller, and the scope's completion is never
    // resumed.
    assertEquals("value", CoroutineRunner.runUndispatchedOrReturn(scope(completion), null, (r, k) -> "value"));
    assertTrue(completion.results.isEmpty());
    try {
      CoroutineRunner.runUndispatchedOrReturn(scope(new Completion()), null, (r, k) -> { throw BOOM; });
      fail();
    } catch (RuntimeException e) {
      assertSame(BOOM, e);
    }
  }

  static ScopeCoroutine scope(Continuation completion) {
    return new ScopeCoroutine(EmptyCoroutineContext.INSTANCE, completion);
  }

  @Test
  public void startCancellableRunsBlockIntoCompletion() {
    Completion completion = new Completion();
    CoroutineHelpers.startCancellable((r, k) -> "ran " + r, "rcv", completion, null);
    assertEquals(List.of("ran rcv"), completion.results);
  }

  @Test
  public void startFailureGoesToFatalCompletionAndIsRethrown() {
    Completion fatal = new Completion();
    Continuation failing = new Completion() {
      @Override
      public void resumeWith(Object result) {
        throw BOOM;
      }
    };
    try {
      // The exception thrown by failing's resumeWith is expected to reach fatal as a failure
      // result and also to propagate to the caller.
      CoroutineHelpers.startCoroutineUnintercepted(failing, fatal);
      fail();
    } catch (RuntimeException e) {
      assertSame(BOOM, e);
    }
    assertSame(BOOM, failure(fatal.results));
  }
}
