/*
 * Runs endless background loops that read stored ads through LitePal, keep those inside their date
 * window, delete those whose end time has passed, and hand the result to a caller-supplied
 * callback for text, picture or web display. Each play function starts its loop on a new
 * single-thread context in GlobalScope, and destroy stops them all. For text and pictures, the
 * string "1" is sent in place of content when there is nothing to show.
 */
package com.oblenix.terminal_base.utils.adsUtils

import com.oblenix.terminal_base.bean.AdsBean
import com.oblenix.terminal_base.utils.otherUtil.DateUtils
import com.google.gson.Gson
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import org.litepal.LitePal

/**
 * Each play function stores its loop's Job here so that destroy can cancel it; the loop's own thread
 * is closed when its Job ends.
 */
object PlayAds {
    var textAdsJob: Job?=null
    var picAdsJob: Job?=null
    var videoAdsJob: Job?=null
    var webAdsJob: Job?=null

    /**
     * Sends the text of every in-window ad of type 3 as one concatenated string, repeating once a
     * minute.
     */
    fun playTextAds(play: (String) -> Unit) {
        val context = newSingleThreadContext("showTextAdsTask")
        textAdsJob=GlobalScope.launch(context) {
            while (true){
                // Rows with status 2 are excluded by the query itself.
                var list =LitePal.where("status!=2  and type=3").find(AdsBean::class.java)
                if (list.isNotEmpty()) {
                    val buffer = StringBuffer("")
                    for (it in list) {
                        val isShow = DateUtils.checkArticleDate(it.begin_time, it.end_time)
                        if (!isShow && DateUtils.checkEndTimeDate(it.end_time)) {
                            // As in the picture and web loops, only an ad whose end has passed is
                            // deleted; one that has not begun yet waits for its window.
                            LitePal.deleteAll(AdsBean::class.java, "ad_id=?", it.ad_id)
                        }
                        if (isShow) {
                            // The trailing run of spaces separates consecutive ads in the joined
                            // string. If rows exist but none is in its window, the callback gets
                            // an empty string rather than "1".
                            buffer.append(it.content + "                              ")
                        }
                    }
                    play.invoke(buffer.toString())
                    delay(1000 * 60)
                }else{
                    play.invoke("1")
                    delay(1000L*60)
                }
            }
        }
        // The handler runs when the loop ends, including cancellation by destroy, so the dedicated
        // thread is released.
        textAdsJob?.invokeOnCompletion { context.close() }
    }

    fun playStandTv() {
    }

    /**
     * Shows the pictures of each in-window ad of type 1 in turn, one picture per callback.
     */
    fun playStandPicAds(play: (String) -> Unit) {
        val context = newSingleThreadContext("showPicAdsTask")
        picAdsJob=GlobalScope.launch(context) {
            while (true){
                var list =LitePal.where("type=1 and status!=2").find(AdsBean::class.java)
                if(list.isNotEmpty()) {
                    // A first pass keeps only ads that are in their window and whose ad_url parses
                    // as a non-empty JSON list.
                    var adsList=ArrayList<AdsBean>()
                    for (it in list) {
                        val isShow = DateUtils.checkArticleDate(it.begin_time, it.end_time)
                        if (isShow) {
                            val picList = Gson().fromJson(it.ad_url, List::class.java)
                            if (picList != null && picList.isNotEmpty()) {
                                adsList.add(it)
                            }
                        }
                    }
                    if(adsList.isNotEmpty()) {
                        for (it in adsList) {
                            // The window is checked again because the per-picture delays of
                            // earlier ads can carry the clock past an ad's end.
                            val isShow = DateUtils.checkArticleDate(it.begin_time, it.end_time)
                            if (isShow) {
                                val picList = Gson().fromJson(it.ad_url, List::class.java)
                                if (picList != null && picList.isNotEmpty()) {
                                    for (i in picList) {
                                        play.invoke(i.toString())
                                        // playTime is in seconds per picture. For example, an ad
                                        // with 3 pictures and playTime 5 occupies 15 seconds.
                                        delay(1000L * it.playTime)
                                    }
                                } else {
                                    LitePal.deleteAll(AdsBean::class.java, "ad_id=?", it.ad_id)
                                }
                            } else {
                                // An ad that left its window is deleted only if its end has
                                // passed. Either way, "1" is sent and the loop pauses a minute
                                // before the next ad.
                                val isDelete = DateUtils.checkEndTimeDate(it.end_time)
                                if (isDelete) {
                                    LitePal.deleteAll(AdsBean::class.java, "ad_id=?", it.ad_id)
                                }
                                play.invoke("1")
                                delay(1000L * 60)
                            }
                        }
                    }else{
                        play.invoke("1")
                        delay(1000L*60)
                    }
                }else{
                    play.invoke("1")
                    delay(1000L*60)
                }
            }

        }
        picAdsJob?.invokeOnCompletion { context.close() }
    }

    /**
     * Passes the list of in-window ads of type 4 that do not have status 2 to the callback,
     * possibly empty.
     */
    fun playStandWebAds(play: (List<AdsBean>) -> Unit) {
        val context = newSingleThreadContext("showWebAdsTask")
        webAdsJob=GlobalScope.launch(context) {
            while (true){
                var list =LitePal.where("type=4").find(AdsBean::class.java)
                var adList=ArrayList<AdsBean>()
                if(list.isNotEmpty()) {
                    for (it in list) {
                        val isShow = DateUtils.checkArticleDate(it.begin_time, it.end_time)
                        // Status is tested here rather than in the query, so an ended row with
                        // status 2 still reaches the delete branch.
                        if (isShow&& it.status!=2) {
                            adList.add(it)
                        }else{
                            val isDelete = DateUtils.checkEndTimeDate(it.end_time)
                            if (isDelete) {
                                LitePal.deleteAll(AdsBean::class.java, "ad_id=?", it.ad_id)
                            }
                        }
                    }
                }
                play.invoke(adList)
                // one minute per stored ad, at least one minute
                delay(1000L * 60*if(list.size==0){
                    1
                }else{
                    list.size
                })
            }
        }
        webAdsJob?.invokeOnCompletion { context.close() }
    }
    /**
     * Cancellation takes effect at the loops' delay calls, and each Job's completion handler then
     * closes its thread.
     */
    fun destroy(){
        textAdsJob?.cancel()
        picAdsJob?.cancel()
        videoAdsJob?.cancel()
        webAdsJob?.cancel()
    }
}
