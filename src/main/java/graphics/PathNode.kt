package graphics

import app.util.AppUtils

/** One command of an SVG path: its letter and its numbers. */
class PathNode(@JvmField val type: Char, @JvmField val params: FloatArray) {
    /** A deep copy: the numbers are copied too, so changing one node leaves the other alone. */
    constructor(other: PathNode) : this(other.type, AppUtils.copyOfFloats(other.params, other.params.size))
}
