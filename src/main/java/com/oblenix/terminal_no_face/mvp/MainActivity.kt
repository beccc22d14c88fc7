/*
 * Runs the terminal's main screen, switching between a standby view (clock and rotating ad
 * images), a teacher or student result view and a failure view with terminal statistics. Messages
 * posted to the shared handler choose which result view is shown. initData wires that handler and
 * this view into the Presenter and starts ServiceTask, then initView registers with EventBus,
 * starts the camera on an IO thread and starts the presenter's ad and timer work. A hidden
 * engineering mode, opened from a tap target and unlocked by a code, loops over the local card
 * numbers on a background thread and reports progress back through EventBus events handled on the
 * main thread.
 */
package com.oblenix.terminal_no_face.mvp

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.os.Build
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.oblenix.terminal_base.application.BaseApplication
import com.oblenix.terminal_base.base.BaseActivity
import com.oblenix.terminal_base.baseMvp.BaseContract
import com.oblenix.terminal_base.bean.AdsBean
import com.oblenix.terminal_base.bean.CountBean
import com.oblenix.terminal_base.bean.User
import com.oblenix.terminal_base.event.GcCopyEvent
import com.oblenix.terminal_base.event.GcTestEvent
import com.oblenix.terminal_base.event.ShowLogEvent
import com.oblenix.terminal_base.utils.camera.CameraHelpers
import com.oblenix.terminal_base.utils.kotlin_coroutines.CoroutinesUtils
import com.oblenix.terminal_base.utils.otherUtil.DateUtils
import com.oblenix.terminal_base.view.NumberView
import com.oblenix.terminal_base.view.ToggleButton
import com.oblenix.terminal_no_face.KeyStatusManager
import com.oblenix.terminal_no_face.R
import com.oblenix.terminal_no_face.service.ServiceTask
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

class MainActivity : BaseActivity(), BaseContract.View {

    //工程模式使用 当前执行的卡号下标
    var currentIndex=0
    //工程模式用-是否在当前执行
    var isActionFinish = true

    //工程模式  设置需要测试多少次
    var testAllCount=1

    //是否在执行工程模式中
    var isActionTestNow=false

    //工程模式 每次执行的编号
    var testRunId = 0

    //当前执行的测试次数
    var nowActionAllCount=0

    //测试 复制次数
    var copyCount=0

    /**
     * Starts as "1", the same value showStandAds treats as the built-in placeholder, which
     * initView already loads, so a first request for "1" returns early.
     */
    var currentAd="1"

    //第一次需要执行一遍
    var isLoadFinish=true

    //广告执行失败
    var isLoadFail=false

    var lastFrameTimeNanos: Long = 0
    var currentFrameTimeNanos: Long = 0

    //卡接口
    var handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            when(msg.what){
                0 -> {
                    // A null bitmap resets take_pic to the default head and returns without
                    // changing its visibility.
                    if (msg.obj == null){
                        take_pic.setImageResource(R.drawable.default_head)
                        return
                    }

                    try {
                        take_pic.setImageBitmap(msg.obj as Bitmap)
                        take_pic.visibility = View.VISIBLE
                    } catch (e: Exception) {
                        take_pic.setImageResource(R.drawable.default_head)
                    }
                }

                1 -> {
                    Timber.e("handler接受刷卡失败")
                    showFailView(1,msg.obj.toString())
                }

                2 -> {
                    showTeacherView(msg.obj as User)
                }

                3 -> {
                    showStudentView(msg.obj as User)
                }
            }

        }
    }

    /**
     * Built lazily on first access, which is in initData, where it gets the handler and this view.
     */
    internal val mPresenter: Presenter by lazy { Presenter() }

    override fun initData() {
        Timber.e("主板类型"+Build.MODEL)

        // The handler and the view are set before initCard runs, so both are already in place when
        // it starts.
        mPresenter.handler = handler
        mPresenter.attachView(this)

        mPresenter.initCard()

        startService(Intent(this, ServiceTask::class.java))
        KeyStatusManager.getInstance().init()
    }

    override fun layoutId(): Int {
        return R.layout.activity_main
    }

    override fun initView() {
        // EventBus rejects a second registration of the same subscriber, so any earlier
        // registration is dropped first.
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this)
        }
        EventBus.getDefault().register(this)

        //设置广告占位图
        Glide.with(this).asBitmap().load(R.drawable.standad).into(stand_Adss)
        Glide.with(this).asBitmap().load(R.drawable.standad).into(stand_Adss_up)


        initTest()

        //开启摄像头
        CoroutinesUtils.ioThread {
            // The preview size comes from texture_preview's measured size at the time this block
            // runs, and the helper receives the same handler that handleMessage serves.
            cameraHelper = CameraHelpers.Builder()
                    .previewViewSize(Point(texture_preview.getMeasuredWidth(), texture_preview.getMeasuredHeight()))
                    .rotation(180)
                    .specificCameraId(0)
                    .isMirror(true)
                    .previewOn(texture_preview)
                    .handler(handler)
                    .build()
            cameraHelper.init()
            cameraHelper.start()
            // Hands the started camera helper to the presenter's card-reading model.
            mPresenter.readCardModel.cameraHelpers = cameraHelper
        }






        //查询服务器获取广告
        mPresenter.showStandAds()

        //开启广告循环
        mPresenter.startStand()

        //检测是否有待机页面显示(黑色去除)
        mPresenter.initTimeTask()



    }

    /**
     * Teacher result: shows the user name with a fade animation and loads the head picture with a
     * 300 ms cross-fade, using the default head when HeadPic is null or empty or fails to load.
     */
    override fun showTeacherView(user: User) {
        hideAllView()

        read_sus.text = user.userName
        if (user.HeadPic == null || user.HeadPic.isEmpty()) {
            Glide.with(this).asBitmap().load(R.drawable.default_head)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).transition(BitmapTransitionOptions.withCrossFade(300)).into(user_head)
        } else {
            Glide.with(this).asBitmap().load(user.HeadPic).error(R.drawable.default_head)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).transition(BitmapTransitionOptions.withCrossFade(300)).into(user_head)
        }

        read_sus.startAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha))
        read_sus.visibility = View.VISIBLE

        // Called after the result is shown, as every result and failure view here does.
        mPresenter.startStand()
    }

    /**
     * Student result: same head-picture fallback as the teacher view but without the cross-fade,
     * and the label is prefixed with the class.
     */
    override fun showStudentView(user: User) {
        hideAllView()

        if (user.HeadPic == null || user.HeadPic.isEmpty()) {
            Glide.with(this).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).load(R.drawable.default_head)
                    .into(user_head)
        } else {
            Glide.with(this).asBitmap().load(user.HeadPic).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.drawable.default_head).into(user_head)
        }
        // The class label falls back from orgClassAliase to orgClassName and then to a fixed "no
        // class" text. Example: an empty alias and orgClassName "3班" give " 3班,Name". An empty
        // orgClassName is kept as it is.
        var classNames = user.orgClassAliase//班级
        if (classNames == null || classNames.isEmpty()){
            classNames = user.orgClassName
            if (classNames == null){
                classNames = "未分班"
            }
        }
        read_sus.text = " $classNames" + ',' + user.userName
        read_sus.visibility = View.VISIBLE
        mPresenter.startStand()

    }


    /**
     * Hides the six views that any result or standby state may have made visible, so each show
     * method starts from a blank screen.
     */
    override fun hideAllView() {
        if (terminal_info_text.visibility == View.VISIBLE){
            terminal_info_text.visibility = View.GONE
        }

        if (read_sus.visibility == View.VISIBLE) {
            read_sus.visibility = View.GONE
        }
        if (read_fail.visibility == View.VISIBLE) {
            read_fail.visibility = View.GONE
        }
        if (stands_top.visibility == View.VISIBLE) {
            stands_top.visibility = View.GONE
        }

        if (stand_backgound.visibility == View.VISIBLE) {
            stand_backgound.visibility = View.GONE
        }

        if (timeLayout.visibility == View.VISIBLE) {
            timeLayout.visibility = View.GONE
        }
    }

    /**
     * Standby state: resets both head images to the default and shows the background and clock.
     * The ad logic in showStandAds only runs while stand_backgound is visible.
     */
    override fun showStandView() {
        hideAllView()

        Glide.with(this).asBitmap().load(R.drawable.default_head).diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(BitmapTransitionOptions.withCrossFade(300)).into(user_head)

        Glide.with(this).asBitmap().load(R.drawable.default_head).diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(BitmapTransitionOptions.withCrossFade(300)).into(take_pic)

        stand_backgound.visibility = View.VISIBLE
        timeLayout.visibility = View.VISIBLE
    }

    fun refreshCountBean(){
        // getDataCount runs on an IO thread and the emission is observed on the main thread.
        io.reactivex.Observable.create(ObservableOnSubscribe<CountBean> { e -> e.onNext(mPresenter.getDataCount()) })
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe {

        }
    }

    /**
     * Hides other views, shows cardNum indented by leading spaces and, when
     * BaseApplication.countBean exists, a block of terminal statistics such as binding state, MAC,
     * card and staff counts, app version and unuploaded records.
     */
    override fun showFailView(type:Int, cardNum: String) {

        hideAllView()

        read_fail.visibility = View.VISIBLE
        read_fail.textSize = 25f
        read_fail.text = "       " + cardNum

        user_head.setImageResource(R.drawable.default_head)

        mPresenter.startStand()

        if (BaseApplication.countBean!=null){
            // The field is read once into a local so the smart-cast null check and the reads below
            // see the same object.
            var mCountBean=BaseApplication.countBean
            if (mCountBean!=null){
                terminal_info_text.visibility = View.VISIBLE
                terminal_info_text.setText("是否绑定: ${if(mCountBean.isBind==1)"是" else "否"} \n" +
                        "mac地址: ${mCountBean.mac} " +
                        "\n本机有效卡: ${mCountBean.cardNum}"+
                        " \n本机在读学生: ${mCountBean.studentCount} "+
                        "\n本机在职教师: ${mCountBean.teacherCount} "+
                        "\n本机版本号是多少:  ${AppUtils.getAppVersionName()}"+
                        "\n本机未上传记录:  ${mCountBean.recordUnUpload}")
            }

        }
    }


    override fun showStandAds(url: String) {
        Timber.e("播放广告 -->>> url = $url")
        // Ads change only while the standby background is visible. currentAd holds what is on
        // screen, and "1" means the built-in placeholder.
        if (stand_backgound.visibility == View.VISIBLE) {

            //广告执行失败
            if (isLoadFail){currentAd="fail"}

            if (currentAd == url){
                return
            }
            stand_Adss.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            // The placeholder path loads the built-in image into both ad layers at once and clears
            // both flags, so a pending remote load no longer blocks the next URL.
            if (url == "1") {
                currentAd=url
                Glide.with(this).asBitmap().load(R.drawable.standad).into(stand_Adss)
                Glide.with(this).asBitmap().load(R.drawable.standad).into(stand_Adss_up)
                isLoadFinish=true
                isLoadFail=false//不管用不用都要设置
            } else {
                //第一次需要执行
                if (!isLoadFinish) {
                    return
                }else{
                    currentAd=url
                }
                isLoadFinish=false
                // Loads into an empty target, and the listener does the real work. Returning false
                // from both callbacks lets Glide continue its normal handling.
                Glide.with(this).asBitmap().load(currentAd)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(object : RequestListener<Bitmap> {
                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?,
                                                      isFirstResource: Boolean): Boolean {
                                // A failure frees the guard at once and marks the failure, so the
                                // next call reloads instead of returning early.
                                isLoadFail=true
                                isLoadFinish=true
                                return false
                            }

                            // On success the new bitmap goes into stand_Adss while stand_Adss_up
                            // runs the alpha_in animation. Only when that ends is the same bitmap
                            // copied to stand_Adss_up and the guard released. Example: call with
                            // URL A starts loading; a call with B during the fade returns; the
                            // next call after the fade loads B.
                            override fun onResourceReady(resource: Bitmap, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?,
                                                         isFirstResource: Boolean): Boolean {
                                isLoadFail=false
                                stand_Adss.setImageBitmap(resource)
                                val alphas = AnimationUtils.loadAnimation(BaseApplication.context, R.anim.alpha_in)
                                alphas.setAnimationListener(object : Animation.AnimationListener {
                                    override fun onAnimationStart(animation: Animation) {}
                                    override fun onAnimationEnd(animation: Animation) {
                                        isLoadFinish=true
                                        stand_Adss_up.setImageBitmap(resource)
                                    }
                                    override fun onAnimationRepeat(animation: Animation) {}
                                })
                                stand_Adss_up.startAnimation(alphas)
                                return false
                            }
                        })
                        .into(object : SimpleTarget<Bitmap>() {
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {}
                        })
            }
        }
    }




    //更新时间
    override fun updateTime() {
        // Builds "H:mm" by padding minutes below 10 by hand. Example: 8 hours 5 minutes gives
        // "8:05", 14 hours 30 minutes gives "14:30". Hours are not padded.
        val calendar = Calendar.getInstance()
        val hourMinute: String
        if (calendar.get(Calendar.MINUTE) < 10) {
            hourMinute = "" + calendar.get(Calendar.HOUR_OF_DAY) + ":0" + calendar
                    .get(Calendar.MINUTE)
        } else {
            hourMinute = "" + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar
                    .get(Calendar.MINUTE)
        }

        // time_text is only written when present, while timeTV and dateTV are always written and
        // get the same time and date split into two views.
        if (null!= time_text){
            val text = "$hourMinute ${DateUtils.getYearMonth()}月${DateUtils.getDay()}日,${DateUtils.getWeek()}"
            time_text.text  = text
        }

        timeTV.text=hourMinute
        dateTV.text= "${DateUtils.getYearMonth()}月${DateUtils.getDay()}日,${DateUtils.getWeek()}"

    }

    /**
     * Back asks for confirmation. Only the positive button calls the superclass handler, and
     * cancel just closes the dialog.
     */
    override fun onBackPressed() {
        showDialog()
    }
    private fun showDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(android.R.drawable.ic_dialog_info)
        builder.setTitle("温馨提示")
        builder.setMessage("确定要退出吗")
        builder.setPositiveButton("确定") { dialog, which -> super@MainActivity.onBackPressed() }
        builder.setNeutralButton("取消") { dialogInterface, i -> }
        builder.create().show()
    }

    /**
     * Assigned on the IO thread in initView, so onDestroy wraps release in a try in case it was
     * never set.
     */
    lateinit var cameraHelper: CameraHelpers
    lateinit var tv_sssssss: TextView
    lateinit var tv_out: TextView
    lateinit var ll_gongc: LinearLayout
    lateinit var ll_psw_lay: LinearLayout
    lateinit var tv_psw: TextView
    lateinit var ll_test_lay: LinearLayout
    lateinit var number: NumberView
    lateinit var tv_psw_sure: TextView
    lateinit var tv_action: TextView
    lateinit var tv_countt: TextView
    lateinit var tv_jian: TextView
    lateinit var tv_adds: TextView
    lateinit var switch_up: ToggleButton
    lateinit var tv_zhixing_all: TextView
    lateinit var tv_zhixing_indexx: TextView
    lateinit var tv_zhixing_copy: TextView
    lateinit var tv_zhixing_db: TextView
    /**
     * Binds the engineering-mode views once. The tap target opens the mode only when no test run
     * is active.
     */
    fun initTest() {

        tv_sssssss = findViewById(R.id.tv_sssssss)
        btn_clear.setOnClickListener {
            tv_sssssss.text = ""
        }
        tv_sssssss.movementMethod = ScrollingMovementMethod.getInstance()
        tv_out = findViewById(R.id.tv_out)
        ll_gongc = findViewById(R.id.ll_gongc)
        ll_psw_lay = findViewById(R.id.ll_psw_lay)
        tv_psw = findViewById(R.id.tv_psw)
        ll_test_lay = findViewById(R.id.ll_test_lay)
        number = findViewById(R.id.number)
        tv_psw_sure = findViewById(R.id.tv_psw_sure)
        tv_action = findViewById(R.id.tv_action)
        tv_countt = findViewById(R.id.tv_countt)
        tv_jian = findViewById(R.id.tv_jian)
        tv_adds = findViewById(R.id.tv_adds)
        switch_up = findViewById(R.id.switch_up)
        tv_zhixing_all = findViewById(R.id.tv_zhixing_all)
        tv_zhixing_indexx = findViewById(R.id.tv_zhixing_indexx)
        tv_zhixing_copy = findViewById(R.id.tv_zhixing_copy)
        tv_zhixing_db = findViewById(R.id.tv_zhixing_db)

        //打开 别人家的工程模式
        findViewById<View>(R.id.v_action_test).setOnClickListener {
            if (isActionTestNow) return@setOnClickListener
            openTest()
        }


    }


    /**
     * Routes keypad digits: true sends them to the password field, and false to the test-count
     * field after a correct code.
     */
    var isPSWNow=true
    /**
     * Shows the engineering panel on its password page and resets all run state and progress
     * labels. Uploads are turned off until the switch turns them on again.
     */
    fun openTest(){

        //关闭人脸响应
        BaseApplication.isNeedUpload = false

        ll_gongc.visibility = View.VISIBLE
        ll_psw_lay.visibility = View.VISIBLE
        tv_psw.text=""
        ll_test_lay.visibility = View.GONE

        copyCount=0

        //拦截点击
        ll_gongc.setOnClickListener {
        }

        isPSWNow=true
        isActionTestNow=false
        tv_action.text="开始执行"
        tv_zhixing_all.text="总共执行几个: 未执行"
        tv_zhixing_indexx.text="执行到第几个: 未执行"
        tv_zhixing_copy.text="刷卡重复次数: 0"
        tv_zhixing_db.text = "本地卡号数量: "+BaseApplication.allCards.keys.size
        isActionFinish=true
        currentIndex=0
        testAllCount=1
        nowActionAllCount=0
        // Both exit paths stop the loop by setting isActionFinish and hide the panel. Only the
        // path taken while a run is active also clears isShowGongCheng and the duplicate count.
        tv_out.setOnClickListener {

            if (isActionTestNow){
                //测试中按照返回键退出
                val builder = AlertDialog.Builder(this)
                builder.setMessage("执行中，确认要退出工程模式？")
                builder.setPositiveButton("确定") { dialog, which ->
                    BaseApplication.isNeedUpload = false
                    isActionFinish=true
                    BaseApplication.isShowGongCheng = false
                    copyCount=0
                    isActionTestNow=false
                    ll_gongc.visibility = View.GONE
                }
                builder.setNeutralButton("取消", null)
                val dialog = builder.create()
                dialog.show()
            }else{

                val builder = AlertDialog.Builder(this)
                builder.setMessage("确认要退出工程模式？")
                builder.setPositiveButton("确定") { dialog, which ->
                    BaseApplication.isNeedUpload = false
                    isActionFinish=true
                    isActionTestNow=false
                    ll_gongc.visibility = View.GONE
                }
                builder.setNeutralButton("取消", null)
                val dialog = builder.create()
                dialog.show()
            }
        }

        switch_up.setToggleButtonState(ToggleButton.ToggleButtonState.Close)
        // The switch is the only control here that turns uploads on: Close sets isNeedUpload false
        // and any other state sets it true.
        switch_up.setOnToggleStateChangeListener(object : ToggleButton.OnToggleStateChangeListener {
            override fun onStateChange(state: ToggleButton.ToggleButtonState) {
                if (state == ToggleButton.ToggleButtonState.Close) {
                    BaseApplication.isNeedUpload = false
                }else{
                    BaseApplication.isNeedUpload = true
                }
            }
        })

        number.setCallBack(object : NumberView.CallBack {
            // In count mode a lone "1" is replaced by any digit other than 1, or else the digit is
            // appended and capped at 999. Examples: "1" then 5 gives "5"; "12" then 3 gives "123";
            // "999" then 1 gives 9991, so "999".
            override fun number(number: Int) {
                if (isPSWNow) {
                    var trim = tv_psw.text.toString().trim()
                    tv_psw.text = trim+number
                }else{
                    var trim = tv_countt.text.toString().trim()
                    if ("1"==trim && number!=1){
                        tv_countt.text = number.toString()
                    }else{
                        var count =Integer.parseInt(trim+number)
                        if (count>999){
                            tv_countt.text = "999"
                            return
                        }
                        tv_countt.text = trim+number
                    }
                }
            }

            override fun delete() {
                if (isPSWNow) {
                    var trim = tv_psw.text.toString().trim()
                    if (!TextUtils.isEmpty(trim)){
                        tv_psw.text = trim.substring(0,trim.length-1)
                    }
                }else{

                    // Removes the last digit unless the text is "1" and resets an emptied field to
                    // "1". Example: "12" gives "1", and "7" gives "" and then "1".
                    var trim = tv_countt.text.toString().trim()
                    if ("1"!=trim)
                        tv_countt.text = trim.substring(0,trim.length-1)

                    var trim2 = tv_countt.text.toString()
                    if (TextUtils.isEmpty(trim2.trim())){
                        tv_countt.text ="1"
                    }


                }
            }
        })
        tv_psw_sure.setOnClickListener {
            val psw = tv_psw.text.toString()
            if (TextUtils.isEmpty(psw.trim())){
                ToastUtils.showShort("请输入密码")
                return@setOnClickListener
            }

            // The entered text is compared with a fixed code. A match switches the keypad to the
            // count field and sets isShowGongCheng, which the EventBus handlers require before
            // updating labels.
            if ("233333" == tv_psw.text.toString().trim()) {
                isPSWNow=false
                ll_psw_lay.visibility = View.GONE
                ll_test_lay.visibility = View.VISIBLE
                BaseApplication.isShowGongCheng = true
            }else{
                ToastUtils.showShort("密码错误")
            }

        }
        tv_action.setOnClickListener {
            if (isActionTestNow){
                ToastUtils.showShort("执行中...")
                return@setOnClickListener
            }
            // At least two local cards are needed before a run starts.
            if (BaseApplication.allCards.keys.size==0){
                ToastUtils.showShort("本地无卡号信息")
                return@setOnClickListener
            }

            if (BaseApplication.allCards.keys.size==1){
                ToastUtils.showShort("本地只有一张卡无法测试工程模式")
                return@setOnClickListener
            }

            // The keypad, +/- (minus never goes below 1) and delete keep this text a plain number of
            // at most three digits, so toInt does not see other input.
            testAllCount =  tv_countt.text.toString().trim().toInt()
            Timber.e("工程模式--需要测试的数目 testAllCount = $testAllCount")

            tv_action.text="执行中..."
            isActionTestNow = true

            // The card keys are copied into a list so the loop walks a fixed order by index, even
            // if the map changes during the run.
            var cardNos: ArrayList<String> = ArrayList()
            BaseApplication.allCards.keys.forEach {
                cardNos.add(it)
            }
            //这里需要执行的卡号
            Timber.e("工程模式--本地卡号数量  = ${cardNos.size}")



            currentIndex = 0
            nowActionAllCount = 0
            Timber.e("工程模式--卡号有多少==${cardNos.size}")
            isActionFinish=false
            // The captured runId lets this loop notice when a newer run has replaced it.
            val runId = ++testRunId


            tv_zhixing_copy.text="刷卡重复次数: 0"

            // Each step passes one card number to testCardNew, waits 3 s, then counts it. Cards
            // are taken in a circle until testAllCount steps are done. Example: 3 cards and a
            // count of 5 use indexes 0,1,2,0,1, post progress after steps 1 to 4 and the finished
            // event after step 5.
            CoroutinesUtils.ioThread {
                while (!isActionFinish) {
                    if (isFinishing) { return@ioThread }
                    Timber.e("工程模式--准备去刷的卡号 = " + cardNos[currentIndex])
                    mPresenter.testCardNew(cardNos[currentIndex])
                    Thread.sleep(3000L)

                    // A run exited and started again within the sleep has a new runId: this one ends.
                    if (isActionFinish || runId != testRunId){ return@ioThread }

                    nowActionAllCount++
                    Timber.e("工程模式--完成了多少个 = " + nowActionAllCount+" 已完成" )

                    if (nowActionAllCount >= testAllCount) {
                        Timber.e("工程模式--完成了 = 结束战斗")
                        // The final step posts a finished event, and every other step posts
                        // progress. Both reach onMainGcTestEvent on the main thread.
                        EventBus.getDefault().post(GcTestEvent(true, nowActionAllCount))
                        isActionFinish = true
                        isActionTestNow = false
                        return@ioThread
                    }
                    EventBus.getDefault().post(GcTestEvent(false, nowActionAllCount))
                    //循环刷下一张卡，到最后一张后从头开始
                    if (currentIndex >= cardNos.size - 1) {
                        currentIndex = 0
                    } else {
                        currentIndex++
                    }
                }
            }
        }

        //减法
        tv_jian.setOnClickListener {
            // Decrements only above 1, so the count stays at least 1.
            var trim = tv_countt.text.toString().trim()
            if (Integer.parseInt(trim) > 1)
            {
                var count =Integer.parseInt(trim)
                tv_countt.text = (count-1).toString()
            }
        }
        //加法
        tv_adds.setOnClickListener {
            var trim = tv_countt.text.toString().trim()
            Timber.e("算是-1--$trim")
            // Increments only while the text is not "999". Together with the keypad cap this keeps
            // the count at most 999.
            if ("999"!=trim)
            {
                Timber.e("算是-2--$trim")
                var count =Integer.parseInt(trim)
                Timber.e("算是-3--$trim")
                tv_countt.text = (count+1).toString()
            }
        }
    }

    /**
     * Stops KeyStatusManager and ServiceTask, turns uploads off, unregisters from EventBus and
     * releases the camera. The presenter is destroyed after the superclass call, and then
     * System.exit ends the whole process.
     */
    override fun onDestroy() {
        Timber.e("结束战斗")
        isActionFinish=false
        isActionTestNow=false
        KeyStatusManager.getInstance().stop()
        //关闭人脸响应
        BaseApplication.isNeedUpload = false

        stopService(Intent(this, ServiceTask::class.java))
        //结束的时候在注册解绑一遍
        EventBus.getDefault().unregister(this)
        try {
            cameraHelper.release()
        } catch (e: Exception) {
        }
        super.onDestroy()
        mPresenter.destroy()
        System.exit(0)
    }


    //工程模式测试回调处理
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMainGcTestEvent(event: GcTestEvent) {
        // Progress labels are updated only while the activity is alive and the unlocked test page
        // is marked shown. A finished event also resets the start button text.
        if (isFinishing) { return }
        if (!BaseApplication.isShowGongCheng) return//没有显示则不弹出

        tv_zhixing_all.text="总共执行几个: $testAllCount"
        tv_zhixing_indexx.text="执行到第几个: ${event.getNowCount()}"
        if (event.isFinish()){
            tv_action.text="开始执行"
        }
    }
    //工程模式测试回调处理
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMainGcCopyEvent(event: GcCopyEvent) {
        // Each GcCopyEvent adds one to copyCount, which openTest and the start of a run reset to
        // zero.
        if (isFinishing) { return }
        if (!BaseApplication.isShowGongCheng) return//没有显示则不弹出
        ++copyCount
        tv_zhixing_copy.text="刷卡重复次数: $copyCount"
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMainShowLogEvent(event: ShowLogEvent) {
        if (isFinishing) { return }


    }

    /**
     * getLineTop(lineCount) is the bottom of the last line, so this is the full text height plus
     * top and bottom compound padding. Example: 3 lines of 20 px with 4 px padding each side gives
     * 68.
     */
    fun getTextHeight(tx: TextView): Int {
        val textHeight =  tx.layout.getLineTop(tx.lineCount)
        return textHeight + (tx.compoundPaddingTop + tx.compoundPaddingBottom)
    }

    override fun showStandText(content: String) {
    }

    override fun showWebAds(data: List<AdsBean>) {
    }

}
