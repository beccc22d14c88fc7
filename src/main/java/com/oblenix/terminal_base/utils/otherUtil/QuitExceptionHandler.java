/*
 * Constructing this class always throws a RuntimeException, so no instance is ever returned.
 */
package com.oblenix.terminal_base.utils.otherUtil;

/**
 * 功能：当程序异常时，会抛出一个异常
 */

class QuitExceptionHandler extends Throwable {
    public QuitExceptionHandler(String msg) {
        // 故意抛个异常
        throw  new RuntimeException("QuitExceptionHandler");
    }
}
