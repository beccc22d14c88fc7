/*
 * Hands the Alibaba Cloud OSS SDK a federation token built from the key id, key secret, security
 * token and expiration of the OssBeans given at construction. The bean reference is never
 * reassigned in this class.
 */
package com.oblenix.terminal_base.utils.ossutil

import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken
import com.oblenix.terminal_base.bean.OssBeans

/**
 *  自动填充授权参数
 */
class OSSAuthCredentialsProvider(private var ossBeans: OssBeans) : OSSFederationCredentialProvider() {

    override fun getFederationToken(): OSSFederationToken {
        val accessKeyId = ossBeans.accessKeyId
        val accessKeySecret = ossBeans.accessKeySecret
        val token = ossBeans.securityToken
        val expiration = ossBeans.expiration
        return OSSFederationToken(accessKeyId, accessKeySecret, token, expiration)
    }
}
