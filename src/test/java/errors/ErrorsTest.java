package errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import core.ErrorCode;
import org.junit.Test;

public class ErrorsTest {
  @Test
  public void keepsMessageCauseAndLocationAndNullSourceGivesNullLocation() {
    Throwable cause = new IllegalStateException("cause");
    BaseException e = new BaseException(() -> "line 3", "bad input", cause) {};
    assertEquals("bad input", e.getMessage());
    assertSame(cause, e.getCause());
    assertEquals("line 3", e.getLocation());

    ServiceException noSource = new ServiceException(null, "no source", new ErrorCode(), String.class);
    assertEquals("no source", noSource.getMessage());
    assertNull(noSource.getLocation());
  }
}
