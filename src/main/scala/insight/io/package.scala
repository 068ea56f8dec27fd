/*
 * Declares SubnetId as a plain String alias for subnet identifiers.
 */
package insight

package object io {
  type SubnetId = String
}
