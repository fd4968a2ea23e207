/*
 * A class with no members, whose instances are told apart only by identity.
 */
package holders

class ValueHolder
