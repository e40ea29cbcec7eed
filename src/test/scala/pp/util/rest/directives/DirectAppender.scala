/*
 * Sends this logback appender's output into the byte buffer shared with RequestIdDirectiveTest.
 */
package pp.util.rest.directives

import ch.qos.logback.core.OutputStreamAppender

class DirectAppender extends OutputStreamAppender[Nothing] {
  // Runs at construction, so every event this appender writes lands in the buffer that the
  // log-file test reads back as text.
  this.setOutputStream(RequestIdDirectiveTest.defaultOutputStream)
}
