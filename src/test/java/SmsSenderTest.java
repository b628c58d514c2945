/*
 * Checks that SmsSender.sendSms accepts a phone number and refuses a plain word, with System.out
 * captured and restored.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SmsSenderTest
{
  @Test
  public void aTextIsDeliveredToItsNumberAndABadNumberIsRefused()
  {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      assertTrue(SmsSender.sendSms("+15551234", "See you at 8"));
      assertFalse(SmsSender.sendSms("the office", "Late"));
    }
    finally {
      System.setOut(out);
    }
    // Only the accepted text was printed, so the output is that one line.
    assertEquals("SMS to +15551234: See you at 8", printed.toString().trim());
  }
}
