/*
 * Holds red, green and blue channels, each defaulting to 0.
 */
package com.valvarix.android.model.categoryperonalization

data class ColorRGB(var r: Int = 0,
                     var g: Int = 0,
                     var b: Int = 0) {}
