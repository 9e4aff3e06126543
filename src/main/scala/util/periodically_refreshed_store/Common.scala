/*
 * Configuration and endpoint types for caches that refresh on a schedule. Endpoints pair a
 * deterministic readable store with a name, and multi-value endpoints can also render an id as a
 * string. Each cache config carries a refresh strategy: either a fixed interval, or alignment to
 * step boundaries within each minute or hour. Multi-value configs add an eviction strategy.
 * RefreshAtTimeStep checks its step when constructed and works out the delay to the next boundary
 * from the current time.
 */
package util.periodically_refreshed_store

import org.joda.time.DateTime
import util.store.StoreDefinitions.{DeterministicReadableMultiValueStore, DeterministicReadableSingleValueStore}

import scala.concurrent.duration._

object Common {

  trait NamedEndpoint {
    def name: String
  }
  trait SingleValueEndPoint[R] extends DeterministicReadableSingleValueStore[R] with NamedEndpoint
  trait MultiValueEndPoint[I, R] extends DeterministicReadableMultiValueStore[I, R] with NamedEndpoint {
    def idAsString(id: I): String
  }

  sealed trait RefreshSchedulerStrategy
  case class InvalidRefreshSchedulerStrategy(reason: String) extends Exception(reason)

  case class RefreshAtInterval(interval: Duration) extends RefreshSchedulerStrategy

  /**
   * Usually built as RefreshAtTimeStep(15).ofEvery(MinuteInterval), because the companion's
   * one-argument apply returns a builder.
   */
  case class RefreshAtTimeStep(step: Int, interval: RefreshAtTimeStep.TimeInterval) extends RefreshSchedulerStrategy {
    import RefreshAtTimeStep._

    private val maxStepsDuration: FiniteDuration = interval.maxStepsDuration
    private val stepDuration: FiniteDuration = interval.stepToDuration(step)
    // A step of 60 with either interval equals the 60-unit span and throws here, so only steps
    // shorter than the whole minute or hour are accepted.
    if (stepDuration >= maxStepsDuration)
      throw InvalidRefreshSchedulerStrategy(s"[RefreshAtTimeStep] $stepDuration steps is more than the max steps for $interval, $maxStepsDuration")

    private[periodically_refreshed_store] def nextDelay(now: DateTime): FiniteDuration = {
      interval match {
        // The elapsed time within the current minute or hour comes from the DateTimeMillis
        // implicit class, with milliseconds included.
        case MinuteInterval => after(now.getSecondOfMinuteMillis)
        case HourInterval => after(now.getMinuteOfHourMillis)
      }
    }

    // delay until the next step boundary, capped at the end of the current interval
    private def after(elapsed: FiniteDuration): FiniteDuration = {
      val remainingWithinInterval = maxStepsDuration - elapsed
      // Step 7 of MinuteInterval at 12.5s gives 12500 % 7000 = 5500 and next = 1500ms, firing at
      // 14s. At 57s next is 6s but only 3s remain, so the result is 3s, realigning to the minute
      // start because 60 is not a multiple of 7.
      val next = stepDuration - (elapsed.toMillis % stepDuration.toMillis).millis
      if (next < remainingWithinInterval) next else remainingWithinInterval
    }
  }
  object RefreshAtTimeStep {
    sealed trait TimeInterval {
      protected[RefreshAtTimeStep] def stepToDuration(step: Int): FiniteDuration
      protected[this] def maxSteps: Int
      /**
       * Always the full span of 60 seconds or 60 minutes, since both intervals use 60 steps.
       */
      protected[RefreshAtTimeStep] final def maxStepsDuration: FiniteDuration = stepToDuration(maxSteps)
    }
    case object MinuteInterval extends TimeInterval {
      override protected[RefreshAtTimeStep] def stepToDuration(step: Int): FiniteDuration = step.seconds
      override protected[this] def maxSteps: Int = 60
    }
    case object HourInterval extends TimeInterval {
      override protected[RefreshAtTimeStep] def stepToDuration(step: Int): FiniteDuration = step.minutes
      override protected[this] def maxSteps: Int = 60
    }

    /**
     * Holds the step until an interval is chosen with ofEvery.
     */
    case class RefreshAtTimeStepBuilder private(step: Int) {
      def ofEvery(interval: TimeInterval) = RefreshAtTimeStep(step, interval)
    }
    def apply(step: Int): RefreshAtTimeStepBuilder = RefreshAtTimeStepBuilder(step)
  }

  /**
   * At 10:23:45.250 this gives 45.25s for the minute and 23m45.25s for the hour.
   */
  private implicit final class DateTimeMillis(val now: DateTime) extends AnyVal {
    def getSecondOfMinuteMillis: FiniteDuration = now.getSecondOfMinute.seconds + now.getMillisOfSecond.millis
    def getMinuteOfHourMillis: FiniteDuration = now.getMinuteOfHour.minutes + now.getSecondOfMinuteMillis
  }

  sealed trait CacheConfig {
    def refreshSchedulerStrategy: RefreshSchedulerStrategy
  }

  case class SingleValueCacheConfig(override val refreshSchedulerStrategy: RefreshSchedulerStrategy) extends CacheConfig {
    /**
     * A plain duration becomes a RefreshAtInterval strategy.
     */
    def this(refreshDuration: Duration) = this(RefreshAtInterval(refreshDuration))
  }
  object SingleValueCacheConfig {
    def apply(refreshDuration: Duration): SingleValueCacheConfig = new SingleValueCacheConfig(refreshDuration)
  }

  case class MultiValueCacheConfig(override val refreshSchedulerStrategy: RefreshSchedulerStrategy,
                                   evictionStrategy: EvictionStrategy) extends CacheConfig {
    def this(refreshDuration: Duration, evictionStrategy: EvictionStrategy) = this(RefreshAtInterval(refreshDuration), evictionStrategy)
  }
  object MultiValueCacheConfig {
    /**
     * Eviction defaults to NoEviction when only a duration is given.
     */
    def apply(refreshDuration: Duration, evictionStrategy: EvictionStrategy = NoEviction): MultiValueCacheConfig =
      new MultiValueCacheConfig(refreshDuration, evictionStrategy)
  }

  sealed trait EvictionStrategy
  case object NoEviction extends EvictionStrategy
  case class LRUEviction(cacheLimit: Int) extends EvictionStrategy

  /**
   * The self type means every implementer must also be an Exception, so callers can match on this
   * marker and still treat the value as a throwable.
   */
  sealed trait FetchFailedException { this: Exception => }
  case class SingleValueFetchFailed(name: String, reason: Throwable)
    extends Exception(s"Fetch failed for end-point $name", reason) with FetchFailedException
  case class MultiValueFetchFailed(name: String, id: String, reason: Throwable)
    extends Exception(s"Fetch failed for end-point $name and ID $id", reason) with FetchFailedException
}
