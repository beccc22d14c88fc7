/*
 * Keeps in-memory user and card maps in step with the local database and clears out old attendance
 * rows, using two RxJava interval timers on the io scheduler. Calling init (re)starts both timers.
 * Every 3 minutes after a 2-minute delay, initDbData copies database User and CardUser rows that
 * are missing from BaseApplication's maps into those maps. Every 30 minutes after a 10-minute
 * delay, initYesterdayData deletes yesterday's uploaded attendance rows. Each timer's Disposable
 * is kept in a field so that stop, stopUpStatus or release (both) can cancel it.
 */
package com.oblenix.terminal_base.utils;

import android.text.TextUtils;
import android.util.Log;

import com.oblenix.terminal_base.application.BaseApplication;
import com.oblenix.terminal_base.bean.AttendanceInfoBean;
import com.oblenix.terminal_base.bean.CardUser;
import com.oblenix.terminal_base.bean.TerminalConfig;
import com.oblenix.terminal_base.bean.User;
import com.oblenix.terminal_base.utils.otherUtil.DateUtils;
import com.oblenix.terminal_base.utils.prefs.PrefsHelper;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.litepal.LitePal;

/**
 * 启动内部数据校验逻辑
 */
public class DataStatusUtl {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile DataStatusUtl instance;
    public DataStatusUtl() { }

    private final String TAG = "内部数据监测--";

    /**
     * Handle of the 3-minute database check, set in onSubscribe and disposed by stop.
     */
    private Disposable checkDbDisposable;
    /**
     * Handle of the 30-minute attendance cleanup, set in onSubscribe and disposed by stopUpStatus.
     */
    private Disposable checkYesterdayDisposable;

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, stops two racing threads from each creating one.
     */
    public static DataStatusUtl getInstance() {
        if (instance == null) {
            synchronized (DataStatusUtl.class) {
                if (instance == null) {
                    instance = new DataStatusUtl();
                }
            }
        }
        return instance;
    }

    /**
     * 开启定时器
     */
    public void init(){
        // Disposing the previous timer first means a second init call leaves only one database
        // check running; otherwise the old interval would keep firing after its handle was
        // overwritten.
        stop();
        //2 分钟后开始 每 3 分钟一次
        Observable.interval(120, 180, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Records the subscription so stop can cancel it later.
                checkDbDisposable = d;
            }

            @Override
            public void onNext(Long aLong) {
                // The tick count is ignored. Ticks arrive at 120 s, 300 s, 480 s and so on, and
                // each one runs a full comparison on an io thread.
                initDbData();
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });


        // Same restart guard as above, applied to the cleanup timer.
        stopUpStatus();
        //10 分钟后开始 每 30 分钟一次
        Observable.interval(600, 1800, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                checkYesterdayDisposable = d;
            }

            @Override
            public void onNext(Long aLong) {
                // Runs at 600 s, 2400 s, 4200 s and so on after init.
                initYesterdayData();
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {

            }
        });
    }

    //删除昨日已上传的考勤数据
    private void initYesterdayData(){
        // Exceptions are swallowed, so a failed delete is simply tried again on the next tick.
        try {
            // The count acts as a guard, and the delete itself removes only rows with isUpload=1.
            // Rows from yesterday that were never uploaded are kept.
            if(LitePal.where("wordDay=?", DateUtils.yesterdayDayFormat()).count(AttendanceInfoBean.class)>0){
                LitePal.deleteAll(AttendanceInfoBean.class, "wordDay=? and isUpload=1",DateUtils.yesterdayDayFormat());
            }
        }catch (Exception e){

        }
    }

    //比对数据库和内存中的用户、卡号数据 内存缺少的补上
    private void initDbData(){
        try {
            TerminalConfig terminalConfig = PrefsHelper.INSTANCE.getConfig();

            ShowLogByEventUtil.INSTANCE.showLog("是否绑定--" + terminalConfig.isBind());
            ShowLogByEventUtil.INSTANCE.showLog("isHandAllData--" + BaseApplication.Companion.isHandAllData());
            // The comparison runs only when the config's isBind() equals 1 and isHandAllData() is
            // false; otherwise the tick does nothing.
            if( terminalConfig.isBind() == 1 && !BaseApplication.Companion.isHandAllData()){
                Log.e(TAG,"-----> 开始内存和数据库数据校验");
                ShowLogByEventUtil.INSTANCE.showLog("开始数据校验");
                // Every row of both tables is loaded into memory for the comparison.
                List<User> users= LitePal.findAll(User.class);
                List<CardUser> cardUsers= LitePal.findAll(CardUser.class);

                // Start time for the total duration logged at the end of the pass.
                long newT = System.currentTimeMillis();
                if(users != null && users.size() > 0){
                    //1：拿出 userId 和 用户的映射关系对 id：[User]
                    List<String> dbUserSecCodeS = new ArrayList<>();
                    HashMap<String,User> dbUserSecCodeHashMap = new HashMap<>();
                    Log.e(TAG,"-----> 开始内存和数据库数据校验-用户信息-数据库中数据个数 = " + users.size());
                    ShowLogByEventUtil.INSTANCE.showLog("用户信息-数据库中数据个数 = " + users.size());
                    // Removes duplicate userIds, keeping the first row. For rows with ids A, B, A
                    // the result is the list [A, B], with A mapped to the first row.
                    for (User user:users){
                        if(!dbUserSecCodeS.contains(user.getUserId())){
                            dbUserSecCodeS.add(user.getUserId());
                            dbUserSecCodeHashMap.put(user.getUserId(),user);
                        }
                    }
                    Log.e(TAG,"-----> 开始内存和数据库数据校验-用户信息-数据库去重id之后的个数 = " + dbUserSecCodeS.size());
                    ShowLogByEventUtil.INSTANCE.showLog("用户信息-数据库去重id之后的个数 = " + dbUserSecCodeS.size());

                    //2：拿出内存中的用户 id
                    List<String> memoryUserSecCodeS = new ArrayList<>();
                    // This is the live application map, so the puts below change the data other
                    // code reads.
                    Map<String, User> memoryUsers = BaseApplication.Companion.getAllUsersByCards();
                    Log.e(TAG,"-----> 开始内存和数据库数据校验-用户信息-内存数据个数 = " + memoryUsers.size());
                    ShowLogByEventUtil.INSTANCE.showLog("用户信息-内存数据个数 = " + memoryUsers.size());
                    for (Map.Entry<String, User> userD : memoryUsers.entrySet()) {
                        if(!memoryUserSecCodeS.contains(userD.getKey())){
                            memoryUserSecCodeS.add(userD.getKey());
                        }
                    }

                    /**
                     *3：判断
                     * 是否有内存中没有但是 db 中有的
                     *
                     */
                    boolean no_Changed = true;
                    // For each database id, a user is added when memory has no such key, or when
                    // the key maps to null. Non-null memory entries are never overwritten, and ids
                    // found only in memory are never removed.
                    for (String dbUserId: dbUserSecCodeS ){
                        if(!memoryUserSecCodeS.contains(dbUserId)){
                            User user = dbUserSecCodeHashMap.get(dbUserId);
                            if(user != null){
                                ShowLogByEventUtil.INSTANCE.showLog("用户信息-内存没有的添加到内存 Id= " + dbUserId);
                                Log.e(TAG,"-----> 开始内存和数据库数据校验-用户信息-内存没有的添加到内存 Id= " + dbUserId);
                                // The copy placed in memory has its face feature set to an empty
                                // byte array, not the stored value.
                                user.setFaceFeature(new byte[0]);
                                BaseApplication.Companion.getAllUsersByCards().put(dbUserId,user);
                                no_Changed = false;
                            }
                        }else{
                            //内存中有此 id 再判断对应的用户是否为空
                            if(memoryUsers.get(dbUserId) == null){
                                User user = dbUserSecCodeHashMap.get(dbUserId);
                                if(user != null){
                                    Log.e(TAG,"-----> 开始内存和数据库数据校验-用户信息-内存 Id= " + dbUserId + " 此用户未空 再次添加");
                                    user.setFaceFeature(new byte[0]);
                                    BaseApplication.Companion.getAllUsersByCards().put(dbUserId,user);
                                    no_Changed = false;
                                }
                            }
                        }
                    }
                    // The flag stays true only if no put happened for any id.
                    if(no_Changed){
                        Log.e(TAG,"-----> 开始内存和数据库数据校验-用户信息-结束流程 一致");
                        ShowLogByEventUtil.INSTANCE.showLog("用户信息-结束流程 一致 ");
                    }else{
                        Log.e(TAG,"-----> 开始内存和数据库数据校验-用户信息-结束流程 不一致 已处理好数据");
                        ShowLogByEventUtil.INSTANCE.showLog("用户信息-结束流程 不一致 已处理好数据 ");
                    }

                }else{
                    Log.e(TAG,"-----> 开始内存和数据库数据校验-用户信息-数据库中数据个数 = 0");
                    ShowLogByEventUtil.INSTANCE.showLog("用户信息-数据库中数据个数 = 0 ");
                }


                // Mirrors the user section, keyed by cpuNo instead of userId.
                if(cardUsers != null && cardUsers.size() > 0){
                    //1：拿出 cpuNo 和 用户的映射关系对 id：[User]
                    List<String> dbUserCpuNoS = new ArrayList<>();
                    HashMap<String,CardUser> dbUserCpuNoHashMap = new HashMap<>();

                    Log.e(TAG,"-----> 开始内存和数据库数据校验-卡号信息-数据库中数据个数 = " + cardUsers.size());
                    ShowLogByEventUtil.INSTANCE.showLog("卡号信息-数据库中数据个数 = " + cardUsers.size());
                    for (CardUser user:cardUsers){
                        // Rows whose cpuNo is null or empty are skipped; duplicates keep their
                        // first row. For cpuNo values "", X, X the list is [X].
                        if(!TextUtils.isEmpty(user.getCpuNo()) && !dbUserCpuNoS.contains(user.getCpuNo())){
                            dbUserCpuNoS.add(user.getCpuNo());
                            dbUserCpuNoHashMap.put(user.getCpuNo(),user);
                        }
                    }


                    //2：拿出内存中的 cpuNo 关系对
                    List<String> memoryUserCpuNoS = new ArrayList<>();
                    Map<String, CardUser> memoryCards = BaseApplication.Companion.getAllCards();
                    ShowLogByEventUtil.INSTANCE.showLog("卡号信息-内存数据个数 = " + memoryCards.size());
                    Log.e(TAG,"-----> 开始内存和数据库数据校验-卡号信息-内存数据个数 = " + memoryCards.size());
                    for (Map.Entry<String, CardUser> userD : memoryCards.entrySet()) {
                        // Empty keys in memory are ignored, so they can never match a database
                        // cpuNo.
                        if(!TextUtils.isEmpty(userD.getKey()) &&!memoryUserCpuNoS.contains(userD.getKey())){
                            memoryUserCpuNoS.add(userD.getKey());
                        }
                    }

                    /**
                     *3：判断
                     * 是否有内存中没有但是 db 中有的
                     */
                    boolean no_CardChanged = true;
                    // Same rule as for users: add a card when its key is missing or maps to null.
                    // Card objects are stored unchanged.
                    for (String dbUserCpu: dbUserCpuNoS){
                        if(!memoryUserCpuNoS.contains(dbUserCpu)){
                            CardUser newcard = dbUserCpuNoHashMap.get(dbUserCpu);
                            if(newcard != null){
                                ShowLogByEventUtil.INSTANCE.showLog("卡号信息-内存没有的添加到内存 cpuNo= " + dbUserCpu);

                                Log.e(TAG,"-----> 开始内存和数据库数据校验-卡号信息-内存没有的添加到内存 cpuNo= " + dbUserCpu);
                                BaseApplication.Companion.getAllCards().put(dbUserCpu,newcard);
                                no_CardChanged = false;
                            }
                        }else{
                            if(memoryCards.get(dbUserCpu) == null){
                                CardUser cardUser = dbUserCpuNoHashMap.get(dbUserCpu);
                                if(cardUser != null){
                                    Log.e(TAG,"-----> 开始内存和数据库数据校验-卡号信息-内存 cpuNo= " + dbUserCpu + " 未空 再次添加");

                                    BaseApplication.Companion.getAllCards().put(dbUserCpu,cardUser);
                                    no_CardChanged = false;
                                }
                            }
                        }
                    }

                    if(no_CardChanged){
                        ShowLogByEventUtil.INSTANCE.showLog("卡号信息-结束流程 一致" );
                        Log.e(TAG,"-----> 开始内存和数据库数据校验-卡号信息-结束流程 一致");
                    }else{
                        ShowLogByEventUtil.INSTANCE.showLog("卡号信息-结束流程 不一致" );
                        Log.e(TAG,"-----> 开始内存和数据库数据校验-卡号信息-结束流程 不一致 已处理好数据");
                    }

                }else{
                    Log.e(TAG,"-----> 开始内存和数据库数据校验-卡号信息-数据库中数据个数 = 0");
                    ShowLogByEventUtil.INSTANCE.showLog("卡号信息-结束流程 数据库中数据个数 = 0"  );
                }

                // The elapsed time is computed separately for each log line, so the two numbers
                // may differ slightly.
                Log.e(TAG,"-----> 开始内存和数据库数据校验-整体-耗时 = " + (System.currentTimeMillis() - newT) + " 毫秒");
                ShowLogByEventUtil.INSTANCE.showLog("开始内存和数据库数据校验-整体-耗时 = "+(System.currentTimeMillis() - newT)+" 毫秒");
            }
        }catch (Exception e){
            // An exception ends the rest of the pass; if it happens in the user section, the card
            // section is skipped. Puts already made stay in memory.
            Log.e(TAG,"-----> 开始内存和数据库数据校验 - 报错了-");
            ShowLogByEventUtil.INSTANCE.showLog("开始内存和数据库数据校验 - 报错了");
        }
    }


    /**
     * 关闭数据校验定时器
     */
    public void stop(){
        // The null check covers calls made before any timer has been subscribed.
        if(checkDbDisposable != null && !checkDbDisposable.isDisposed()){
            checkDbDisposable.dispose();
        }

    }

    /**
     * Cancels both timers; a later init starts them again.
     */
    public void release() {
        stop();
        stopUpStatus();
    }

    /**
     * Cancels only the attendance cleanup timer and leaves the database check running.
     */
    public void stopUpStatus(){
        if(checkYesterdayDisposable != null && !checkYesterdayDisposable.isDisposed()){
            checkYesterdayDisposable.dispose();
        }
    }

}
