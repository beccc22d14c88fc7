/*
 * Empty marker type that bounds the view parameter of IPresenter.
 */
package com.oblenix.terminal_base.baseMvp

interface IBaseView {
}
