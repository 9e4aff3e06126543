/*
 * Serves reads from a backing multi-value store, turning to cacheSyncActor only on a miss. On a
 * hit, get tells the actor the id was found and returns the stored value without waiting for a
 * reply. On a miss, it asks the actor to fetch the id and completes with the fetched result. A
 * reported failure becomes MultiValueFetchFailed.
 */
package util.periodically_refreshed_store.multi_value

import akka.actor.ActorSystem
import akka.pattern.ask

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}

import util.periodically_refreshed_store.Common.{MultiValueCacheConfig, MultiValueEndPoint, MultiValueFetchFailed}
import util.periodically_refreshed_store.logger
import util.periodically_refreshed_store.single_value.PeriodicallyRefreshedStoreActor.FetchDataFailed
import util.store.StoreDefinitions.{DeterministicReadableMultiValueStore, ReadableMultiValueStore, WritableMultiValueStore}

class PeriodicallyRefreshedReadableMultiValueStore[I, R] private[multi_value] (
    config: MultiValueCacheConfig,
    endPoint: MultiValueEndPoint[I, R],
    store: ReadableMultiValueStore[I, R] with WritableMultiValueStore[I, R, Any],
    actorSystem: ActorSystem,
    executionContext: ExecutionContext
) extends PeriodicallyRefreshedMultiValueStore[I, R](config, endPoint, store, actorSystem, executionContext)
    with DeterministicReadableMultiValueStore[I, R] {

  override def get(id: I)(implicit ec: ExecutionContext): Future[R] =
    store.getOpt(id) flatMap {
      case Some(value) =>
        // Fire-and-forget notice: the stored value is returned without waiting for the actor.
        cacheSyncActor ! FoundInStore(id)
        Future successful value
      case None =>
        logger info s"[${endPoint.name}] ID $id not found in cache; attempting to retrieve"
        // If the actor does not reply within one minute, the returned Future fails with an ask
        // timeout.
        implicit val timeout: akka.util.Timeout = 1.minute
        cacheSyncActor ? FetchDataById(id) map {
          case FetchResult(result) => result
          // The failure carries the endpoint name, the id as a string and the actor's reason.
          case FetchDataFailed(reason) => throw MultiValueFetchFailed(endPoint.name, endPoint idAsString id, reason)
        }
    }
}
