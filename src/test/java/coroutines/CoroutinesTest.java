package coroutines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import base.Result;
import continuations.Continuation;
import continuations.CoroutineContext;
import internals.ScopedCoroutine;
import intrinsics.CoroutineIntrinsics;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class CoroutinesTest {
  private static final RuntimeException BOOM = new RuntimeException("boom");

  static class Completion implements Continuation {
    final List<Object> results = new ArrayList<>();

    @Override
    public CoroutineContext getContext() {
      return new CoroutineContext();
    }

    @Override
    public void resumeWith(Object result) {
      results.add(result);
    }
  }

  static Throwable failure(List<Object> results) {
    assertEquals(1, results.size());
    return ((Result.Failure) results.get(0)).exception;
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
    CoroutineRunner.runUndispatched((r, k) -> CoroutineIntrinsics.suspendedMarker(), null, suspended);
    assertTrue(suspended.results.isEmpty());
  }

  @Test
  public void runUndispatchedOrReturnRethrowsFailedCompletionsCause() {
    try {
      CoroutineRunner.runUndispatchedOrReturn(new ScopedCoroutine(new Completion()), null, (r, k) -> { throw BOOM; });
      fail();
    } catch (RuntimeException e) {
      assertSame(BOOM, e);
    }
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
      CoroutineHelpers.startCoroutineUnintercepted(failing, fatal);
      fail();
    } catch (RuntimeException e) {
      assertSame(BOOM, e);
    }
    assertSame(BOOM, failure(fatal.results));
  }
}
