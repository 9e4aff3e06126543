/*
 * Holds at most one value in a volatile field, and answers reads, writes and evictions with
 * futures that are already completed, since each operation runs at once on the calling thread.
 */
package util.periodically_refreshed_store.single_value

import scala.concurrent.{ExecutionContext, Future}
import util.store.EvictionReason
import util.store.StoreDefinitions.{ReadableSingleValueStore, WritableSingleValueStore}

/**
  * In-memory single value store implementation.
  */
private[single_value] class InMemoryStore[V]
  extends ReadableSingleValueStore[V]
    with WritableSingleValueStore[V, Any] {

  /**
   * Volatile so that a value set on one thread is seen by reads on others; None means unset or
   * evicted.
   */
  @volatile private var valueOpt: Option[V] = None

  override def getOpt(implicit ec: ExecutionContext) : Future[Option[V]] = wrapped {
    valueOpt
  }

  override def set(value: V)
                  (implicit ec: ExecutionContext): Future[Any] = wrapped {

    valueOpt = Some(value)
  }

  override def evict(reason: EvictionReason)
                    (implicit ec: ExecutionContext) : Future[Any] = wrapped {

    // Every eviction reason clears the value the same way.
    valueOpt = None
  }

  // Evaluates the operation immediately and wraps its result in a completed future
  private def wrapped[R](f: => R): Future[R] = Future.successful(f)
}
