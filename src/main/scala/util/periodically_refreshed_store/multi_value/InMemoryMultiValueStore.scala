package util.periodically_refreshed_store.multi_value

import java.util.concurrent.ConcurrentHashMap

import scala.concurrent.{ExecutionContext, Future}

import util.store.{EvictionReason, StoreDefinitions}

private[multi_value] class InMemoryMultiValueStore[K, V]
  extends StoreDefinitions.ReadableMultiValueStore[K, V]
  with StoreDefinitions.WritableMultiValueStore[K, V, Any] {

  private val map = new ConcurrentHashMap[K, V]()

  override def getOpt(key: K)(implicit ec: ExecutionContext): Future[Option[V]] = wrapped {
    Option(map.get(key))
  }

  // Completes with the value previously stored under the key (null if none)
  override def set(key: K, value: V)(implicit ec: ExecutionContext): Future[Any] = wrapped {
    map.put(key, value)
  }

  // Completes with the removed value (null if none)
  override def evict(reason: EvictionReason, key: K)(implicit ec: ExecutionContext): Future[Any] = wrapped {
    map.remove(key)
  }

  /**
   * f is evaluated on the calling thread before the Future exists, so an exception, such as
   * ConcurrentHashMap's NullPointerException for a null key or value, is thrown directly instead
   * of failing the Future.
   */
  private def wrapped[R](f: => R) = Future.successful(f)
}
