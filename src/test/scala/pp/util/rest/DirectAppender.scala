/*
 * Logback appender writing log output into the tests' shared in-memory byte stream.
 */
package pp.util.rest

import ch.qos.logback.core.OutputStreamAppender
import pp.util.rest.PPCirceSupportTest.defaultOutputStream

class DirectAppender extends OutputStreamAppender[Nothing] {
  this.setOutputStream(defaultOutputStream)
}
