/*
 * Runs a polling loop that, while the network is available, consumes queued messages through
 * RabbitMqUtils, parses each as a TaskBean with Gson and dispatches it by type to the matching
 * BaseService handler. Rounds are 18 seconds apart, and the loop ends once isDestroy is set. Any
 * exception escaping the loop ends it after the stack trace is printed. After dispatch, two task
 * types get extra work: the all-ads task reports its status to the data server, and the app-update
 * task is stored with a timestamp in PrefsHelper.
 */
package com.oblenix.terminal_base.base

import com.oblenix.terminal_base.bean.TaskBean
import com.oblenix.terminal_base.utils.RabbitMqUtils
import com.oblenix.terminal_base.utils.dataConstants.DataConstants
import com.oblenix.terminal_base.utils.networkutils.FuelHelper
import com.oblenix.terminal_base.utils.networkutils.NetworkUtil
import com.oblenix.terminal_base.utils.prefs.PrefsHelper
import com.google.gson.Gson
import kotlinx.coroutines.delay
import timber.log.Timber

/**
 * Suspends for the service's lifetime, so it must run in its own coroutine. Cancelling that
 * coroutine makes delay throw CancellationException, which the catch below swallows and prints.
 */
internal suspend fun BaseService.startRabbitTaskListener() {
    try {

        while (true) {
            Timber.e("服务-后台观察-收消息的timer--")
            // When offline, the round skips consuming and only waits for the next round.
            if (NetworkUtil.isNetworkAvailable()) {
                RabbitMqUtils.basicConsume { it ->
                    if (isDestroy) return@basicConsume
                    it.forEach {
                        // Strings of 10 characters or fewer never reach Gson; for example, an
                        // 8-character message is ignored.
                        if (it.isNotBlank() && it.length > 10) {
                            Timber.e("观察推送-- mq队列string信息 ${it.length}")
                            // Malformed JSON makes Gson throw here, which leaves the forEach, so
                            // later messages in the same batch are not handled.
                            val taskBean = Gson().fromJson(it, TaskBean::class.java)
                            Timber.e("观察推送-- mq队列任务 type== ${taskBean.type}")
                            // Serialising again is only for the log, and a failure here is
                            // swallowed so it cannot stop the dispatch.
                            try {
                                Timber.e("观察推送-- mq队列任务 内容 == ${Gson().toJson(taskBean)}")
                            } catch (e: Exception) {
                            }
                            // There is no else branch, so a type matching none of these constants
                            // gets no action at all.
                            when (taskBean.type) {
                                DataConstants.task_Config -> {
                                    //更新配置
                                    val json = taskBean.data
                                    configTask(json)
                                }
                                DataConstants.task_Some_User -> {
                                    //更新人员 多个
                                    val json = taskBean.data
                                    updateSomeUser(json)
                                }
                                DataConstants.task_Some_Card -> {

                                    //更新多个卡
                                    val json = taskBean.data
                                    updateSomeCard(json)
                                }
                                DataConstants.task_One_Ads -> {
                                    //更新广告
                                    val json = taskBean.data
                                    updateAds(json)
                                }
                                DataConstants.task_Del_Ads -> {
                                    //删除一条广告
                                    val json = taskBean.data
                                    deleteAds(json)

                                }
                                // Unlike most branches, getAllUser and deleteAllInfo receive the
                                // whole TaskBean rather than only its data.
                                DataConstants.task_GetAllUser -> {
                                    //获取所有人员信息
                                    getAllUser(taskBean)

                                }
                                DataConstants.task_UpdateApp -> {
                                    //更新APP
                                    val json = taskBean.data
                                    FuelHelper.downAppApk(json)
                                }
                                DataConstants.task_ALLAds -> {
                                    //更新所有广告
                                    allAdsTask()
                                }

                                DataConstants.task_Query -> {
                                    //查询人员
                                    val json = taskBean.data
                                    queryUser(json)
                                }
                                DataConstants.task_DeleteConfig -> {
                                    //删除终端信息
                                    deleteTerminal()
                                }
                                DataConstants.task_DeleteUser -> {
                                    //删除人员
                                    val json = taskBean.data
                                    deleteUser(json)
                                }
                                DataConstants.task_DeleteAllInfo -> {
                                    //删除所有信息
                                    deleteAllInfo(taskBean)
                                }
                                DataConstants.task_SimulateCard -> {
                                    //模拟刷卡
                                }


                                DataConstants.task_check -> {
                                    //检测任务
                                    checkTask()
                                }

                                DataConstants.task_changeMqAddress -> {
                                    //更改Mq地址
                                    changeMqAddress()
                                }
                                DataConstants.task_DeleteParent -> {
                                    //删除家长
                                    deleteParent(taskBean.data)
                                }
                            }

                            // Only the all-ads task reports completion here, sending its id and
                            // type to the configured data server URL.
                            if (taskBean.type == DataConstants.task_ALLAds) {
                                FuelHelper.updateTaskStatus(PrefsHelper.config.data_server_url, getUpdateTaskStatusJson(taskBean.id, taskBean.type))
                            }

                            // The download has already been started by FuelHelper.downAppApk
                            // above. This stamps the task with the current epoch milliseconds and
                            // keeps it in PrefsHelper.updateBean.
                            if (taskBean.type == DataConstants.task_UpdateApp) {
                                taskBean.time = (System.currentTimeMillis())
                                PrefsHelper.updateBean = taskBean
                            }
                        }
                    }
                }
            }
            // 1000 * 3 * 6 = 18,000 ms, so each round waits 18 seconds.
            delay(1000 * 3 * 6)
            // isDestroy is checked only after the delay, so shutdown can lag by up to one round.
            if (isDestroy) break
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
