/*
 * Keeps one shared OSS client and uploads local files to an OSS bucket with it. getOSSClient
 * reuses the cached client while the credential expiration string matches the last one seen.
 * Otherwise it builds a new client from the bean's endpoint and credentials. Both upload methods
 * call it first and then run a blocking putObject on the calling thread. They differ in how they
 * judge the result.
 */
package com.oblenix.terminal_base.utils.ossutil

import android.content.Context

import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.oblenix.terminal_base.bean.OssBeans

import timber.log.Timber

object OssUtil {
    /**
     * Shared by every caller; it is replaced only when getOSSClient sees a new expiration.
     */
    var ossClient: OSSClient? = null


    /**
     * Expiration string of the credentials the cached client was built with, compared against each
     * incoming bean to decide reuse.
     */
    var ossTime:String = ""

    fun getOSSClient(context: Context, ossBean: OssBeans):
            OSSClient? {
        var date = ossBean.expiration

        Timber.e("OSS 观察  -uploadeImg ossTime-  " + ossTime)
        Timber.e("OSS 观察  -uploadeImg ossBean.expiration-  " + ossBean.expiration)
        // Expiration acts as the cache key, so a bean with new keys but the same expiration string
        // gets the old client.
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
                // The client signs its requests with the credentials of the bean passed into this
                // call.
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
     * Success needs a non-null result with status 200. A null client, any other status or a thrown
     * exception goes to onFailure.
     */
    fun uploadImg(
        context: Context,
        ossPath: String,
        filePath: String,
        ossBean: OssBeans,
        onSuccess: (PutObjectResult) -> Unit,
        onFailure: (Exception) -> Unit
    ) {

        Timber.e("OSS 观察  -uploadeImg ossBean.bucketName-  " + ossBean.bucketName)

        // ossPath is the object key inside the bucket, and filePath is the local file to send.
        var putObjectRequest =
            PutObjectRequest(ossBean.bucketName, ossPath, filePath)

        Timber.e("OSS 观察  -uploadeImg ossPath-  $ossPath")



        Timber.e("ossBean${ossBean.bucketName}")
        try {
            val client = getOSSClient(context, ossBean)
            Timber.e("OSS 观察  -uploadeImg lient-  $client")
            // Synchronous upload that blocks until the server answers.
            val putObject = client?.putObject(putObjectRequest)
            Timber.e("OSS 观察  -uploadeImg 上传照片返回-  $putObject")
            if (putObject != null && putObject.statusCode == 200) {
                Timber.e("OSS 观察  -uploadeImg 成功-")
                onSuccess(putObject)
            } else {
                Timber.e("OSS 观察  -uploadeImg 报错1- " + putObject + " ")
                onFailure.invoke(Exception("putObject == null 或者 putObject.statusCode != 200"))
            }
        } catch (e: Exception) {
            Timber.e("OSS 观察  -uploadeImg 报错2-  " + e.message)
            onFailure(e)
            e.printStackTrace()
        }
    }

    /**
     * Same upload as uploadImg but with no status check. Any return counts as success, and
     * exceptions reach onFailure only as their message text.
     */
    fun uploadLogFile(
        context: Context,
        ossPath: String,
        filePath: String,
        ossBean: OssBeans,
        onSuccess: (result: PutObjectResult?) -> Unit,
        onFailure: (message: String) -> Unit
    ) {
        var putObjectRequest =
            PutObjectRequest(ossBean.bucketName, ossPath, filePath)
        Timber.e("ossBean${ossBean.bucketName}")
        try {
            // A null client skips the upload and still reaches onSuccess, with null.
            val putObject = getOSSClient(context, ossBean)?.let { client -> client.putObject(putObjectRequest) }
            Timber.e(ossClient.toString())
            onSuccess(putObject)
        } catch (e: Exception) {
            // Only the message is passed, and a null message becomes the text "null".
            onFailure(e.message.toString())
            e.printStackTrace()
        }
    }
}
