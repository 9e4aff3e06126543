/*
 * Guice providers that build a PeriodicallyRefreshedReadableMultiValueStore from the config,
 * endpoint, actor system and execution context that ProviderLike asks implementors to supply.
 */
package util.periodically_refreshed_store.multi_value

import akka.actor.ActorSystem
import com.google.inject.Provider

import scala.concurrent.ExecutionContext

import util.periodically_refreshed_store.Common._
import util.periodically_refreshed_store.logger
import util.store.StoreDefinitions._

object Providers {
  trait PeriodicallyRefreshedReadableMultiValueStoreProvider[I, R] extends Provider[PeriodicallyRefreshedReadableMultiValueStore[I, R]] with ProviderLike[I, R] {
    /**
     * A fresh in-memory store unless overridden.
     */
    protected def store: ReadableMultiValueStore[I, R]
                           with WritableMultiValueStore[I, R, Any] = new InMemoryMultiValueStore
    logger warn s"${endPoint.name} is using deprecated 'util.periodically_refreshed_store.multi_value.Providers.PeriodicallyRefreshedReadableMultiValueStoreProvider'"
    /**
     * Built once during trait initialisation, so members read here, such as config and endPoint,
     * must already be available then.
     */
    final override val get = new PeriodicallyRefreshedReadableMultiValueStore[I, R](config, endPoint, store, actorSystem, executionContext)
  }

  trait ProviderLike[I, R] {
    def config: MultiValueCacheConfig
    protected def endPoint: MultiValueEndPoint[I, R]
    protected def actorSystem: ActorSystem
    /**
     * Uses the global pool unless overridden.
     */
    protected def executionContext: ExecutionContext = ExecutionContext.Implicits.global
  }
}
