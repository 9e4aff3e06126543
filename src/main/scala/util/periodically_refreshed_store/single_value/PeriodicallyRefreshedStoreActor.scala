/*
 * Keeps a writable single-value store filled from a read endpoint, refreshing it on a schedule and
 * when asked. Refresh starts one endpoint fetch, SetStoreAndCompleteRefresh writes a successful
 * value into the store, and CompleteRefresh replies to every sender that asked in the meantime. A
 * sender that arrives while a fetch is running joins the waiting list instead of starting another
 * fetch. A closure mark takes effect only once no sender is waiting.
 */
package util.periodically_refreshed_store.single_value

import akka.actor.{Actor, ActorRef}
import org.joda.time.DateTime
import util.futures.SafeFutures._
import util.periodically_refreshed_store.Common._
import util.periodically_refreshed_store.logger
import util.store.StoreDefinitions.{DeterministicReadableSingleValueStore, WritableSingleValueStore}
import util.store.EvictionReason

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

private[periodically_refreshed_store] object PeriodicallyRefreshedStoreActor {

  case object FetchData

  case class FetchDataFailed(reason: Throwable)

  case class MarkForClosure(reason: EvictionReason)

  private case object Refresh

  private case class RefreshAndScheduleNextTimeStep(timeStep: RefreshAtTimeStep)

}

private[periodically_refreshed_store] abstract class PeriodicallyRefreshedStoreActor[R, W](config: CacheConfig, endPoint: DeterministicReadableSingleValueStore[R], store: WritableSingleValueStore[R, Any])(implicit ec: ExecutionContext) extends Actor {

  /**
   * Turns a fetched value into the reply message sent to waiting senders.
   */
  def wrappedResult(result: R): W

  import PeriodicallyRefreshedStoreActor._

  /**
   * A finite interval fires at once and then once per interval, while an infinite one gives a
   * single refresh at start.
   */
  override def preStart(): Unit = {
    config.refreshSchedulerStrategy match {
      case RefreshAtInterval(interval) => interval match {
        case f: FiniteDuration =>
          context.system.scheduler.schedule(0.seconds, f, self, Refresh)
        case _: Duration.Infinite => self ! Refresh
      }
      case schedule: RefreshAtTimeStep => self ! RefreshAndScheduleNextTimeStep(schedule)
    }
  }

  /**
   * Senders waiting on the current fetch. When it is empty, no fetch is running, so Refresh starts
   * one.
   */
  var pendingReturnees = List.empty[ActorRef]

  var markedForClosure = Option.empty[EvictionReason]

  private case class SetStoreAndCompleteRefresh(fetchResult: Either[Throwable, R])

  private case class CompleteRefresh(res: Either[Throwable, R])

  /**
   * Runs the action before checking, so a MarkForClosure that arrives mid-fetch stops the actor
   * only after CompleteRefresh has replied to every waiting sender.
   */
  private def killIfNeeded(killAfter: => Any): Any = {
    killAfter
    (markedForClosure, pendingReturnees) match {
      //Evict-reason should be set only after all other actions executed (ie, always a self-message)
      case (Some(reason), noReturnees) if noReturnees.isEmpty =>
        context.stop(self)
        store.evict(reason)
      case _ =>
    }
  }

  override def receive: Receive = {
    case MarkForClosure(reason) =>
      killIfNeeded(markedForClosure = Some(reason))

    // Handled as a Refresh at once, with the caller as sender, so that a MarkForClosure queued
    // behind it finds the caller waiting.
    case FetchData => receive(Refresh)

    case Refresh =>
      if (pendingReturnees.isEmpty) {
        Try {
          endPoint.get.safely
        }.flattenedEither.foreach { fetchResult =>
          self ! SetStoreAndCompleteRefresh(fetchResult)
        }
      }
      pendingReturnees ::= sender()

    // A failed fetch leaves the store as it was, and a failed store write is only logged. Either
    // way, CompleteRefresh is sent once the write finishes.
    case SetStoreAndCompleteRefresh(fetchResult) =>
      (fetchResult match {
        case Left(t) => Future successful Right(Unit)
        case Right(value) =>
          Try {
            store.set(value).safely
          }.flattenedEither.map(_.left.foreach(logger.error("[" + self.path.name + s"] Updating store with value $value failed", _)))
      }).foreach { _ => self ! CompleteRefresh(fetchResult) }

    case CompleteRefresh(fetchResult) =>
      killIfNeeded {
        val sendBack = fetchResult match {
          case Right(value) =>
            logger.debug("[" + self.path.name + "] Retrieved result from endpoint")
            wrappedResult(value)
          case Left(t) =>
            logger.warn("[" + self.path.name + "] Fetching from endpoint failed", t)
            FetchDataFailed(t)
        }
        pendingReturnees foreach (_ ! sendBack)
        // Clearing the list lets the next Refresh start a new fetch, and lets killIfNeeded find no
        // one waiting.
        pendingReturnees = Nil
      }

    case schedule@RefreshAndScheduleNextTimeStep(timeStep) =>
      self ! Refresh
      val now = DateTime.now()
      // The delay is worked out from the current time on each round, and the same message is
      // scheduled again with it.
      val nextDelay = timeStep.nextDelay(now)
      logger.debug(s"[${self.path.name}] Next refresh delay, at $now, is $nextDelay")
      context.system.scheduler.scheduleOnce(nextDelay, self, schedule)
  }

}
