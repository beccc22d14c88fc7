/*
 * Holds the attached view in mRootView, which is set by attachView and cleared to null by
 * detachView; the private setter means only this class writes it.
 */
package com.oblenix.terminal_base.baseMvp

/**
 * <pre>
 *     desc   : 基类 Presenter
 * </pre>
 */

open class BasePresenter<T : IBaseView> : IPresenter<T> {

    var mRootView: T? = null
        private set



    override fun attachView(mRootView: T) {
        this.mRootView = mRootView
    }

    override fun detachView() {
        this.mRootView = null
    }

}
