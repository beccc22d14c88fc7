/*
 * Empty interface with no members, so it requires nothing of implementers.
 */
package com.oblenix.terminal_base.baseMvp

interface BaseModel {



}
