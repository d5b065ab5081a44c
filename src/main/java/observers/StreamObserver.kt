/*
 * Holds the stream whose state and timers observer tasks update.
 */
package observers

import remote.AbstractStream

class StreamObserver(val stream: AbstractStream)
