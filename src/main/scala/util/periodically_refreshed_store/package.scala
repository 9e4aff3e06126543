/*
 * Gives the whole package one SLF4J logger named after the package.
 */
package util

import org.slf4j.{Logger, LoggerFactory}

package object periodically_refreshed_store {
  val logger: Logger = LoggerFactory.getLogger("util.periodically_refreshed_store")
}
