/*
 * Turns an ad article into one HTML page for display. It pulls image URLs out of the article's
 * HTML content, replaces each one that has a matching file under DataConstants.ads_Path with an
 * inline base64 data URI, and wraps the title and content in a fixed page with styles and an
 * auto-scroll script. changeArticleImgToBase64 calls getImgListFromTextContent and edits the
 * AdsBean it is given in place. JointHtml reads only title and content, so running it after the
 * base64 step puts the local images into the page. Nothing is kept between calls.
 */
package com.oblenix.terminal_base.utils.adsUtils

import android.util.Base64
import com.oblenix.terminal_base.bean.AdsBean
import com.oblenix.terminal_base.utils.dataConstants.DataConstants
import java.io.File
import java.util.regex.Pattern
import timber.log.Timber

/**
 * Holds no fields. Each function works only from its arguments, and changeArticleImgToBase64 also
 * reads files under DataConstants.ads_Path.
 */
object adsUtils {
    /**
       拼接html
        */
    fun JointHtml(article: AdsBean) : String{
        // Title and content are inserted as-is, so both are read as markup. About 450 ms after
        // load, the script copies textarea1's HTML into textarea2, so the copy sits right below
        // the original inside the 1100px-high textareaBox. If the content is taller than 1150px,
        // the box scrolls down 1px every 10 ms. When scrollTop reaches textarea1's height, the
        // copy fills the view exactly as the original did, so scrollTop resets to 0 without a
        // visible jump and test.articleChange() is called. Shorter content hides the copy instead,
        // and articleChange is called once after 10 seconds.
        return "\n" +
                "<!DOCTYPE html>\n" +
                "<html>\n" +
                "\t<head>\n" +
                "\t\t<meta charset=\"utf-8\">\n" +
                "\t\t<title>\n" +
                "        <link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/test.css\"/>\n" +
                "        </title>\n" +
                "\t\t<style>\n" +
                "\t\t\tbody{\n" +
                "             font-size: 35px !important;\n" +
                "             }\n" +
                "             img{\n" +
                "              width: 1050px !important;\n" +
                "             }\n" +
                "\t\t\t#machine{\n" +
                "\t\t\t\twidth: 1050px;\n" +
                "\t\t\t\theight: 100%;\n" +
                "\t\t\t\toverflow: hidden;\n" +
                "\t\t\t\tborder-radius: 20px;\n" +
                "\t\t\t\tbackground-size: 100%;\n" +
                "\t\t\t}\n" +
                "\t\t\t.machine-content{\n" +
                "\t\t\t\twidth: 98%;\n" +
                "\t\t\t\tmargin: 0 auto;\n" +
                "\t\t\t}\n" +
                "\t\t\t.header-title{\n" +
                "\t\t\t\tfont-size: 10px;\n" +
                "\t\t\t\tcolor: #a6b6ac;\n" +
                "\t\t\t\t}\n" +
                "\t\t\t\t.announcement{\n" +
                "\t\t\t\t\twidth: 100%;\n" +
                "\t\t\t\t\toverflow: hidden;\n" +
                "\t\t\t\t\tcolor: #fff;\n" +
                "\t\t\t\t}\n" +
                "                .fr-emoticon-img {\n" +
                "                    display: inline-block;\n" +
                "                    width: 35px;\n" +
                "                    height: 35px;\n" +
                "                    background-repeat: no-repeat!important;\n" +
                "                    background-size: cover!important;\n" +
                "                  }\n" +
                "\t\t\t\t.announcement-title{\n" +
                "\t\t\t\t\ttext-align: center;\n" +
                "\t\t\t\t\t\tcolor: #035936;\n" +
                "\t\t\t\t\t\tfont-size: 50px;\n" +
                "\t\t\t\t\t\tfont-weight: bold;\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t.announcement-content{\n" +
                "\t\t\t\t\twidth: 100%;\n" +
                "\t\t\t\t\tcolor: #146948;\n" +
                "\t\t\t\t\t\tborder: none;\n" +
                "\t\t\t\t\t\toutline: none;\n" +
                "\t\t\t\t\t\tresize: none;\n" +
                "\t\t\t\t\t\toverflow: hidden;\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t\t.textarea-box{\n" +
                "\t\t\t\t\t\toverflow: hidden;\n" +
                "\t\t\t\t\t\tposition: relative;\n" +
                "\t\t\t\t\t\theight:1100px;\n" +
                "\t\t\t\t\t\twidth: 98%;\n" +
                "\t\t\t\t\t}\n" +
                "\t\t</style>\n" +
                "\n" +
                "\t</head>\n" +
                "\n" +
                "\t<body>\n" +
                "\n" +
                "\t\t<div id=\"machine\">\n" +
                "\t\t\t<div class=\"machine-content\">\n" +
                "\t\t\t\t<div class=\"announcement\">\n" +
                "\t\t\t\t\t<div class=\"announcement-title\">\n" +
                "\t\t\t\t\t\t${article.title}\n" +
                "\t\t\t\t\t</div>\n" +
                "                <div class=\"quill-editor\">\n" +
                "\t\t\t\t\t<div class=\"textarea-box\" id=\"textareaBox\">\n" +
                "\t\t\t\t\t\t<div class=\"announcement-content\" id=\"textarea1\">\n" +
                "\t\t\t\t\t\t\t${article.content}\n" +
                "\t\t\t\t\t\t</div>\n" +
                "\t\t\t\t\t\t<div class=\"announcement-content\" id=\"textarea2\"></div>\n" +
                "\t\t\t\t\t</div>\n" +
                "\t\t\t\t</div>\n" +
                "\t\t\t</div>\n" +
                "\t\t</div>\n" +
                "</div>\n" +
                "\t</body>\n" +
                "</html>\n" +
                "<script type=\"text/javascript\">\n" +
                "\tvar timer;\n" +
                "\n" +
                "\tfunction a() {\n" +
                "\t\tvar oBox = document.getElementById('textareaBox');\n" +
                "\t\tvar oTextarea1 = document.getElementById('textarea1');\n" +
                "\t\tvar oTextarea2 = document.getElementById('textarea2');\n" +
                "\n" +
                "\t\toTextarea2.innerHTML = oTextarea1.innerHTML;\n" +
                "\n" +
                "\t\tfunction scrollup() {\n" +
                "\t\t\tif (oBox.scrollTop >= oTextarea1.offsetHeight) { //滚动条距离顶部的值恰好等于list1的高度时，达到滚动临界点，此时将让scrollTop=0,让list1回到初始位置，实现无缝滚动\n" +
                "\t\t\t\toBox.scrollTop = 0;\n" +
                "\t\t\t\tconsole.log('滚动到顶部了');\n" +
                "\t\t\t\ttest.articleChange();\n" +
                "\t\t\t} else {\n" +
                "\t\t\t\toBox.scrollTop++;\n" +
                "\t\t\t}\n" +
                "\t\t}\n" +
                "\t\tvar oH = oTextarea1.scrollHeight;\n" +
                "\t\tif (oH > 1150) {\n" +
                "\t\t\ttimer = setInterval(scrollup, 10)\n" +
                "\t\t} else {\n" +
                "\t\t\toTextarea2.style.display = 'none';\n" +
                "\t\t\tsetTimeout(function() {\n" +
                "\t\t\t\ttest.articleChange();\n" +
                "\t\t\t}, 10000)\n" +
                "\t\t}\n" +
                "\t}\n" +
                "\tsetTimeout(function() {\n" +
                "\t\ta();\n" +
                "\t}, 450)\n" +
                "\n" +
                "\t// 高度自适应\n" +
                "\tvar autoTextarea = function(elem, extra, maxHeight) {\n" +
                "\t\textra = extra || 0;\n" +
                "\t\tvar isFirefox = !!document.getBoxObjectFor || 'mozInnerScreenX' in window,\n" +
                "\t\t\tisOpera = !!window.opera && !!window.opera.toString().indexOf('Opera'),\n" +
                "\t\t\taddEvent = function(type, callback) {\n" +
                "\t\t\t\telem.addEventListener ?\n" +
                "\t\t\t\t\telem.addEventListener(type, callback, false) :\n" +
                "\t\t\t\t\telem.attachEvent('on' + type, callback);\n" +
                "\t\t\t},\n" +
                "\t\t\tgetStyle = elem.currentStyle ? function(name) {\n" +
                "\t\t\t\tvar val = elem.currentStyle[name];\n" +
                "\n" +
                "\t\t\t\tif (name === 'height' && val.search(/px/i) !== 1) {\n" +
                "\t\t\t\t\tvar rect = elem.getBoundingClientRect();\n" +
                "\t\t\t\t\treturn rect.bottom - rect.top -\n" +
                "\t\t\t\t\t\tparseFloat(getStyle('paddingTop')) -\n" +
                "\t\t\t\t\t\tparseFloat(getStyle('paddingBottom')) + 'px';\n" +
                "\t\t\t\t};\n" +
                "\n" +
                "\t\t\t\treturn val;\n" +
                "\t\t\t} : function(name) {\n" +
                "\t\t\t\treturn getComputedStyle(elem, null)[name];\n" +
                "\t\t\t},\n" +
                "\t\t\tminHeight = parseFloat(getStyle('height'));\n" +
                "\n" +
                "\t\telem.style.resize = 'none';\n" +
                "\n" +
                "\t\tvar change = function() {\n" +
                "\t\t\tvar scrollTop, height,\n" +
                "\t\t\t\tpadding = 0,\n" +
                "\t\t\t\tstyle = elem.style;\n" +
                "\n" +
                "\t\t\tif (elem._length === elem.value.length) return;\n" +
                "\t\t\telem._length = elem.value.length;\n" +
                "\n" +
                "\t\t\tif (!isFirefox && !isOpera) {\n" +
                "\t\t\t\tpadding = parseInt(getStyle('paddingTop')) + parseInt(getStyle('paddingBottom'));\n" +
                "\t\t\t};\n" +
                "\t\t\tscrollTop = document.body.scrollTop || document.documentElement.scrollTop;\n" +
                "\n" +
                "\t\t\telem.style.height = minHeight + 'px';\n" +
                "\t\t\tif (elem.scrollHeight > minHeight) {\n" +
                "\t\t\t\tif (maxHeight && elem.scrollHeight > maxHeight) {\n" +
                "\t\t\t\t\theight = maxHeight - padding;\n" +
                "\t\t\t\t\tstyle.overflowY = 'auto';\n" +
                "\t\t\t\t} else {\n" +
                "\t\t\t\t\theight = elem.scrollHeight - padding;\n" +
                "\t\t\t\t\tstyle.overflowY = 'hidden';\n" +
                "\t\t\t\t};\n" +
                "\t\t\t\tstyle.height = height + extra + 'px';\n" +
                "\t\t\t\tscrollTop += parseInt(style.height) - elem.currHeight;\n" +
                "\t\t\t\tdocument.body.scrollTop = scrollTop;\n" +
                "\t\t\t\tdocument.documentElement.scrollTop = scrollTop;\n" +
                "\t\t\t\telem.currHeight = parseInt(style.height);\n" +
                "\t\t\t};\n" +
                "\t\t};\n" +
                "\n" +
                "\t\taddEvent('propertychange', change);\n" +
                "\t\taddEvent('input', change);\n" +
                "\t\taddEvent('focus', change);\n" +
                "\t\tchange();\n" +
                "\t};\n" +
                "</script>\n" +
                "\n"
    }

    fun getImgListFromTextContent(textContent:String):MutableList<String>{
        val pattern: Pattern = Pattern.compile("https://file.imagehost.example/.*?[?=\"]")
        val matcher = pattern.matcher(textContent)
        val imgList = mutableListOf<String>()
        while (matcher.find()) {
            // replaceAfter keeps text up to and including the first ");". If there is none, the
            // string comes back unchanged.
            val trimmed = matcher.group().replaceAfter(");", "")
            imgList.add(trimmed.replace("\"", ""))
        }
        // Matches lazily from "<img" up to the last character before the first spot where any
        // character is followed by '>'. For <img src="a.png" />, the match ends just before "/>".
        val pattern2 = Pattern.compile("<img.*?(?=.>)")
        val matcher2 = pattern2.matcher(textContent)
        while (matcher2.find()) {
            val pattern3 = Pattern.compile("src=\".*?(?=\")")
            // Backslashes are stripped so that escaped quotes such as \" become plain quotes that
            // the src pattern can find.
            val matcher3 = pattern3.matcher(matcher2.group().replace("\\", ""))
            while (matcher3.find()) {
                // Dropping the four characters of "src=" leaves the opening quote, for example
                // "a.png. That quote is removed when the URL is added, giving a.png.
                val s = matcher3.group().substring(4)
                val replaceAfter = s.replaceAfter(");", "")
                if (!replaceAfter.startsWith("https://file.imagehost.example")&&!replaceAfter.startsWith("/img/antiTheftChain.png")){
                    imgList.add(replaceAfter.replace("\"", ""))
                }
            }
        }

        // Each match runs from "background-image: url" up to, but not including, the next ';'. Two
        // patterns then pull URLs out of it.
        val pattern4 = Pattern.compile("background-image: url.*?(?=;)")
        val matcher4 = pattern4.matcher(textContent)
        while (matcher4.find()) {
            val pattern5 = Pattern.compile("http.*?(?=\\))")
            val matcher5 = pattern5.matcher(matcher4.group().replace("\\", ""))
            while (matcher5.find()) {
                // Putting "http" back in front of substring(4) restores the match as found.
                val s ="http"+ matcher5.group().substring(4).replaceAfter(");", "")
                if (!s.startsWith("https://file.imagehost.example")&&!s.startsWith("/img/antiTheftChain.png")){
                imgList.add(s.replace("\"", "")) }
            }
            val pattern6 = Pattern.compile("http.*?(?=\\?)")
            val matcher6 = pattern6.matcher(matcher4.group().replace("\\", ""))
            while (matcher6.find()) {
                val s ="http"+ matcher6.group().substring(4).replaceAfter(");", "")
                if (!s.startsWith("https://file.imagehost.example")&&!s.startsWith("/img/antiTheftChain.png")){
                    imgList.add(s.replace("\"", "")) }
            }
        }
        // Duplicates from the three passes are dropped by going through a HashSet. The same list
        // object is then refilled, so the returned order follows the set, not the order in the
        // text.
        val hashSet = HashSet(imgList)
        imgList.clear()
        imgList.addAll(hashSet)
        return imgList
    }

    /**
     * 替换信息圈的样式和图片为base64
    */
    fun changeArticleImgToBase64(article:AdsBean):AdsBean{

        // Edits accumulate in this copy of the content and are written back to the article only
        // once, after all images are handled.
        var articleContent = article.content



        getImgListFromTextContent(articleContent).forEach {
            val netImgUrl = it.replaceAfter("jpg","")
            Timber.e("网址:$netImgUrl")
            val imgFileName = netImgUrl.split("/")[netImgUrl.split("/").size - 1]
            Timber.e("图片保存命名$imgFileName")
            val imgFile = File(DataConstants.ads_Path, imgFileName)
            // URLs with no saved file are skipped and stay as network links in the content.
            if (imgFile.exists()) {
                val base64  = Base64.encodeToString(imgFile.readBytes(),Base64.DEFAULT)
                // Base64.DEFAULT output contains line breaks. On each hit, "_big", "_small" and
                // "_thumbnail" are first removed from the whole content, and only then is every
                // occurrence of netImgUrl replaced by a data URI labelled image/png.
                articleContent = articleContent.replace("_big","").replace("_small","").replace("_thumbnail","").replace(netImgUrl,"data:image/png;base64,$base64")

            }
        }

        // The passed AdsBean is changed in place. With no URLs found, or no saved files, its
        // content is set back to the same text.
        article.content = articleContent

        

        // This is the same object the caller passed in, not a copy.
        return article
    }
}
