/*
 * Declares ServiceTask, which adds no members and takes all its behaviour from BaseService.
 */
package com.oblenix.terminal_no_face.service

import com.oblenix.terminal_base.base.BaseService

class ServiceTask : BaseService()
