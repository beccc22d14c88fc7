/*
 * Contract to attach and detach a view, with V declared contravariant.
 */
package com.oblenix.terminal_base.baseMvp

interface IPresenter<in V : IBaseView> {

    fun attachView(mRootView: V)

    fun detachView()


}
