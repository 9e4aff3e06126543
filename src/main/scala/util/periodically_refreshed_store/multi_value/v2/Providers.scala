package util.periodically_refreshed_store.multi_value.v2

import akka.actor.ActorSystem
import com.google.inject.Provider
import util.periodically_refreshed_store.Common._
import util.periodically_refreshed_store.multi_value.{InMemoryMultiValueStore, PeriodicallyRefreshedReadableMultiValueStore}
import util.store.StoreDefinitions.{ReadableMultiValueStore, WritableMultiValueStore}
import scala.concurrent.ExecutionContext

/**
 * Contains providers to be used in Guice modules
 */
object Providers {

  /**
   * Members shared by the provider traits; the concrete provider supplies config, endpoint and
   * actor system.
   */
  trait ProviderLike [I, R] {

    // --- To be provided by the concrete provider ---

    def config: MultiValueCacheConfig
    protected def endPoint: MultiValueEndPoint[I, R]
    protected def actorSystem: ActorSystem

    // --- Default components ---

    protected def executionContext: ExecutionContext = ExecutionContext.Implicits.global
  }

  /**
   * Guice provider for the periodically refreshed store; override store to back it with something
   * other than memory.
   */
  trait PeriodicallyRefreshedReadableMultiValueStoreProvider[I, R]
    extends Provider[PeriodicallyRefreshedReadableMultiValueStore[I, R]]
    with ProviderLike[I, R]
  {
    // --- Default store, may be overridden by the concrete provider ---
    protected def store: ReadableMultiValueStore[I, R] with WritableMultiValueStore[I, R, Any] = new InMemoryMultiValueStore[I, R]

    // --- Provider implementation ---

    override final lazy val get: PeriodicallyRefreshedReadableMultiValueStore[I, R] = {
      // get is a final lazy val, so the store is built on the first call and every later call
      // returns that same instance.
      new PeriodicallyRefreshedReadableMultiValueStore(config, endPoint, store, actorSystem, executionContext)
    }
  }

}
