/*
 * Handles a terminal's card and face reads. It resolves a swiped card to a user through the
 * in-memory maps on BaseApplication, builds the spoken greeting from JSON rules in the terminal
 * config, takes a snapshot and inserts an AttendanceInfoBean through LitePal. saveAttendance is
 * the main path: it posts the user to the read endpoint, opens the door or queues a channel,
 * speaks, checks for a repeat via checkSqlTime, then photographs and saves. The save methods read
 * fileName and fileNameFail right after createOkPhotoPath or createFailPhoto write them, so the
 * photo call must come first. isDestroy stops both the minute ticker and the standby timer.
 */
package com.oblenix.terminal_base.baseMvp.imp

import com.oblenix.terminal_base.application.BaseApplication
import com.oblenix.terminal_base.baseMvp.BaseModel
import com.oblenix.terminal_base.bean.AttendanceInfoBean
import com.oblenix.terminal_base.bean.CardUser
import com.oblenix.terminal_base.bean.TerminalConfig
import com.oblenix.terminal_base.bean.UpdateTimeUser
import com.oblenix.terminal_base.bean.User
import com.oblenix.terminal_base.bean.speakBeans.SpeakBeans
import com.oblenix.terminal_base.bean.speakBeans.SpeakGradeBeans
import com.oblenix.terminal_base.event.GcCopyEvent
import com.oblenix.terminal_base.utils.apputils.AppUtils
import com.oblenix.terminal_base.utils.camera.CameraHelpers
import com.oblenix.terminal_base.utils.cardUtils.CardUtils
import com.oblenix.terminal_base.utils.dataConstants.DataConstants
import com.oblenix.terminal_base.utils.kotlin_coroutines.CoroutinesUtils
import com.oblenix.terminal_base.utils.networkutils.FuelHelper
import com.oblenix.terminal_base.utils.otherUtil.DateUtils
import com.oblenix.terminal_base.utils.otherUtil.ttsUtils
import com.oblenix.terminal_base.utils.prefs.PrefsHelper
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.TimeUtils
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.litepal.LitePal
import timber.log.Timber
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import kotlin.math.abs

class ImpBaseModel : BaseModel {

	/**
	 * Set only by destroy; the update loop and the standby job check it before doing any more
	 * work.
	 */
	var isDestroy = false

	/**
	 * Epoch milliseconds of the last createOkPhotoPath call that got past the camera check;
	 * together with userId it limits snapshots to one per person per 6 s.
	 */
	var pic_time : Long = 0
	/**
	 * Pending standby timer; startStand replaces it and destroy cancels it.
	 */
	var standJob : Job? = null
	/**
	 * Must be assigned from outside before any snapshot; while it is null both photo methods
	 * return at once and leave fileName, fileNameFail and the throttle fields unchanged.
	 */
	var cameraHelpers : CameraHelpers? = null

	/**
	 * Path of the last success photo, relative to DataConstants.root_Path; saveAttendance stores
	 * it as pic with a leading slash added.
	 */
	var fileName : String? = ""
	/**
	 * Same role for photos of unresolved cards, written by createFailPhoto and read by
	 * saveFailAttendance.
	 */
	var fileNameFail : String? = ""

	/**
	 * Id of the person in the last createOkPhotoPath call, not of any logged-in user.
	 */
	var userId : String = ""

	/**
	 * Keyed by a user's upTime; each list is a group of faces sharing that time, and entry 0
	 * carries the photo path that later indices reuse.
	 */
	var currentUpAtt = mutableMapOf<String, MutableList<UpdateTimeUser>>()

	/**
	 * Looks only in BaseApplication.allUsersByCards, not the database; cardNo is used only in the
	 * logs. The list holds at most one user, so the result is that user or null.
	 */
	fun getUserById(userId: String, cardNo: String): User? {
		val list = mutableListOf<User>()
		Timber.e("刷卡流程-----卡号$cardNo 有卡现在去找人 用户Id = $userId")
		if (BaseApplication.allUsersByCards.containsKey(userId)) {
			Timber.e("刷卡流程-----卡号$cardNo 有卡现在去找人 内存有这个人")
			BaseApplication.allUsersByCards[userId]?.let { list.add(it) }
			Timber.e("刷卡流程-----卡号$cardNo 有卡现在去找人 找到人的信息 = $list")
		} else {
			Timber.e("刷卡流程-----卡号$cardNo 有卡现在去找人 内存没有这个人")
		}

        return if (list.size > 0) {
            list[0]
        } else {
            null
        }
    }

    /**
     * Returns on-job users with this userId followed by users whose parentId is this id and whose
     * studentStatus is 1; the list is empty if neither query matches.
     */
    fun getUserListById(userId: String): MutableList<User> {
        val list = LitePal.where("userId=? and isOnJob=1", userId).find(User::class.java)
        Timber.e("用户列表 ${list.size} 用户id$userId")
        val list1 = LitePal.where("parentId=? and studentStatus=1", userId).find(User::class.java)
        list.addAll(list1)
        Timber.e("用户列表 ${list.size} 用户id$userId")
        return list
    }

    /**
     * 通过卡查找人员
     */
	fun getUserByCard(cardNo: String): User? {
		// For "000123" newCard is "123"; both branches below look up the unchanged cardNo in
		// allCards.
		val newCard = "^0*".toRegex().replaceFirst(cardNo, "")
		if (cardNo == newCard) {
			if (BaseApplication.allCards.containsKey(cardNo)) {
				Timber.e("刷卡流程-----卡号$cardNo 内存中有这个卡号")
				val cardUser = BaseApplication.allCards[cardNo]
				Timber.e("刷卡流程-----卡号$cardNo 内存中有这个卡号-对应的人 $cardUser")

				cardUser?.let {
					// Only status 1 counts as active; any other status, or a card with an empty
					// userId, gives null without consulting the user map.
					if (it.status != 1) {
						return null
					}
					return if (it.userId.isNotEmpty()) {
						getUserById(it.userId, cardNo)
					} else {
						null
					}
				}
				return null

			} else {
				Timber.e("刷卡流程-----卡号$cardNo 内存中没有这个卡号")
				return null
			}
		} else {
			if (BaseApplication.allCards.containsKey(cardNo)) {
				Timber.e("刷卡流程-----卡号$cardNo 内存中有这个卡号")
				val cardUser = BaseApplication.allCards[cardNo]
				Timber.e("刷卡流程-----卡号$cardNo 内存中有这个卡号-对应的人 $cardUser")
				cardUser?.let {
					if (it.status != 1) {
						return null
					}
					return if (it.userId.isNotEmpty()) {
						getUserById(it.userId, cardNo)
					} else {
						null
					}
				}
				Timber.e("刷卡流程-----卡号$cardNo 内存中没有这个卡号")
				return null
			}
		}

		if (BaseApplication.allCards.containsKey(newCard)) {
			Timber.e("刷卡流程-----卡号$newCard 内存中有这个卡号")
			val cardUser = BaseApplication.allCards[newCard]
			Timber.e("刷卡流程-----卡号$newCard 内存中有这个卡号-对应的人 $cardUser")
			cardUser?.let {
				if (it.status != 1) {
					return null
				}
				return if (it.userId.isNotEmpty()) getUserById(it.userId, newCard) else null
			}
			return null

		} else {
			Timber.e("刷卡流程-----卡号$newCard 内存中没有这个卡号")
			return null
		}
	}


	/**
	 * 获取卡状态
	 * 0，检测到多个人有这个卡号不能正常响应
	 * 1，正常
	 * 2，没有查到该卡
	 * 3，检测到这个卡号但是该卡是黑卡
	 */
	fun getCardInfo(cardNo: String): Int {
		return try {
			// parseLong normalises leading zeros, so "00123" is looked up as "123" first and then
			// as the raw string. Every ten-digit number fits; non-numeric input throws and yields 2.
			val cardIn = java.lang.Long.parseLong(cardNo)
			val cardUser: MutableList<CardUser> = mutableListOf()
			if (BaseApplication.allCards.containsKey(cardIn.toString())) {
				val user = BaseApplication.allCards[(cardIn.toString())]
				if (user != null) {
					cardUser.add(user)
				}
			}
			if (cardUser.isEmpty()) {
				if (BaseApplication.allCards.containsKey((cardNo))) {
					val rawCard = BaseApplication.allCards[(cardNo)]
					if (rawCard != null) {
						cardUser.add(rawCard)
					}
				}
			}
			if (cardUser.isNotEmpty()) {
				if (cardUser.size > 1) {
					0
				} else {
					// A found card with status 2 reports 3, and any other status, 0 included,
					// reports 1.
					if (cardUser[0].status == 2) {
						3
					} else {
						1
					}
				}
			} else {
				2
			}
		} catch (e: Exception) {
			2
		}
	}



	/**
	 * The door and the greeting come before the repeat check, so a second read within a minute
	 * still gets sound and door but no new row. type, index and user.upTime choose the face-group
	 * handling; isTest skips the insert unless BaseApplication.isNeedUpload is set.
	 */
	@Throws(ParseException::class)
	fun saveAttendance(user: User, type: Int, cardNo: String, index: Int, isTest: Boolean) {
		//先去把刷卡人信息发送
		sendPcReadData(user)

		val config = PrefsHelper.config

		val cardUser: MutableList<CardUser> = mutableListOf()
		// The CardUser is found by the exact cardNo with no zero stripping; if it is absent,
		// cardNum stays empty while cpuNo still stores the raw number.
		val swipedCard = BaseApplication.allCards[cardNo]
		if (swipedCard != null) {
			cardUser.add(swipedCard)
		}

		val cardNum = if (cardUser.isNotEmpty()) {
			cardUser[0].cardNum
		} else {
			""
		}
		// Any isArea other than 1 opens the door here; with isArea 1 the user's channel is queued
		// for the speech helper instead.
		if (config.isArea != 1) {
			//单向门
			CardUtils.openDoor()
		}

		val speakStr = replaceSpeakContent(user)
		// Speech errors are caught and ignored, so the record is still written.
		try {
			// soundType 1 queues every greeting and starts speaking only when idle, so reads
			// during speech play in order; in the other mode a greeting that arrives while
			// speaking is dropped.
			if (config.soundType == 1) {
				//队列输入
				ttsUtils.queue?.add(speakStr)
				//设置队列
				if (config.isArea == 1) {
					//双向门 区域
					ttsUtils.queueChannel?.add(user.channel)
				}
				if (!ttsUtils.speaking) {
					val speak1 = ttsUtils.queue?.poll() ?: ""
					ttsUtils.speak(speak1)
				}
			} else {
				if (!ttsUtils.speaking) {
					if (config.isArea == 1) {
						//双向门 区域
						ttsUtils.queueChannel?.add(user.channel)
					}
					ttsUtils.speak(speakStr)
				}
			}
		} catch (e: Exception) {
		}

		// With needCheckSameOne on, any stored record for this user within 60 s counts as the same
		// read.
		if (BaseApplication.needCheckSameOne) {
			val isSameOne = checkSqlTime(user.userId)
			Timber.e("时间对比 - 是否存在相同记录：${isSameOne}")
			if (BaseApplication.isShowGongCheng && isSameOne) {
				EventBus.getDefault().post(GcCopyEvent())
			}

			if (isSameOne) {
				//相同刷卡记录为一条
				return
			} else {
				if (type == DataConstants.read_Face_Type) {
					//当前为刷脸模式
					if (user.upTime.isNullOrEmpty()) {
						createOkPhotoPath(user, isTest)
					} else {
						val customDate = user.upTime
						if (index > 0) {//不是第一个人

							// For a group of three faces downCount is 2, so the group is removed
							// after index 2 is handled; later indices need index 0 of the same
							// upTime to have run first, because the key is read with !!.
							val downCount = currentUpAtt[customDate]!!.size - 1

							fileName = currentUpAtt[customDate]!![0].path

							if (index == downCount) {
								currentUpAtt.remove(customDate)
							}

						} else {//是第一个人

							// The path is stored on entry 0 so that later indices in the same
							// group can copy it. If no photo is taken within 6 s of the same person,
							// fileName keeps its previous value; with the camera not ready it is empty.
							createOkPhotoPath(user, isTest)
							// If upTime has no group in currentUpAtt, the path is not stored
							// anywhere.
							currentUpAtt[customDate]?.get(index)?.path = fileName
						}
					}

				} else {
					//不是刷脸 自由操作
					createOkPhotoPath(user, isTest)
				}

				// In check mode the photo is still taken but nothing is stored, unless
				// isNeedUpload forces saving.
				if (isTest && !BaseApplication.isNeedUpload) {
					//检查模式不保存数据库
					return
				}
				//插入数据库
				var save = AttendanceInfoBean(
						false,
						wordDay = DateUtils.nowDayFormat(),
						type = type, sfType = user.type,
						pic = "/$fileName",
						cardNo = cardNum, cpuNo = cardNo,
						member_id = user.userId, memberName = user.userName,
						card_member_id = user.parentId ?: "",
						card_member_name = user.parentName ?: "",
						class_id = user.orgClassId ?: "",
						imei = AppUtils.getCPUSerial(), version = AppUtils.getVerName(BaseApplication.context),
						status = 0, create_time2 = DateUtils.nowFormat(), school_id = config.school_id,
						class_Name = if (!user.orgClassAliase.isNullOrEmpty()) user.orgClassAliase + "(" + user.orgClassName + ")" else user.orgClassName ?: "",
						padName = config.padName, uuid = UUID.randomUUID().toString()
				).save()
				// The row just saved has status 0, a random UUID, and class_Name built as
				// alias(name) when an alias exists, for example "Sun(Class 2)", or else the plain
				// class name; refreshUpAtt follows every insert.
				BaseApplication.refreshUpAtt()

				Timber.e("保存结果$save")

			}
		} else {
			//不需要考虑刷卡间隔 拍照

			createOkPhotoPath(user, isTest)

			// Without the interval check every read is saved, even reads of the same person
			// seconds apart.
			if (isTest && !BaseApplication.isNeedUpload) {
				//检查模式不保存数据库
				return
			}

			//插入数据库
			var save = AttendanceInfoBean(
					false,
					wordDay = DateUtils.nowDayFormat(),
					type = type, sfType = user.type,
					pic = "/$fileName",
					cardNo = cardNum, cpuNo = cardNo,
					member_id = user.userId, memberName = user.userName,
					card_member_id = user.parentId ?: "",
					card_member_name = user.parentName ?: "",
					class_id = user.orgClassId ?: "",
					imei = AppUtils.getCPUSerial(), version = AppUtils.getVerName(BaseApplication.context),
					status = 0, create_time2 = DateUtils.nowFormat(), school_id = config.school_id,
					class_Name = if (!user.orgClassAliase.isNullOrEmpty()) user.orgClassAliase + "(" + user.orgClassName + ")" else user.orgClassName ?: "",
					padName = config.padName, uuid = UUID.randomUUID().toString()
			).save()
			BaseApplication.refreshUpAtt()

			Timber.e("保存结果$save")
		}

	}

	//补基础发送刷卡数据
	fun sendPcReadData(user : User){

		// The ping runs before the preference is tested, so it happens on every read even when the
		// feature is off.
		val pcReadOpen = PrefsHelper.openPcRead
		val isNetWorkConnect = NetworkUtils.isAvailableByPing()

		if(pcReadOpen && isNetWorkConnect){

			val schoolId = PrefsHelper.config.school_id

			val dataMap = HashMap<String, Any?>()
			dataMap["type"] = user.type
			dataMap["userName"] = user.userName
			dataMap["listenName"] = user.listenName ?: ""
			dataMap["userId"] = user.userId
			val nowTime = TimeUtils.getNowString(SimpleDateFormat("HH:mm:ss"))
			dataMap["time"] = nowTime
			// Class fields are added only for type 0 users, the type the greeting code treats as
			// students.
			if(user.type == 0){
				dataMap["gradeId"] = user.grade_id
				dataMap["orgClassId"] = user.orgClassId
				dataMap["orgClassName"] = user.orgClassName
				dataMap["orgClassAliase"] = user.orgClassAliase ?: ""
				dataMap["orgClassListenName"] = user.orgClassListenName ?: ""
			}

			// The payload is a one-element list holding the user map as a JSON string, wrapped
			// together with schoolId.
			val dataList = arrayListOf<String>(GsonUtils.toJson(dataMap))

			val sendMap = HashMap<String, Any?>()
			sendMap["schoolId"]=schoolId
			sendMap["dataList"]=dataList

			FuelHelper.sendReadData(sendMap)
		}

	}




	/**
	 * Records a read whose card matched no user: a photo goes to fileNameFail, then a row is saved
	 * with sfType 3, status 1, member fields set to "0" and the raw card number in cpuNo.
	 */
	fun saveFailAttendance(cardNo : String, isTest : Boolean){
		val config = PrefsHelper.config

		createFailPhoto(isTest)

		if (isTest && !BaseApplication.isNeedUpload) {
			//检查模式不保存数据库
			Timber.e("工程模式，且不需要记录，不插入数据库 saveFailAttendance ")
			return
		}

		//插入数据库
		val bean = AttendanceInfoBean(
				false,
				wordDay = DateUtils.nowDayFormat(),
				type = DataConstants.read_Card_Type, sfType = 3,
				pic = "/$fileNameFail",
				cardNo = "", cpuNo = cardNo,//未查询到的卡号
				member_id = "0", memberName = "0", card_member_id = "", card_member_name = "", class_id = "",
				imei = AppUtils.getCPUSerial(), version = AppUtils.getVerName(BaseApplication.context),
				status = 1, create_time2 = DateUtils.nowFormat(), school_id = config.school_id,//这里是异常记录exampleType = 1
				class_Name = "", padName = config.padName, uuid = UUID.randomUUID().toString()
		)
		Timber.e("异常刷卡记录：$bean")
		val save = bean.save()
		BaseApplication.refreshUpAtt()
		Timber.e("刷卡流程-----没有查询到用户 卡号$cardNo 异步同步数据库 ---完结 ")

		Timber.e("保存结果$save")
	}



	/**保存拍照识别的照片**/
	fun createOkPhotoPath(user : User, isTest : Boolean){
		// Returning here leaves fileName as it was, so the saved record carries the previous photo
		// path.
		if(cameraHelpers == null){
			return
		}
		//对比拍照时间间隔 是否超过6秒 以免数据重复
		val intervalTime = System.currentTimeMillis() - pic_time
		// The folder is terminal/<yyyyMM>/<userId>/; the file name is day, hour, minute and second
		// plus a random two-digit suffix, for example 15083012 then 47 then .jpg.
		val time = "terminal/${SimpleDateFormat("yyyyMM").format(Date())}/${user.userId}/"
		Timber.e("抓拍检测--保存OkPhoto--条件是 now = $intervalTime ")
		Timber.e("抓拍检测--保存OkPhoto--条件是 cameraHelpers?.isCanTakePic = ${cameraHelpers?.isCanTakePic} ")
		Timber.e("抓拍检测--保存OkPhoto--条件是  user.userId != userId = ${user.userId != userId} ")

		if (BaseApplication.needCheckSameOne) {
			// Example: the same user again after 4 s keeps the old fileName and takes no photo;
			// after 7 s, or a different user at any time, a new photo is taken.
			if (intervalTime > 6000 || user.userId != userId){//间隔超过6秒或换人时才抓拍

				if(cameraHelpers?.isCanTakePic == true){//摄像头可以抓拍

					val files = File("${DataConstants.root_Path}$time")
					if (!files.exists()) {
						files.mkdirs()
					}
					fileName = time + SimpleDateFormat("ddHHmmss").format(Date()) + (10..99).random() + ".jpg"

					Timber.e("抓拍检测--保存OkPhoto--   =  $fileName")
					cameraHelpers?.savepic("${DataConstants.root_Path}$fileName", isTest)
				}else{
					Timber.e("抓拍检测--保存OkPhoto--不满足条件哟 ")
					// No photo of this read: the record gets none, not the previous one.
					fileName = ""
				}

			}else{
				Timber.e("抓拍检测--保存OkPhoto--不满足条件哟 ")
			}

		}else{
			if(cameraHelpers?.isCanTakePic == true){//摄像头可以抓拍

				val files = File("${DataConstants.root_Path}$time")
				if (!files.exists()) {
					files.mkdirs()
				}
				fileName = time + SimpleDateFormat("ddHHmmss").format(Date()) + (10..99).random() + ".jpg"

				Timber.e("抓拍检测--保存OkPhoto--   =  $fileName")
                cameraHelpers?.savepic("${DataConstants.root_Path}$fileName", isTest)
			}else{
				Timber.e("抓拍检测--保存OkPhoto--不满足条件哟 ")
				fileName = ""
			}
		}

		// These are updated on every call that passes the camera-helper check, photo or not, so
		// repeated reads of one person within 6 s keep moving the window forward.
		userId = user.userId
		pic_time = System.currentTimeMillis()
	}

	/**保存识别失败的照片**/
	fun createFailPhoto(isTest : Boolean){
		if(cameraHelpers == null){
			return
		}
		// Failure photos are filed by device rather than user, under terminal/abormalImg/<CPU
		// serial without colons>/<yyyy>/<MM>/.
		val simpleDateFormat = SimpleDateFormat("yyyy")
		val simpleDateFormat2 = SimpleDateFormat("MM")
		val year = simpleDateFormat.format(Date())
		val month = simpleDateFormat2.format(Date())

		val time = "terminal/abormalImg/${AppUtils.getCPUSerial().replace(":","")}/$year/$month/"

		if(cameraHelpers?.isCanTakePic == true){

			val files = File("${DataConstants.root_Path}$time")
			if (!files.exists()) {
				files.mkdirs()
			}
			fileNameFail = time + SimpleDateFormat("ddHHmmss").format(Date()) + (10..99).random() + ".jpg"
			Timber.e("抓拍检测--保存FailPhoto--   =  $fileNameFail")
            cameraHelpers?.savepic("${DataConstants.root_Path}$fileNameFail", isTest)
        } else {
			// With the camera unable to shoot, the failure row's pic holds only the slash.
			fileNameFail = ""
		}
    }

	fun updateTimeTask(updateTime: () -> Unit) {
		// Calls updateTime at once and then every 60 s; after destroy the loop still finishes its
		// current delay before it sees isDestroy and stops.
		CoroutinesUtils.newSingleThread("updateTime") {
			while (!isDestroy) {
				updateTime()

				delay(60000)
			}
		}
	}

	fun startStand(showStandView: () -> Unit) {

		val config = PrefsHelper.config
		// Each call cancels the previous timer, so the standby view shows only after waitTime
		// seconds with no further call; with waitTime 30 it fires 30 s after the last read.
		standJob?.cancel()
		standJob = null
		// Runs on the main dispatcher, so showStandView is called on the UI thread.
		standJob = CoroutineScope(Dispatchers.Main).launch(start = CoroutineStart.LAZY) {
			delay(config.waitTime.toLong() * 1000)
			if (!isDestroy) {
				showStandView()
			}
		}
		standJob?.start()
	}

	fun destroy() {
		// Also ends the update loop at its next check.
		isDestroy = true

		standJob?.cancel()
	}

	//-----------------------------播报内容区分--------------------------------------------
	@Throws(ParseException::class)
	fun replaceSpeakContent(user : User) : String{
		// This default remains for a student whose studentStatus is neither 0 nor 1 and for staff
		// whose isOnJob is not 1; on-job staff with no rule in its time window get an empty string
		// instead.
		var speakStr = "该卡未授权"
		val config = PrefsHelper.config
		when (user.type) {
			0 -> {
				when (user.studentStatus) {
					0 -> {
						//不是在校生
						speakStr = user.aliase ?: user.userName
					}
					1 -> {
						speakStr = getStudentSpeakWords(user, config)
					}
				}
			}
			else -> {
				if (user.isOnJob == 1) {
					//在职中
					speakStr = ""
					// Rules are tried in list order, and the first one that yields text wins.
					val recordList = speakListByJson(config.runTeacherJson)
					for (speak in recordList) {
						if (speakStr.isNotEmpty()) {
							break
						}
						speakStr = getSpeakWords(speak, user)
					}
				}

			}
		}
		return speakStr
	}

	/**
	 * 播报设置
	 * 0全局播报语
	 * 1按班播报语设置
	 * 2按人播报语设置
	 */
	@Throws(ParseException::class)
	fun getStudentSpeakWords(user : User, config : TerminalConfig): String {
		//判断是否在允许的时间播报
		//根据 config.songType 获取跟随的内容播报
		var speakStr = ""
		// songType picks the rule source: 0 is the global list, 1 the per-grade lists matched on
		// grade_id as a string, 2 the user's own padSetting JSON; any other value gives an empty
		// string.
		when (config.songType) {
			0 -> {
				val records = speakListByJson(config.runByAll)
				//全局播报语
				for (speak in records) {
					if (speakStr.isNotEmpty()) {
						break
					}
					speakStr = getSpeakWords(speak, user)
				}
			}
			1 -> {
				//按班播报语
				val list = speakGradeListByJson(config.runByGrade)
				for (gradeSpeak in list) {
					// Every grade entry with a matching id is visited, but once a text has been
					// found the later entries add nothing.
					if (gradeSpeak.grade_id == user.grade_id.toString()) {
						//进行播报语赋值
						for (speak in gradeSpeak.list) {
							if (speakStr.isNotEmpty()) {
								break
							}
							speakStr = getSpeakWords(speak, user)
						}
					}
				}
			}
			2 -> {
				//按人播报语
				val recordList = speakListByJson(user.padSetting)
				for (speak in recordList) {
					if (speakStr.isNotEmpty()) {
						break
					}
					speakStr = getSpeakWords(speak, user)
				}
			}
		}
		Timber.e("内容是$speakStr")
		return speakStr
	}

	fun speakListByJson(json: String): MutableList<SpeakBeans> {
		// Parses to a list of raw maps, then round-trips each element through JSON into
		// SpeakBeans; JSON that parses to null gives an empty list, and malformed JSON throws from
		// Gson.
		val start: MutableList<*>? = Gson().fromJson<MutableList<*>>(json, MutableList::class.java)
		val result: MutableList<SpeakBeans> = arrayListOf()
		start?.forEach {
			result.add(Gson().fromJson<SpeakBeans>(Gson().toJson(it), SpeakBeans::class.java))
		}
		return result

	}

	fun speakGradeListByJson(json: String): MutableList<SpeakGradeBeans> {
		val start: MutableList<*>? = Gson().fromJson<MutableList<*>>(json, MutableList::class.java)
		val result: MutableList<SpeakGradeBeans> = arrayListOf()
		start?.forEach {
			result.add(Gson().fromJson<SpeakGradeBeans>(Gson().toJson(it), SpeakGradeBeans::class.java))
		}
		return result
	}

	@Throws(ParseException::class)
	fun getSpeakWords(speak: SpeakBeans, user: User): String {
		Timber.d("播报--beginTime-${speak.beginTime}")
		Timber.d("播报--endTime-${speak.endTime}")
		// Only an isTime of exactly true allows speech; a user type other than 0 or 1 always gets
		// an empty string.
		val isTime = DateUtils.checkIsReadTime(speak.beginTime, speak.endTime)
		Timber.d("播报--isTime-$isTime")
		var speakStr = ""
		//判断时间对应播放的学生还是老师播报语音
		//type = 0 学生
		//type = 1 老师
		speakStr = if (isTime == true && user.type == 0) {
			// The class placeholder takes orgClassListenName, else orgClassAliase, else
			// orgClassName, and the name placeholder takes listenName, else userName; with an
			// empty listenName and userName A, "#幼儿姓名# 早上好" becomes "A 早上好".
			speak.content.replace("#幼儿所在班级#", if (!user.orgClassListenName.isNullOrEmpty()) user.orgClassListenName!! else if (!user.orgClassAliase.isNullOrEmpty()) user.orgClassAliase!! else user.orgClassName).replace("#幼儿姓名#", if (user.listenName.isNullOrEmpty()) user.userName else user.listenName ?: "")
		} else if (isTime == true && user.type == 1) {
			speak.content.replace("#教师姓名#", if (user.listenName.isNullOrEmpty()) user.userName else user.listenName ?: "")
		} else {
			""
		}
		return speakStr
	}

	//------------------------------时间对比------------------------------------------
	fun checkSqlTime(member_id: String): Boolean {

		var isCompared = false
		// Only the newest row by create_time2 is compared, so an older row never decides the
		// result.
		val list: List<AttendanceInfoBean> = LitePal.where("member_id=?", member_id).order("create_time2 desc").find(AttendanceInfoBean::class.java)
		val now = Date().time
		Timber.e("时间对比===当前时间是  now=$now")

		if (list.size > 0) {
			val date = list[0].create_time2
			val time = DateUtils.stringToDate(date).time
			Timber.e("时间对比===上次打卡记录时间是${list[0].create_time2}")
			Timber.e("时间对比===数据库的最近时间  time=$time")
			val result = now - time
			Timber.e("时间对比===时间差$result")
			// abs makes a record up to 60 s in the future match too; a row 45 s old gives true,
			// one 61 s old gives false, and no rows give false.
			isCompared = abs(result) < 60000
		}
		return isCompared
	}



}
