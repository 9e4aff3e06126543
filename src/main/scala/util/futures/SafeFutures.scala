package util.futures

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

object SafeFutures {

  implicit class SafeFuture[T](val future: Future[T]) extends AnyVal {
    /**
      * A future that always succeeds, with Right(value) or Left(the failure).
      */
    def safely(implicit ec: ExecutionContext): Future[Either[Throwable, T]] =
      future.map(Right(_): Either[Throwable, T]).recover { case t => Left(t) }
  }

  implicit class SafeTriedFuture[T](val tried: Try[Future[Either[Throwable, T]]]) extends AnyVal {
    /**
      * The future itself, or, when it was never made because an exception was thrown, a Left of
      * that exception.
      */
    def flattenedEither: Future[Either[Throwable, T]] = tried match {
      case Success(future) => future
      case Failure(t) => Future.successful(Left(t))
    }
  }
}
