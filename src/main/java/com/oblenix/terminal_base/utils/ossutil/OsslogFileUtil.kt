/*
 * Separate client cache and upload path for log files. It has its own ossClient and ossTime, so it
 * never shares or replaces OssUtil's client. uploadLogFile gets the client through getOSSClient
 * and runs a blocking putObject. It splits failures by SDK exception type: a local ClientException
 * or a server ServiceException goes to onFailure with the other argument null.
 */
package com.oblenix.terminal_base.utils.ossutil

import android.content.Context

import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.oblenix.terminal_base.bean.OssBeans

import timber.log.Timber

object OsslogFileUtil {

    /**
     * Built and replaced only by this object's getOSSClient.
     */
    var ossClient: OSSClient? = null
    /**
     * Expiration of the credentials behind ossClient; a different value forces a rebuild.
     */
    var ossTime:String = ""

    /**
     * Same caching as OssUtil.getOSSClient: the client is rebuilt only when the expiration
     * changes.
     */
    fun getOSSClient(context: Context, ossBean: OssBeans):
            OSSClient? {
        var date = ossBean.expiration

        Timber.e("OSS 观察  -uploadeImg ossTime-  " + ossTime)
        Timber.e("OSS 观察  -uploadeImg ossBean.expiration-  " + ossBean.expiration)
        if (ossTime.equals(date)) {
            Timber.e("OSS 观察  -uploadeImg ossTime 等于 date")
            return ossClient
        } else {
            Timber.e("OSS 观察  -uploadeImg ossTime 不等于 date")
            ossTime = date
            val credentialProvider = OSSAuthCredentialsProvider(ossBean)
            val conf = ClientConfiguration()
            conf.setConnectionTimeout(5000) // 连接超时
            conf.setSocketTimeout(5000) // socket超时
            conf.setMaxConcurrentRequest(100) // 最大并发请求数
            conf.setMaxErrorRetry(3) // 失败后最大重试次数
            Timber.e("OSS 观察  -uploadeImg ossTime 不等于 credentialProvider $credentialProvider")
            Timber.e("OSS 观察  -uploadeImg ossTime 不等于 conf $conf")
            try {
                ossClient = OSSClient(
                    context,
                    ossBean.endpoint,
                    credentialProvider,
                    conf
                )
            } catch (e: Exception) {
                Timber.e("OSS 观察  -uploadeImg ossTime 不等于 ossClient 报错  " + e.message)
            }
            Timber.e("OSS 观察  -uploadeImg ossTime 不等于 ossClient $ossClient")
            return ossClient
        }
    }

    /**
     * Reports success with whatever putObject returned, including null when no client exists.
     * Exceptions other than ClientException and ServiceException are not caught here and reach the
     * caller.
     */
    fun uploadLogFile(
        context: Context,
        ossPath: String,
        filePath: String,
        ossBean: OssBeans,
        onSuccess: (result: PutObjectResult?) -> Unit,
        onFailure: (clientException: ClientException?, serviceException: ServiceException?) -> Unit
    ) {
        // The object key is ossPath, and the uploaded content is read from the local filePath.
        var putObjectRequest =
            PutObjectRequest(ossBean.bucketName, ossPath, filePath)

        Timber.e("ossBean${ossBean.bucketName}")
        try {
            // Blocks until the upload ends; the status code is not checked here.
            val putObject = getOSSClient(context, ossBean)?.let { client -> client.putObject(putObjectRequest) }
            Timber.e(ossClient.toString())
            onSuccess(putObject)
        } catch (e: ClientException) {
            // 本地异常如网络异常等
            onFailure.invoke(e, null)
            e.printStackTrace()
        } catch (e: ServiceException) {
            // 服务异常
            onFailure.invoke(null, e)
            e.printStackTrace()
        }
    }


}
