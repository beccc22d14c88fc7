/*
 * Retrofit service declaring the terminal's HTTP calls. Every method takes its full address
 * through @Url, so no path comes from the base URL. Most calls return a coroutine Deferred that
 * the caller awaits, while updateVersion returns a plain Call. Requests send a JSON body built
 * from a RequestBean or a raw map, form fields for the @FormUrlEncoded calls, or one multipart
 * part for the upload. Responses are either parsed into bean types or left as a raw ResponseBody
 * for the caller to read.
 */
package com.oblenix.terminal_base.utils.networkutils

import com.oblenix.terminal_base.bean.OssBeans
import com.oblenix.terminal_base.bean.RequestBean
import com.oblenix.terminal_base.bean.ResponseAllUser
import com.oblenix.terminal_base.bean.ResultData
import com.oblenix.terminal_base.bean.TerminalConfig

import java.util.HashMap

import kotlinx.coroutines.Deferred

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface TerminalService {
    /**
     * GET to any given address, with the reply left as an unread raw body.
     */
    @GET
    fun test(@Url url: String): Deferred<ResponseBody>

    /**
     * 获取全部用户
     */
    @POST
    fun getAllUser(
        @Url url: String,
        @Body json: RequestBean<HashMap<String, Any>>,
    ): Deferred<ResponseAllUser>

    /**
     * @param schoolId: 学校码
     */
    @GET
    fun checkWinPc(
        @Url url: String,
        @Query("schoolId") schoolId: String,
    ): Deferred<ResultData<Boolean>>

    /**
     * 获取terminal一些基本的配置
     */
    @POST
    fun getTerminalConfig(
        @Url url: String,
        @Body json: RequestBean<HashMap<String, Any>>,
    ): Deferred<TerminalConfig>

    /**
     * 上传终端描述信息
     */

    @POST
    fun updateTerminalDescribe(
        @Url url: String,
        @Body json: RequestBean<HashMap<String, Any>>,
    ): Deferred<ResponseBody>

    /**
     * 上传数据
     */
    @POST
    fun sendReadData(
        @Url
        url: String,
        @Body json: HashMap<String,Any?>
    ): Deferred<ResponseBody>

    /**
     * The reply stays a raw ResponseBody, so the caller does the parsing.
     */
    @POST
    fun checkAllInfo(
        @Url url: String,
        @Body json: RequestBean<HashMap<String, Any>>,

    ): Deferred<ResponseBody>


    /**
     * @param schoolId String
     * @param mac String
     * @param macName String
     * @param time String
     * 上传终端当前时间
     */
    @FormUrlEncoded
    @POST
    fun sendLocalTime(
        @Url url: String,
        @Field("schoolId") schoolId: String,
        @Field("mac") mac: String,
        @Field("macName") macName: String,
        @Field("time") time: String,
    ): Deferred<ResponseBody>

    /**
     * 获取阿里云权限秘钥
     */
    @POST
    fun getAccredit(
        @Url url: String,
        @Body json: RequestBean<HashMap<String, Any>>
    ):Deferred<OssBeans>




    /**
     * 上传一个文件
     */
    @Multipart
    @POST
    fun uploadOneFile(
        @Url url: String,
        @Part file: MultipartBody.Part
    ): Deferred<ResponseBody>

    /**
     * 通过网络获得图片
     */
    @GET
    @Streaming
    @Headers("Connection:close")
    fun getImg(@Url url: String): Deferred<ResponseBody>
    /**
     * Posts the same RequestBean shape as getAllUser and parses the reply into the same
     * ResponseAllUser type.
     */
    @POST
    fun getAllAds(
        @Url url: String,
        @Body json: RequestBean<HashMap<String, Any>>
    ): Deferred<ResponseAllUser>

    /**
     * 下载文件
     * @return okhttp的ResponseBody对象
     */
    @GET
    @Streaming
    fun updateVersion(@Url url: String): Call<ResponseBody>
    /**
     * 检测是否是第一次进行初始化
     */
    @FormUrlEncoded
    @POST
    fun checkisHaveConfig(
        @Url  url:String,
        @Field("mac")
        mac: String,
    ):Deferred<ResponseBody>

    /**
     * 更改任务状态
     */
    @POST
    fun updateTaskStatus(@Url url: String, @Body hashMap: RequestBean<HashMap<String,Any>>):Deferred<ResponseBody>

    /**
     * 更新刷脸任务
     */
    @POST
    fun updateCheckTask(@Url url: String, @Body hashMap: HashMap<String,Any>):Deferred<ResponseBody>
}
