package pp.util

import pp.util.instance.ShapelessMonoidInstances

/** The domain's implicits: the empty values a migration gives the fields it adds. */
package object domain extends ShapelessMonoidInstances
