/*
 * Checks how a step within a minute or within an hour turns the current time into the delay to the
 * next step boundary. Also checks that a step as long as its interval is rejected.
 */
package util.periodically_refreshed_store

import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import util.periodically_refreshed_store.Common._
import util.periodically_refreshed_store.Common.RefreshAtTimeStep._

import scala.concurrent.duration._

class RefreshAtTimeStepTest {
  private def at(minute: Int, second: Int, millis: Int = 0) = new DateTime(2026, 1, 1, 10, minute, second, millis)

  @Test def nextDelayWithinAMinute(): Unit = {
    val every15s = RefreshAtTimeStep(15) ofEvery MinuteInterval
    // From 37.25 s, the next 15-second boundary is at 45 s, which leaves 7.75 s.
    assertEquals(7750.millis, every15s.nextDelay(at(0, 37, 250)))
    // an exact boundary waits a full step, never zero
    assertEquals(15.seconds, every15s.nextDelay(at(0, 45)))
    // a step that does not divide the minute is capped at the minute's end
    assertEquals(8.seconds, (RefreshAtTimeStep(25) ofEvery MinuteInterval).nextDelay(at(0, 52)))
  }

  @Test def nextDelayWithinAnHour(): Unit = {
    val every15m = RefreshAtTimeStep(15) ofEvery HourInterval
    assertEquals(7.minutes + 30.seconds, every15m.nextDelay(at(7, 30)))
    // From minute 52, the next 25-minute boundary would be 75; it is capped at the hour's end, 60,
    // which leaves 8 minutes.
    assertEquals(8.minutes, (RefreshAtTimeStep(25) ofEvery HourInterval).nextDelay(at(52, 0)))
  }

  @Test(expected = classOf[InvalidRefreshSchedulerStrategy])
  def stepAsLongAsTheIntervalThrows(): Unit = RefreshAtTimeStep(60) ofEvery MinuteInterval
}
