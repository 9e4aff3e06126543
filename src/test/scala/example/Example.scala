/*
 * Wires a single-value store and a keyed store through Guice and prints what they return. Each
 * provider class hands a config, an end point and the shared actor system to the store it builds.
 * The module maps each store type to its provider class, and main reads both stores, waits past
 * the counter's refresh and stops the actor system.
 */
package example

import java.util.concurrent.atomic.AtomicInteger

import akka.actor.ActorSystem
import com.google.inject.{AbstractModule, Guice, Key, Singleton, TypeLiteral}
import util.periodically_refreshed_store.Common._
import util.periodically_refreshed_store.multi_value.PeriodicallyRefreshedReadableMultiValueStore
import util.periodically_refreshed_store.multi_value.v2.{Providers => MultiValueProviders}
import util.periodically_refreshed_store.single_value.PeriodicallyRefreshedReadableSingleValueStore
import util.periodically_refreshed_store.single_value.v2.{Providers => SingleValueProviders}

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}

/**
  * Binds a single-value and a multi-value store through Guice, reads them and prints what it read.
  */
object Example {
  /**
   * Shared by both providers, and terminated in main's finally block so that its threads do not
   * outlive the program.
   */
  val actorSystem: ActorSystem = ActorSystem("example")

  // A counter that goes up on each fetch
  object CounterEndPoint extends SingleValueEndPoint[Int] {
    private val fetches = new AtomicInteger()
    override def name: String = "counter"
    /**
     * incrementAndGet makes the first fetch 1 and each later fetch one higher, so a refresh shows
     * up as a larger number.
     */
    override def get(implicit ec: ExecutionContext): Future[Int] = Future(fetches.incrementAndGet())
  }

  // The square of each id
  object SquareEndPoint extends MultiValueEndPoint[Int, Int] {
    override def name: String = "square"
    override def idAsString(id: Int): String = id.toString
    override def get(id: Int)(implicit ec: ExecutionContext): Future[Int] = Future(id * id)
  }

  @Singleton
  class CounterProvider extends SingleValueProviders.PeriodicallyRefreshedReadableSingleValueStoreProvider[Int] {
    /**
     * A one-second refresh is shorter than the 2500 ms sleep in main, so the second read should
     * see a later count.
     */
    override val config = SingleValueCacheConfig(1.second)
    override val endPoint = CounterEndPoint
    override val actorSystem = Example.actorSystem
  }

  @Singleton
  class SquareProvider extends MultiValueProviders.PeriodicallyRefreshedReadableMultiValueStoreProvider[Int, Int] {
    /**
     * Refreshes each id every minute and keeps at most 100 ids under LRU eviction.
     */
    override val config = MultiValueCacheConfig(1.minute, LRUEviction(100))
    override val endPoint = SquareEndPoint
    override val actorSystem = Example.actorSystem
  }

  class StoresModule extends AbstractModule {
    override def configure(): Unit = {
      // TypeLiteral keeps the type arguments that erasure would drop, so the two generic store
      // types get separate bindings.
      bind(new TypeLiteral[PeriodicallyRefreshedReadableSingleValueStore[Int]] {}).toProvider(classOf[CounterProvider])
      bind(new TypeLiteral[PeriodicallyRefreshedReadableMultiValueStore[Int, Int]] {}).toProvider(classOf[SquareProvider])
    }
  }

  def main(args: Array[String]): Unit = {
    import ExecutionContext.Implicits.global
    val injector = Guice.createInjector(new StoresModule)
    val counter = injector.getInstance(new Key[PeriodicallyRefreshedReadableSingleValueStore[Int]] {})
    val squares = injector.getInstance(new Key[PeriodicallyRefreshedReadableMultiValueStore[Int, Int]] {})
    try {
      println(s"counter: ${Await.result(counter.get, 10.seconds)}")
      Thread.sleep(2500)
      println(s"counter, refreshed: ${Await.result(counter.get, 10.seconds)}")
      for (id <- 1 to 3) println(s"square of $id: ${Await.result(squares.get(id), 10.seconds)}")
    } finally {
      Await.result(actorSystem.terminate(), 10.seconds)
    }
  }
}
