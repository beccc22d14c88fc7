/*
 * Handles a successful all-users response. It syncs cards through the service, upserts every
 * student and teacher into LitePal and into the in-memory allUsersByCards map, and collects the
 * users whose faces need registering. When the local user table was empty, every user with a
 * non-empty faceUrl is collected. Otherwise only new users and users whose faceUrl changed are
 * collected, and teachers follow the extra on-job rules below. It then reports the task status if
 * a task is attached, registers the collected faces and clears isHandAllData.
 */
package com.oblenix.terminal_base.base

import com.oblenix.terminal_base.application.BaseApplication
import com.oblenix.terminal_base.bean.ResponseAllUser
import com.oblenix.terminal_base.bean.User

import org.litepal.LitePal
import org.litepal.extension.find
import org.litepal.extension.findAll

import timber.log.Timber

class GetAllUserSuccess(private val task: GetAllUserTask) : (ResponseAllUser) -> Unit {

    override fun invoke(response: ResponseAllUser) {
        Timber.e("获取所有用户信息成功")
        Timber.e("获取所有用户信息成功 卡片多少张 =  ${response.cardList.size}")
        Timber.e("获取所有用户信息成功 studentList.size =  ${response.studentList.size}")
        Timber.e("获取所有用户信息成功 teacherList.size =  ${response.teacherList.size}")
        task.service.checkAllCardUser(response.cardList)    //同步卡片信息
        val needUpdateUsers = arrayListOf<User>() //需要注册人脸的用户

        //本地已有用户数据时  只更新人脸地址有变化的用户
        var localAllSearchUser = LitePal.findAll<User>()
        // Decided once, before both loops. Users saved during this run don't change it, so a first
        // sync into an empty table skips every per-user lookup.
        val userHas = localAllSearchUser != null && localAllSearchUser.isNotEmpty()

        Timber.e("获取所有用户信息成功 之前有用户信息吗？ =  $userHas")
        //开始同步学生的信息
        Timber.e("获取所有用户信息成功 开始同步家长信息 ")
        var startTimeOne = System.currentTimeMillis()
        for (user in response.studentList) {    //同步学生信息
            if (userHas) {   //之前有用户信息
                // Students are matched on the userId and parentId pair, the same pair used as the
                // upsert key below; only the first match's faceUrl is compared.
                val localUser = LitePal.where("userId=? and parentId=?", user.userId, user.parentId).find<User>()
                if (localUser != null && localUser.isNotEmpty()) {  //本地服务有这个用户
                    // A change to or from null also counts as a difference. An unchanged user is
                    // not queued, but its row is still upserted below.
                    if (localUser[0].faceUrl != user.faceUrl) {   //人脸不一致需要更新
                        needUpdateUsers.add(user)
                    }
                } else {    //本地不存在这个用户 所以需要添加这个用户
                    needUpdateUsers.add(user)
                }
            } else {    //之前没有用户信息说明登陆之后就马上下载所有的数据了就不可能有重复的 所以也不需要查询
                // Users without a face photo are still saved and mapped below; they are just not
                // queued for registration.
                if (user.faceUrl != null && user.faceUrl.isNotEmpty()) {   //有人脸照片 加入到注册人脸的list中
                    needUpdateUsers.add(user)
                }
            }
            // The map is keyed by userId alone, so a teacher entry written later replaces a
            // student entry that has the same userId.
            BaseApplication.allUsersByCards[user.userId] = user
            user.saveOrUpdate("userId=? and parentId=?", user.userId, user.parentId)
        }
        Timber.e("获取所有用户信息成功 同步家长信息 完成 花费 ${System.currentTimeMillis() - startTimeOne}")
        //开始同步老师的信息
        Timber.e("获取所有用户信息成功 开始同步老师信息 ")
        startTimeOne = System.currentTimeMillis()
        for (user in response.teacherList) {
            if (userHas) {   //之前有用户信息
                val localUser = LitePal.where("userId=?", user.userId).find<User>()
                // Rows whose parentId equals this teacher's userId; a non-empty result sends a
                // changed face to the else branch, which always queues it.
                val childUser = LitePal.where("parentId=?", user.userId).find<User>()

                if (localUser != null && localUser.isNotEmpty()) {  //本地服务有这个用户

                    if (localUser[0].faceUrl != user.faceUrl) {   //人脸不一致需要更新

                        if (childUser == null || childUser.isEmpty()) { //是老师才需要更新

                            // Per the existing comment, any value other than 2 means on the job; a
                            // 2 deletes the stored face by userId instead of registering it.
                            if (user.isOnJob != 2) {  //如果在职则添加 否则删除人脸
                                needUpdateUsers.add(user)
                            } else {
                                task.service.deleteUserFaceById(user.userId)
                            }

                        } else {//需要更新
                            needUpdateUsers.add(user)
                        }
                    }
                } else {    //本地不存在这个用户

                    // A new teacher with isOnJob equal to 2 is saved but gets neither face
                    // registration nor deletion.
                    if (user.isOnJob != 2) {  //如果在职则添加
                        needUpdateUsers.add(user)
                    }

                }
            } else {    //之前没有用户信息说明登陆之后就马上下载所有的数据了就不可能有重复的 所以也不需要查询
                if (user.faceUrl != null && user.faceUrl.isNotEmpty()) {   //有人脸照片 加入到注册人脸的list中
                    needUpdateUsers.add(user)
                }
            }
            BaseApplication.allUsersByCards[user.userId] = user
            // Teachers are upserted on userId alone, whereas students use userId and parentId.
            user.saveOrUpdate(" userId=?", user.userId)
        }
        Timber.e("获取所有用户信息成功 同步老师信息 完成 花费 ${System.currentTimeMillis() - startTimeOne}")
        // The status is reported after all rows are saved, and before face registration starts.
        val taskBean = task.taskBean    //任务不为空 所以需要去和后台同步任务状态
        if (taskBean != null) {
            Timber.e("获取所有用户信息成功 - 任务不为空  所以需要去和后台同步任务状态 id= ${taskBean.id}")
            Timber.e("获取所有用户信息成功 - 任务不为空  所以需要去和后台同步任务状态 type= ${taskBean.type}")
            task.service.reportTaskStatus(taskBean)
        }
        Timber.e("获取所有用户信息成功 - 开始注册人脸 过滤非空之后可能会有重复的人脸数目 的数据= ${needUpdateUsers.size}")
        Timber.e("获取所有用户信息成功 - 如果数目大于0 可以使用关键字 人脸同步方案  观察人脸同步信息 ")
        // Skipped when nothing was collected, for example on a resync where no faceUrl changed.
        if (needUpdateUsers.size > 0) {
            task.service.registerFace(needUpdateUsers, 1, true)
        }
        // The flag is cleared only here, so an exception in the steps above leaves it true.
        BaseApplication.isHandAllData = false //说明已经处理完成
    }
}
