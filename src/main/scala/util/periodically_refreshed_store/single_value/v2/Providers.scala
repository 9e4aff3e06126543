/*
 * Exposes the same javax.inject providers for periodically refreshed single-value stores, with a
 * backing store that is in-memory by default and an execution context that is global by default.
 * These traits log no deprecation warning and defer building the store until it is first
 * requested.
 */
package util.periodically_refreshed_store.single_value.v2

import akka.actor.ActorSystem
import javax.inject._

import scala.concurrent.ExecutionContext
import util.periodically_refreshed_store.Common.{SingleValueEndPoint, CacheConfig}
import util.periodically_refreshed_store.single_value.{PeriodicallyRefreshedReadableSingleValueStore, PeriodicallyRefreshedSingleValueStore, InMemoryStore}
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

    /**
     * Being lazy, the store is built on the first get rather than during trait construction, so
     * subclasses may implement the abstract members as plain vals. Later calls return the same
     * instance.
     */
    final override lazy val get = new PeriodicallyRefreshedSingleValueStore[R](config, endPoint, store, actorSystem, executionContext)
  }

  trait PeriodicallyRefreshedReadableSingleValueStoreProvider[R] extends Provider[PeriodicallyRefreshedReadableSingleValueStore[R]] with ProviderLike[R] {
    /**
     * Must be both readable and writable, since the readable store serves reads from what the
     * refresh writes.
     */
    protected def store: ReadableSingleValueStore[R] with WritableSingleValueStore[R, Any] = new InMemoryStore[R]

    final override lazy val get = new PeriodicallyRefreshedReadableSingleValueStore[R](config, endPoint, store, actorSystem, executionContext)
  }
}
