/*
 * Identity whose uid tags mutation queue and overlay rows per user.
 */
package auth

class User(val uid: String)
