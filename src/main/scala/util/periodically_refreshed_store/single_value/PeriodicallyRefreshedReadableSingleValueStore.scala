package util.periodically_refreshed_store.single_value

import akka.actor.ActorSystem
import akka.pattern.ask
import akka.util.Timeout
import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import util.periodically_refreshed_store.logger
import util.periodically_refreshed_store.Common._
import util.periodically_refreshed_store.single_value.PeriodicallyRefreshedStoreActor._
import util.store.StoreDefinitions.{DeterministicReadableSingleValueStore, ReadableSingleValueStore, WritableSingleValueStore}

/**
  * Periodically-refreshable single value store whose get method is deterministic
  * in the sense that if there is no value is in the underlying store,
  * it will attempt to fetch one.
  */
class PeriodicallyRefreshedReadableSingleValueStore[R] private[single_value] (
  config: CacheConfig,
  endPoint: SingleValueEndPoint[R],
  store: ReadableSingleValueStore[R] with WritableSingleValueStore[R, Any],
  actorSystem: ActorSystem,
  executionContext: ExecutionContext)

  extends PeriodicallyRefreshedSingleValueStore[R](config, endPoint, store, actorSystem, executionContext)
    with DeterministicReadableSingleValueStore[R] {

  /**
    * Retrieves the value either from the underlying store or, if it was not found,
    * directly from the origin.
    */
  override def get(implicit ec: ExecutionContext): Future[R] = {
    // A stored value is returned directly; only a miss goes to the actor.
    store.getOpt flatMap {
      case Some(value) => Future.successful(value)
      case None =>
        logger.info(s"[${endPoint.name}] Value not found in cache; attempting to retrieve")
        // If the actor does not reply within one minute, the ask fails the returned future with a
        // timeout.
        implicit val timeout: Timeout = new Timeout(1.minute)
        (cacheSyncActor ? FetchData).map {
          case FetchResult(value) => value
          // Throwing inside map turns the fetch failure into a failed future. Any other reply
          // fails it with a MatchError.
          case FetchDataFailed(reason) => throw SingleValueFetchFailed(endPoint.name, reason)
        }
    }
  }
}
