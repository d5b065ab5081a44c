/*
 * Mutable cancellation and completion flags, both false until set.
 */
package status

class JobStatus {
    var cancelled = false
    var completed = false
}
