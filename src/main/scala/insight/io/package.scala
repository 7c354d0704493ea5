/*
 * Package object that makes subnet ids a plain alias of String, with no checking.
 */
package insight

package object io {
  type SubnetId = String
}
