package util.periodically_refreshed_store.single_value

import akka.actor.{ActorSystem, Props}
import scala.concurrent.ExecutionContext
import util.periodically_refreshed_store.Common._
import util.store.StoreDefinitions.WritableSingleValueStore

/**
  * Base implementation for periodically fetching a single value from a given endpoint
  * and putting into a given store.
  *
  * @tparam R return type to retrieve from the given endpoint.
  */
class PeriodicallyRefreshedSingleValueStore[R] private[single_value] (
  config: CacheConfig,
  endPoint: SingleValueEndPoint[R],
  writableStore: WritableSingleValueStore[R, Any],
  actorSystem: ActorSystem,
  executionContext: ExecutionContext) {

  /**
   * Implicit so that subclasses and the actor setup use the supplied execution context.
   */
  implicit protected val ec = executionContext

  /**
    * Message to signal a successful result
    */
  protected case class FetchResult(value: R)

  /**
    * Reference to the actor for this cache (carrying out the sync)
    */
  protected val cacheSyncActor = actorSystem.actorOf(
    Props(
      new PeriodicallyRefreshedStoreActor[R, FetchResult](config, endPoint, writableStore) {
        // Lets the actor reply with this instance's FetchResult. The actor's name comes from
        // endPoint.name, and names must be unique in the actor system.
        override def wrappedResult(result: R): FetchResult = FetchResult(result)
      }
    ),
    name = s"periodically-refreshed-${endPoint.name}"
  )
}
