/*
 * Exposes periodically refreshed single-value stores as javax.inject providers. A class mixes in
 * one provider trait and supplies config, endPoint and actorSystem. The trait then builds the
 * store from those, a backing store (in-memory unless overridden) and an execution context (the
 * global one unless overridden). Both traits log a deprecation warning naming the endpoint.
 */
package util.periodically_refreshed_store.single_value

import akka.actor.ActorSystem
import javax.inject._

import scala.concurrent.ExecutionContext
import util.periodically_refreshed_store.Common.{SingleValueEndPoint, CacheConfig}
import util.periodically_refreshed_store.logger
import util.store.StoreDefinitions.{ReadableSingleValueStore, WritableSingleValueStore}

object Providers {

  trait ProviderLike[R] {
    def config: CacheConfig

    protected def endPoint: SingleValueEndPoint[R]

    protected def actorSystem: ActorSystem

    protected def executionContext: ExecutionContext = ExecutionContext.Implicits.global
  }

  trait PeriodicallyRefreshedSingleValueStoreProvider[R] extends Provider[PeriodicallyRefreshedSingleValueStore[R]] with ProviderLike[R] {
    // this can be overridden to provide a different store
    protected def store: WritableSingleValueStore[R, Any] = new InMemoryStore[R]

    logger warn s"${endPoint.name} is using deprecated 'util.periodically_refreshed_store.single_value.Providers.PeriodicallyRefreshedSingleValueStoreProvider'"

    /**
     * A strict val is evaluated while the trait is being initialized, before the mixing class's
     * own body runs. Members it reads, including endPoint on the warning line, must therefore be
     * defs or lazy vals, because a plain val in the subclass is still null here.
     */
    final override val get = new PeriodicallyRefreshedSingleValueStore[R](config, endPoint, store, actorSystem, executionContext)
  }

  trait PeriodicallyRefreshedReadableSingleValueStoreProvider[R] extends Provider[PeriodicallyRefreshedReadableSingleValueStore[R]] with ProviderLike[R] {
    protected def store: ReadableSingleValueStore[R] with WritableSingleValueStore[R, Any] = new InMemoryStore[R]

    logger warn s"${endPoint.name} is using deprecated 'util.periodically_refreshed_store.single_value.Providers.PeriodicallyRefreshedReadableSingleValueStoreProvider'"

    /**
     * Built eagerly, as in the writable provider, so the same initialization rule applies to every
     * member passed in.
     */
    final override val get = new PeriodicallyRefreshedReadableSingleValueStore[R](config, endPoint, store, actorSystem, executionContext)
  }
}
