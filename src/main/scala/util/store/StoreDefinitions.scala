/*
 * Declares read and write contracts for a store of one value and for a store of values by key. A
 * read yields either an optional value or, in the Deterministic traits, a value or a failed
 * future. Each write or eviction completes with a result of its own type W.
 */
package util.store

import scala.concurrent.{ExecutionContext, Future}

object StoreDefinitions {

  trait ReadableSingleValueStore[V] {
    def getOpt(implicit ec: ExecutionContext): Future[Option[V]]
  }

  trait WritableSingleValueStore[V, W] {
    def set(value: V)(implicit ec: ExecutionContext): Future[W]

    def evict(reason: EvictionReason)(implicit ec: ExecutionContext): Future[W]
  }

  /**
    * A store whose get always yields a value, or a failed future.
    */
  trait DeterministicReadableSingleValueStore[V] {
    def get(implicit ec: ExecutionContext): Future[V]
  }

  trait ReadableMultiValueStore[K, V] {
    def getOpt(key: K)(implicit ec: ExecutionContext): Future[Option[V]]
  }

  trait WritableMultiValueStore[K, V, W] {
    def set(key: K, value: V)(implicit ec: ExecutionContext): Future[W]

    def evict(reason: EvictionReason, key: K)(implicit ec: ExecutionContext): Future[W]
  }

  trait DeterministicReadableMultiValueStore[K, V] {
    def get(key: K)(implicit ec: ExecutionContext): Future[V]
  }
}
