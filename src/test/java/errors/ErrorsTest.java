/*
 * Checks the project's JSON error types. BaseException keeps its original message and cause, and
 * it records the parser's current location. Its full message only has to start with the original
 * text, so more may follow. When the source is null or no location is given, getLocation is null
 * and the message stays exactly as passed.
 */
package errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import org.junit.Test;

public class ErrorsTest {
  @Test
  public void keepsMessageCauseAndLocationAndNullSourceGivesNullLocation() throws Exception {
    Throwable cause = new IllegalStateException("cause");
    JsonParser parser = new JsonFactory().createParser("{\"a\": 1}");
    parser.nextToken();
    BaseException e = new BaseException(parser, "bad input", cause) {};
    assertEquals("bad input", e.getOriginalMessage());
    assertTrue(e.getMessage().startsWith("bad input"));
    assertSame(cause, e.getCause());
    assertEquals(parser.getCurrentLocation(), e.getLocation());

    // With no source there is no location, so nothing is added to the message.
    ServiceException noSource = new ServiceException(null, "no source", JsonToken.VALUE_STRING, String.class);
    assertEquals("no source", noSource.getMessage());
    assertNull(noSource.getLocation());

    ErrorWithContext noLocation = new ErrorWithContext("not written", null) {};
    assertEquals("not written", noLocation.getMessage());
    assertNull(noLocation.getLocation());
    assertNull(noLocation.getCause());
  }
}
