/*
 * Mutable holder for one face list entry: name, registeMsg and faceUrl, each nullable and
 * defaulting to null.
 */
package com.oblenix.terminal_base.adapter

data class FaceListItem(var name: String? = null, var registeMsg: String? = null, var faceUrl: String? = null)
