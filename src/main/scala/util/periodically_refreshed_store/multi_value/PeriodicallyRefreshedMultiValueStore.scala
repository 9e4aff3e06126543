/*
 * Serves per-id values by giving each id its own single-value refreshing actor, created under one
 * parent actor that routes requests and limits how many exist. A FetchDataById sent to the parent
 * goes to the child named from the id, and the original sender is kept so the child replies to it
 * directly; a missing child is created first. Under LRU eviction the parent tracks each child's
 * last access time and marks the oldest for closure once too many are tracked. Requests for a
 * closing id wait in a termination queue and are replayed to a fresh child when the old one's
 * Terminated arrives.
 */
package util.periodically_refreshed_store.multi_value

import scala.collection.mutable
import scala.concurrent.{ ExecutionContext, Future }

import org.joda.time.DateTime

import akka.actor.{ Actor, ActorRef, ActorSystem, Props, Terminated }

import util.periodically_refreshed_store.Common.{ LRUEviction, MultiValueCacheConfig, MultiValueEndPoint, NoEviction }
import util.periodically_refreshed_store.logger
import util.periodically_refreshed_store.single_value.PeriodicallyRefreshedStoreActor._
import util.periodically_refreshed_store.single_value.PeriodicallyRefreshedStoreActor
import util.store.EvictionReasons.Pruning
import util.store.EvictionReason
import util.store.StoreDefinitions.{ DeterministicReadableSingleValueStore, WritableMultiValueStore, WritableSingleValueStore }

private[periodically_refreshed_store] class PeriodicallyRefreshedMultiValueStore[I, R] private[multi_value](
    config: MultiValueCacheConfig,
    endPoint: MultiValueEndPoint[I, R],
    store: WritableMultiValueStore[I, R, Any],
    actorSystem: ActorSystem,
    executionContext: ExecutionContext
) {

  implicit protected val ec: ExecutionContext = executionContext

  /**
   * The actor is created eagerly with the store, and Akka requires unique names, so two stores
   * whose endpoints share a name under one system make the second creation throw.
   */
  protected val cacheSyncActor: ActorRef = actorSystem.actorOf(
    Props(new CacheSyncActor),
    s"periodically-refreshed-${endPoint.name}"
  )

  protected case class FetchDataById(id: I)
  protected case class FetchResult(result: R)

  /**
   * Sent when an id was served from the store; the handler refreshes its access time and creates a
   * refreshing child if none exists.
   */
  protected case class FoundInStore(id: I)

  // Single-value view of the endpoint and store, bound to one id
  private class SingleValueDelegate(id: I)
    extends PeriodicallyRefreshedStoreActor[R, FetchResult](
      config,
      endPoint = new DeterministicReadableSingleValueStore[R] {
        /**
         * Each delegate reads and writes only its own id, so the generic single-value refresh
         * logic works per id unchanged.
         */
        override def get(implicit ec: ExecutionContext): Future[R] = endPoint.get(id)
      },
      store = new WritableSingleValueStore[R, Any] {
        override def set(data: R)(implicit ec: ExecutionContext): Future[Any] = store.set(id, data)
        override def evict(reason: EvictionReason)(implicit ec: ExecutionContext): Future[Any] = store.evict(reason, id)
      }
    ) {
    override def wrappedResult(result: R): FetchResult = FetchResult(result)
  }

  /**
   * All state lives in this actor and changes only while it handles a message, so the mutable maps
   * need no locking.
   */
  private class CacheSyncActor extends Actor { syncActor =>

    object DelegateManager {
      /**
       * Keyed by child name, this holds the id and its last access time; entries leave it only
       * through pruning.
       */
      private val accessMap: mutable.Map[String, (I, DateTime)] = new mutable.HashMap()

      /**
       * Ids with the same string form share one child, because the name is the child's identity.
       */
      @inline def childName(id: I): String = endPoint.idAsString(id)

      def updateAccessMap(id: I): Unit = updateAccessMap(childName(id), id)

      def forwardToSingleValueCache(singleValueCache: ActorRef, id: I, returnee: ActorRef): Unit = {
        // Sending with returnee as sender makes the child answer the original requester, not this
        // actor.
        singleValueCache.tell(FetchData, returnee)
        updateAccessMap(singleValueCache.path.name, id)
      }

      // Manages child creation
      def createChildIfNeeded(force: Boolean = false)(name: String, id: I, returnees: List[ActorRef]): Unit =
        // With no waiting requester and no force nothing is created, so a drained queue without
        // requests leaves the id childless until it is next asked for.
        if (returnees.nonEmpty || force) {
          // create child
          val child: ActorRef = syncActor.context.actorOf(
            Props { new SingleValueDelegate(id) },
            name
          )
          logger.debug(s"[${self.path.name}] Creating new SingleValueDelegate child ${child.path.name}")
          // watch new child for termination
          syncActor.context.watch(child)
          // forward requests to new child
          returnees.foreach(forwardToSingleValueCache(child, id, _))
          // prune cache if needed as per config
          evictIfNeeded()
        }

      private def updateAccessMap(name: String, id: I): Unit = accessMap.put(name, (id, DateTime.now))

      private def evictIfNeeded(): Unit = config.evictionStrategy match {
        case LRUEviction(cacheLimit) => {
          val accessMapSize: Int = accessMap.size
          // With cacheLimit 2, children a, b and c accessed in that order make the size 3, so a is
          // removed, marked for closure and queued; each call prunes at most one child.
          if (accessMapSize > cacheLimit && accessMapSize > 0) {
            // prune oldest active delegate cache
            val (toPruneName, (toPruneId, _)) =
              // fromLessThan with isBefore orders times earliest first, so minBy yields the least
              // recently accessed.
              accessMap.minBy { _._2._2 }(Ordering.fromLessThan(_ isBefore _)) // minBy lastAccessTime
            syncActor.context.child(toPruneName).foreach(toPrune => {
              accessMap.remove(toPruneName)
              logger.info(s"[${self.path.name}] Pruning $toPruneName")
              toPrune ! MarkForClosure(Pruning)
              // Queuing the name makes later requests for it wait instead of reaching the closing
              // child.
              TerminationQueue.put(toPruneName, toPruneId)
            })
          }
        }
        case NoEviction => {}
      }
    }

    object TerminationQueue {
      /**
       * For each child name, this holds the id and the requesters that arrived while it was
       * closing, newest first.
       */
      private val terminationQueue: mutable.Map[String, (I, List[ActorRef])] = new mutable.HashMap()

      def contains(name: String): Boolean = terminationQueue.contains(name)

      def put(name: String, id: I, returnee: ActorRef): Unit = put(name, id, Some(returnee))
      def put(name: String, id: I, returneeOpt: Option[ActorRef] = None): Unit = {
        val toQueue: List[ActorRef] = (terminationQueue.get(name).map { _._2 }, returneeOpt) match {
          case (Some(queued), Some(returnee)) => returnee :: queued
          case (Some(queued), None)           => queued
          case (None, Some(returnee))         => List(returnee)
          case (None, None)                   => Nil
        }
        terminationQueue.put(name, (id, toQueue))
      }

      def clear(name: String, action: (String, I, List[ActorRef]) => Any): Unit = {
        terminationQueue.get(name).foreach {
          case (id, queued) => {
            if (queued.nonEmpty) logger.debug(s"[${self.path.name}] Termination queue for $name has ${queued.length} pending returnees")
            // Reversing restores arrival order, so requesters are forwarded in the order they
            // asked.
            action(name, id, queued.reverse)
            terminationQueue.remove(name)
          }
        }
      }
    }

    import DelegateManager._

    override def receive: Receive = {
      case FetchDataById(id) => {
        val name = childName(id)
        (TerminationQueue.contains(name), context.child(name)) match {
          // A closing id either still has its child or it has already stopped with Terminated in
          // flight; both cases queue the requester, and the orElse only logs.
          case (true, childOpt) => {
            // Want to wait for actor to be fully terminated
            childOpt.foreach { _ => logger.debug(s"[${self.path.name}] Adding request for $id to Termination Queue") }
            childOpt.orElse({
              logger.debug(s"[${self.path.name}] Have not yet received termination notice for child $name, but the child no longer exists. Waiting for Terminated to trigger Termination Queue clear.")
              None
            })
            TerminationQueue.put(name, id, sender)
          }
          case (false, Some(child))   => forwardToSingleValueCache(child, id, sender)
          case (false, None)          => createChildIfNeeded()(name, id, List(sender))
        }
      }

      case Terminated(child) => {
        logger.debug(s"[${self.path.name}] Received termination notice for ${child.path.name}. Clearing TerminationQueue.")
        // A child is recreated only if requests are waiting; if the name was never queued, nothing
        // happens.
        TerminationQueue.clear(
          child.path.name,
          { (name, id, returnees) => createChildIfNeeded()(name, id, returnees) }
        )
        context.unwatch(child)
      }

      // A name queued for closure gets no access entry and no child: the old child may have
      // stopped before its Terminated arrives, and the requests queued until then create the next.
      case FoundInStore(id) if TerminationQueue.contains(childName(id)) => {}

      case FoundInStore(id) => {
        updateAccessMap(id)
        val name = childName(id)
        // Force creates a child with no requester so the id keeps refreshing; its access time was
        // set just above because creating without returnees records none.
        if (context.child(name).isEmpty) {
          logger.info(s"[${self.path.name}] Cache accessed for $id for which child $name not found; creating child")
          createChildIfNeeded(force = true)(name, id, Nil)
        }
      }
    }

    @throws(classOf[Exception])
    override def preRestart(reason: Throwable, message: Option[Any]): Unit = {
      // Akka's default preRestart stops all children, and the new instance starts with an empty
      // access map and termination queue.
      super.preRestart(reason, message)
      logger.warn(s"[${self.path.name}] Unexpected error on message $message; restarting", reason)
    }
  }
}
