/*
 * Periodically counts local LitePal records and publishes the totals as a CountBean on
 * BaseApplication. init calls stop to cancel any earlier timer, then starts an interval that ticks
 * on the main thread and runs synStatus unless isUpdate is set. synStatus sets isUpdate, queries
 * and counts on an io thread, stores the bean, and clears the flag. The observer's error and
 * completion paths also clear it. isUpdate is therefore shared between main-thread ticks and the
 * io-thread worker.
 */
package com.oblenix.terminal_no_face;

import com.oblenix.terminal_base.application.BaseApplication;
import com.oblenix.terminal_base.bean.AttendanceInfoBean;
import com.oblenix.terminal_base.bean.CardUser;
import com.oblenix.terminal_base.bean.CountBean;
import com.oblenix.terminal_base.bean.User;
import com.oblenix.terminal_base.utils.apputils.AppUtils;
import com.oblenix.terminal_base.utils.prefs.PrefsHelper;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.litepal.LitePal;

/**
 * 定时统计并更新设备的状态信息
 */
public class KeyStatusManager {

    private final String TAG = "-KeyStatusManager-";
    /**
     * Volatile so that a thread reading the instance outside the lock in getInstance sees a fully
     * constructed object.
     */
    private static volatile KeyStatusManager instance;
    /**
     * Holds the interval subscription, set in onSubscribe and disposed by stop.
     */
    private Disposable disposable;

    /**
     * 是否正在更新状态信息
     */
    private boolean isUpdate = false;

    /**
     * Double-checked locking: the outer check skips the lock once created, and the inner check
     * stops two racing threads from each building an instance.
     */
    public static KeyStatusManager getInstance() {
        if (instance == null) {
            synchronized (KeyStatusManager.class) {
                if (instance == null) {
                    instance = new KeyStatusManager();
                }
            }
        }
        return instance;
    }

    public void init() {
        // Cancelling first means a second init call replaces the running timer rather than adding
        // a parallel one.
        stop();
        // The first tick fires immediately, then every 20 seconds (0s, 20s, 40s, ...).
        Observable.interval(0, 20, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        // A tick that arrives while a count is still running is dropped rather
                        // than queued, so counts never overlap.
                        if (!isUpdate) {
                            synStatus();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }


                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * 更新设备的状态信息
     */
    private void synStatus() {
        isUpdate = true;
        Observable.<CountBean>create(emitter -> {
            CountBean countBean = new CountBean();
            List<User> list = LitePal.findAll(User.class);
            List<String> studentIds = new ArrayList<>();
            List<String> teacherIds = new ArrayList<>();
            List<String> parentIds = new ArrayList<>();
            if (list != null && !list.isEmpty()) {
                for (User user : list) {
                    // A type of 1 counts as a teacher unless isOnJob is 2. Every other type feeds
                    // the student and parent totals.
                    if (user.getType() == 1) {
                        // The contains checks make each total count distinct IDs, so two User rows
                        // sharing one userId add one teacher.
                        if (!teacherIds.contains(user.getUserId()) && user.isOnJob() != 2) {
                            teacherIds.add(user.getUserId());
                        }
                    } else {
                        if (!studentIds.contains(user.getUserId()) && user.getStudentStatus() == 1) {
                            studentIds.add(user.getUserId());
                        }

                        // A parentId is counted whatever the studentStatus, and a null parentId
                        // counts as one distinct entry.
                        if (!parentIds.contains(user.getParentId())) {
                            parentIds.add(user.getParentId());
                        }

                    }
                }
            }

            countBean.isBind = PrefsHelper.INSTANCE.getConfig().isBind();
            countBean.mac = AppUtils.Companion.getCPUSerial();

            List<CardUser> cardUsers = LitePal.where("status=?", "1").find(CardUser.class);
            // Stays "0" when the query returns null or empty. Otherwise it holds the row count as
            // text, so three cards with status 1 give "3".
            countBean.cardNum = "0";
            if (cardUsers != null && !cardUsers.isEmpty()) {
                countBean.cardNum = cardUsers.size() + "";
            }

            countBean.studentCount = studentIds.size() + "";

            List<AttendanceInfoBean> allUnUpload = LitePal.where("isUpload=?", "0").find(AttendanceInfoBean.class);
            countBean.recordUnUpload = allUnUpload.size();

            countBean.teacherCount = teacherIds.size() + "";

            countBean.parentCount = parentIds.size() + "";

            // The bean is published here, on the io thread, before it is emitted.
            BaseApplication.Companion.setCountBean(countBean);

            isUpdate = false;

            emitter.onNext(countBean);


        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<CountBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(CountBean countBean) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed count lets the next tick count again.
                        isUpdate = false;
                    }

                    @Override
                    public void onComplete() {
                        isUpdate = false;
                    }
                });
    }

    private void refresh() {
        if (isUpdate) {
            synStatus();
        }
    }

    /**
     * Only the interval timer is cancelled. A count already running in synStatus is held in a
     * separate subscription and is not stored, so it still finishes.
     */
    public void stop() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
}
