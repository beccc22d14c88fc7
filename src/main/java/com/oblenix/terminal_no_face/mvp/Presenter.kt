package com.oblenix.terminal_no_face.mvp

import com.oblenix.terminal_base.baseMvp.imp.ImpBasePresenter

/**
 * MainActivity's presenter: the card, standby, ad and clock behaviour of ImpBasePresenter (with its
 * ImpBaseModel) for the BaseContract.View that MainActivity attaches.
 */
class Presenter : ImpBasePresenter()
