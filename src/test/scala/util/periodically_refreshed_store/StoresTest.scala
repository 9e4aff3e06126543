/*
 * Runs the periodically refreshed stores end to end on one shared actor system. Fake end points
 * return values that show which id was fetched and how often. Tests build providers by hand or
 * through Guice, wait on futures for up to ten seconds, and poll counters and maps until the
 * expected refreshes, writes or evictions appear. Latches hold eviction or the store's actor at a
 * chosen point, so reads that meet a stopping delegate can be checked.
 */
package util.periodically_refreshed_store

import java.io.{ByteArrayOutputStream, PrintStream}
import java.util.concurrent.{CountDownLatch, TimeUnit}
import java.util.concurrent.atomic.AtomicInteger

import akka.actor.ActorSystem
import com.google.inject.{AbstractModule, Guice, Key, TypeLiteral}
import org.junit.Assert._
import org.junit.{AfterClass, Test}
import util.periodically_refreshed_store.Common._
import util.periodically_refreshed_store.Common.RefreshAtTimeStep.MinuteInterval
import util.periodically_refreshed_store.multi_value.PeriodicallyRefreshedReadableMultiValueStore
import util.periodically_refreshed_store.single_value.PeriodicallyRefreshedReadableSingleValueStore
import util.periodically_refreshed_store.{multi_value, single_value}
import util.store.EvictionReason
import util.store.StoreDefinitions._

import scala.collection.concurrent.TrieMap
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future, Promise}
import scala.util.Try

object StoresTest {
  val system: ActorSystem = ActorSystem("stores-test")

  /**
   * Runs once after all tests, because every test's stores share this actor system.
   */
  @AfterClass def terminate(): Unit = Await.result(system.terminate(), 10.seconds)

  // Counts its fetches and returns the count, or what fetch makes of it
  class Counter(val name: String, fetch: Int => Future[Int] = Future.successful) extends SingleValueEndPoint[Int] {
    val fetches = new AtomicInteger()
    /**
     * The count is raised before fetch sees it, so the first fetch yields 1 by default, or
     * whatever future fetch builds from that number.
     */
    override def get(implicit ec: ExecutionContext): Future[Int] = fetch(fetches.incrementAndGet())
  }

  // Returns id * 100 + the number of fetches of that id
  class PerId(val name: String) extends MultiValueEndPoint[Int, Int] {
    val fetches = TrieMap.empty[Int, Int]
    override def idAsString(id: Int): String = s"id-$id"
    /**
     * Id 13 fails inside its future, while 14 throws before any future exists. Any other id
     * yields, say, 203 for the third fetch of id 2, so dividing by 100 recovers the id.
     */
    override def get(id: Int)(implicit ec: ExecutionContext): Future[Int] = id match {
      case 13 => Future.failed(new IllegalStateException("unlucky"))
      case 14 => throw new IllegalStateException("thrown")
      // synchronized turns the read, the increment and the read-back into one step; without it,
      // two fetches of one id could lose a count.
      case _ => Future.successful(id * 100 + synchronized { fetches.put(id, fetches.getOrElse(id, 0) + 1); fetches(id) })
    }
  }

  class Recorder extends WritableSingleValueStore[Int, Any] {
    /**
     * Each written value becomes a key, so values.keySet is the set of distinct values written.
     */
    val values = TrieMap.empty[Int, Unit]
    override def set(value: Int)(implicit ec: ExecutionContext): Future[Any] = Future.successful(values.put(value, ()))
    override def evict(reason: EvictionReason)(implicit ec: ExecutionContext): Future[Any] = Future.unit
  }

  class MapStore extends ReadableMultiValueStore[Int, Int] with WritableMultiValueStore[Int, Int, Any] {
    val map = TrieMap.empty[Int, Int]
    override def getOpt(key: Int)(implicit ec: ExecutionContext): Future[Option[Int]] = Future.successful(map.get(key))
    override def set(key: Int, value: Int)(implicit ec: ExecutionContext): Future[Any] = Future.successful(map.put(key, value))
    override def evict(reason: EvictionReason, key: Int)(implicit ec: ExecutionContext): Future[Any] = Future.successful(map.remove(key))
  }

  class J1Provider extends single_value.v2.Providers.PeriodicallyRefreshedReadableSingleValueStoreProvider[Int] {
    override val config = SingleValueCacheConfig(200.millis)
    override val endPoint = new Counter("j1")
    override val actorSystem = system
  }

  /**
   * Kept in the object so that tests can read, and plant values in, the store that a Guice-built
   * J5Provider writes into.
   */
  val j5Store = new MapStore
  class J5Provider extends multi_value.v2.Providers.PeriodicallyRefreshedReadableMultiValueStoreProvider[Int, Int] {
    override val config = MultiValueCacheConfig(200.millis)
    override val endPoint = new PerId("j5")
    override val actorSystem = system
    override def store = j5Store
  }
}

class StoresTest {
  import StoresTest._

  private def await[T](future: Future[T]): T = Await.result(future, 10.seconds)

  /**
   * Re-evaluates the condition every 20 ms and fails the test once ten seconds pass without it
   * holding.
   */
  private def eventually(condition: => Boolean): Unit = {
    val deadline = 10.seconds.fromNow
    while (!condition) {
      assertTrue("condition not met in time", deadline.hasTimeLeft())
      Thread.sleep(20)
    }
  }

  private def single(counter: Counter, refresh: Duration) =
    new single_value.v2.Providers.PeriodicallyRefreshedReadableSingleValueStoreProvider[Int] {
      override val config = SingleValueCacheConfig(refresh)
      override val endPoint = counter
      override val actorSystem = system
    }.get

  // Starts a write-only store and returns what it writes into
  private def writeOnly(name: String, strategy: RefreshSchedulerStrategy): Recorder = {
    // The built store is discarded; writes into the recorder are all the test observes.
    val recorder = new Recorder
    new single_value.v2.Providers.PeriodicallyRefreshedSingleValueStoreProvider[Int] {
      override val config = SingleValueCacheConfig(strategy)
      override val endPoint = new Counter(name)
      override val actorSystem = system
      override def store = recorder
    }.get
    recorder
  }

  private type Multi = (PerId, MapStore, PeriodicallyRefreshedReadableMultiValueStore[Int, Int])

  private def multi(name: String, cacheConfig: MultiValueCacheConfig): Multi = multi(cacheConfig, new PerId(name), new MapStore)

  private def multi(cacheConfig: MultiValueCacheConfig, perId: PerId, map: MapStore): Multi =
    (perId, map, new multi_value.v2.Providers.PeriodicallyRefreshedReadableMultiValueStoreProvider[Int, Int] {
      override val config = cacheConfig
      override val endPoint = perId
      override val actorSystem = system
      override def store = map
    }.get)

  // Reads 1, 2 and 3 with LRUEviction(2), so 1 is pruned; its delegate stops only once evicting
  // is released. The store's actor works out the name of id 4 only once busy is released.
  private def slowlyPruned(name: String, evicting: CountDownLatch,
                           entered: CountDownLatch = new CountDownLatch(1), busy: CountDownLatch = new CountDownLatch(0)) = {
    // A limit of two, with reads spaced 50 ms apart, makes 1 the least recently read once 3
    // arrives.
    val (_, map, store) = multi(MultiValueCacheConfig(1.minute, LRUEviction(2)), new PerId(name) {
      override def idAsString(id: Int): String = {
        // busy defaults to a count of zero, so await returns at once unless a test passes its own
        // latch.
        if (id == 4) { entered.countDown(); busy.await() }
        super.idAsString(id)
      }
    }, new MapStore {
      // Blocks inside evict, which leaves 1 in the map until the test releases evicting.
      override def evict(reason: EvictionReason, key: Int)(implicit ec: ExecutionContext): Future[Any] = {
        evicting.await()
        super.evict(reason, key)(ec)
      }
    })
    (1 to 3).foreach { id => await(store.get(id)); Thread.sleep(50) }
    (map, store)
  }

  @Test def readableSingleValueThroughGuice(): Unit = {
    val injector = Guice.createInjector(new AbstractModule {
      override def configure(): Unit =
        bind(new TypeLiteral[PeriodicallyRefreshedReadableSingleValueStore[Int]] {}).toProvider(classOf[J1Provider])
    })
    val store = injector.getInstance(new Key[PeriodicallyRefreshedReadableSingleValueStore[Int]] {})
    val first = await(store.get)
    assertTrue(first >= 1)
    // A value above first + 1 takes at least two fetches after the first read; each poll reads
    // again.
    eventually(await(store.get) > first + 1)
  }

  @Test def requestDuringFetchWaitsForIt(): Unit = {
    val pending = Promise[Int]()
    val counter = new Counter("in-flight", _ => pending.future)
    // Duration.Inf stops periodic refreshes, so any second fetch could only come from a read.
    val store = single(counter, Duration.Inf)
    val (a, b) = (store.get, store.get)
    eventually(counter.fetches.get == 1)
    Thread.sleep(200)
    pending.success(42)
    assertEquals((42, 42), (await(a), await(b)))
    assertEquals(42, await(store.get))
    // Three reads and one fetch: reads made during a fetch wait for it instead of starting their
    // own.
    assertEquals(1, counter.fetches.get)
  }

  @Test def fetchFailures(): Unit = {
    val cause = new IllegalStateException("down")
    for ((name, fetch) <- Seq[(String, Int => Future[Int])](
      "failing" -> (_ => Future.failed(cause)), "throwing" -> (_ => throw cause))) {
      // A failed future and a synchronous throw are both expected to end as the same
      // SingleValueFetchFailed, carrying the end point's name and the cause.
      val failure = Try(await(single(new Counter(name, fetch), 1.minute).get)).failed.get
      assertEquals(SingleValueFetchFailed(name, cause), failure)
    }
    val (_, _, store) = multi("failing-ids", MultiValueCacheConfig(1.minute))
    // Any other failure fails the match, and with it the test.
    for (id <- Seq(13, 14)) Try(await(store.get(id))).failed.get match {
      case MultiValueFetchFailed("failing-ids", idString, reason) =>
        assertEquals(s"id-$id", idString)
        assertTrue(reason.isInstanceOf[IllegalStateException])
    }
  }

  @Test def writeOnlySingleValue(): Unit = {
    val once = writeOnly("once", RefreshAtInterval(Duration.Inf))
    val often = writeOnly("often", RefreshAtInterval(50.millis))
    eventually(Set(1, 2, 3).subsetOf(often.values.keySet))
    // Checked only after often has written three times, so once had time to write more if
    // Duration.Inf allowed it.
    assertEquals(Set(1), once.values.keySet)
  }

  @Test def timeStepSchedule(): Unit = {
    // A one-second step means about one write per second, so three writes fit within the
    // ten-second poll.
    val stepped = writeOnly("stepped", RefreshAtTimeStep(1) ofEvery MinuteInterval)
    eventually(stepped.values.size >= 3)
  }

  @Test def readableMultiValueThroughGuice(): Unit = {
    val injector = Guice.createInjector(new AbstractModule {
      override def configure(): Unit =
        bind(new TypeLiteral[PeriodicallyRefreshedReadableMultiValueStore[Int, Int]] {}).toProvider(classOf[J5Provider])
    })
    val store = injector.getInstance(new Key[PeriodicallyRefreshedReadableMultiValueStore[Int, Int]] {})
    // the start-up refresh of an id may race its first read: both values are that id's
    assertEquals(2, await(store.get(2)) / 100)
    assertEquals(3, await(store.get(3)) / 100)
    // PerId would answer 701 or more for id 7, so reading 99 shows that the store answered from
    // the map without fetching.
    j5Store.map.put(7, 99)
    // The poll below needs values above 203 and 303, which means at least a fourth fetch of ids 2
    // and 3.
    assertEquals(99, await(store.get(7)))
    // each id is refreshed on its own, into the user's store
    eventually(j5Store.map.get(2).exists(_ > 203) && j5Store.map.get(3).exists(_ > 303))
  }

  @Test def lruEvictsTheLeastRecentlyRead(): Unit = {
    // With a limit of two, rereading 1 before 3 leaves 2 as the least recently read, so 2 is
    // pruned.
    val (lruEndPoint, lruMap, lru) = multi("lru", MultiValueCacheConfig(1.minute, LRUEviction(2)))
    await(lru.get(1))
    Thread.sleep(50)
    await(lru.get(2))
    Thread.sleep(50)
    await(lru.get(1))
    Thread.sleep(50)
    await(lru.get(3))
    eventually(!lruMap.map.contains(2))
    assertEquals(Set(1, 3), lruMap.map.keySet)
    // A higher count after the reread shows that the read went to the end point.
    val fetched = lruEndPoint.fetches(2)
    assertEquals(2, await(lru.get(2)) / 100)
    assertTrue("fetched anew", lruEndPoint.fetches(2) > fetched)

    val (_, unboundedMap, unbounded) = multi("unbounded", MultiValueCacheConfig(1.minute))
    (1 to 3).foreach(id => await(unbounded.get(id)))
    Thread.sleep(200)
    assertEquals(Set(1, 2, 3), unboundedMap.map.keySet)
  }

  @Test def readsAtOnceAreAnsweredThoughTheirDelegatesArePruned(): Unit = {
    val (_, _, store) = multi("at-once", MultiValueCacheConfig(1.minute, LRUEviction(1)))
    // two new ids at once: the delegate of one may be pruned before it takes its read up
    for (round <- 0 until 6) {
      val ids = List(2 * round, 2 * round + 1)
      // List.map is strict, so both reads start before either is awaited; each answer must still
      // carry its own id.
      assertEquals(ids, ids.map(store.get).map(await(_) / 100))
    }
  }

  @Test def storeHitWhileADelegateIsPrunedKeepsTheLimit(): Unit = {
    val evicting = new CountDownLatch(1)
    val (map, store) = slowlyPruned("hit-while-pruned", evicting)
    // read from the store while the pruned delegate of 1 still runs: 1 must not count as kept
    assertEquals(1, await(store.get(1)) / 100)
    Thread.sleep(100)
    evicting.countDown()
    (4 to 6).foreach { id => Thread.sleep(50); await(store.get(id)) }
    // After 4, 5 and 6 with a limit of two, only the last two may remain; 1 must not survive as a
    // third.
    eventually(map.map.keySet == Set(5, 6))
  }

  @Test def readsWaitForAStoppingDelegate(): Unit = {
    val (evicting, entered, busy) = (new CountDownLatch(1), new CountDownLatch(1), new CountDownLatch(1))
    val (map, store) = slowlyPruned("stopping", evicting, entered, busy)
    // Holds the store's actor in idAsString(4) until busy is released.
    val fourth = store.get(4)
    assertTrue(entered.await(10, TimeUnit.SECONDS))
    // read from the store while the actor is busy, then read anew once the pruned delegate stopped
    assertEquals(1, await(store.get(1)) / 100)
    evicting.countDown()
    eventually(!map.map.contains(1))
    // Queued behind the busy actor; the pause lets it arrive before busy is released.
    val again = store.get(1)
    Thread.sleep(200)
    busy.countDown()
    // Once the actor is free, both reads complete, and the read of 1 made after the eviction still
    // gets id 1's value.
    assertEquals((4, 1), (await(fourth) / 100, await(again) / 100))
  }

  @Test def deprecatedProvidersBuildAtConstruction(): Unit = {
    // System.err is swapped for a buffer so the deprecation messages can be read, and is restored
    // in finally.
    val err = System.err
    val captured = new ByteArrayOutputStream
    System.setErr(new PrintStream(captured, true))
    val recorder = new Recorder
    val (readable, readableMulti) = try {
      // These override with defs, not vals: the test expects the stores to be built in the
      // constructor, and a superclass constructor runs before the subclass's vals are assigned.
      new single_value.Providers.PeriodicallyRefreshedSingleValueStoreProvider[Int] {
        override def config = SingleValueCacheConfig(Duration.Inf)
        override def endPoint = new Counter("old-write-only")
        override def actorSystem = system
        override def store = recorder
      }
      (new single_value.Providers.PeriodicallyRefreshedReadableSingleValueStoreProvider[Int] {
        override def config = SingleValueCacheConfig(1.minute)
        override def endPoint = new Counter("old-readable")
        override def actorSystem = system
      }, new multi_value.Providers.PeriodicallyRefreshedReadableMultiValueStoreProvider[Int, Int] {
        override def config = MultiValueCacheConfig(1.minute)
        override def endPoint = new PerId("old-multi")
        override def actorSystem = system
      })
    } finally System.setErr(err)
    // Only the first write, 1, is expected, because Duration.Inf never refreshes.
    eventually(recorder.values.keySet == Set(1))
    assertTrue(await(readable.get.get) >= 1)
    assertEquals(5, await(readableMulti.get.get(5)) / 100)
    for (name <- Seq("old-write-only", "old-readable", "old-multi"))
      // Each deprecated provider should have written its end point's name, followed by "is using
      // deprecated", to the captured stream.
      assertTrue(captured.toString, captured.toString.contains(s"$name is using deprecated"))
  }
}
