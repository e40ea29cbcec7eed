/*
 * Declares an empty class in package pp.util, with no fields, methods or tests.
 */
package pp.util

class ArangoDBClusterTest {

}
