package util.store

/**
  * Why an entry is evicted from a store.
  */
trait EvictionReason

object EvictionReasons {

  /**
    * The entry was pruned to keep the store within its limit, as LRU eviction does.
    */
  case object Pruning extends EvictionReason
}
