// Stand-in for the EasyFloat library: where a float goes when a drag ends.
package com.lzf.easyfloat.enums

/**
 * The real EasyFloat has many more patterns, such as LEFT, TOP and RESULT_SIDE.
 */
enum class SidePattern {
    /** Always back to the right edge. */
    RIGHT,

    /** To the nearer of the left and right edges. */
    RESULT_HORIZONTAL
}
