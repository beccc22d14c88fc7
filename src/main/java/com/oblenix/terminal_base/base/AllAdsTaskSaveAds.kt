/*
 * Callback for synced ads: it upserts each ad into the local LitePal database, matching existing
 * rows by ad_id.
 */
package com.oblenix.terminal_base.base

import com.oblenix.terminal_base.bean.AdsBean

object AllAdsTaskSaveAds : (List<AdsBean>) -> Unit {

    override fun invoke(ads: List<AdsBean>) {   //同步广告回调
        if (ads.isNotEmpty()) {
            for (ad in ads) {   //保存广告信息
                ad.saveOrUpdate("ad_id=?", ad.ad_id)
            }
        }
    }
}
