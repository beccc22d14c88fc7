/*
 * Prepares offline speech-synthesis data files by copying them from the app's assets into a
 * temporary directory and exposing the copied paths. The constructor resolves that directory, then
 * picks a voice model by a one-letter mode. The shared text data file and the chosen model file
 * are copied, and their destination paths become the values returned by the two getters.
 */
package com.oblenix.terminal_base.utils.baidutts;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

public class OfflineResource implements IOfflineResourceConst {

    private String modelFilename;
    private String textFilename;
    private AssetManager assets;
    private String destPath;
    /**
     * Keyed by asset file name; a missing or false entry makes the copy overwrite any existing
     * file.
     */
    private static HashMap<String, Boolean> mapInitied = new HashMap<String, Boolean>();//是否已经复制过了


    public String getModelFilename() {
        return modelFilename;
    }

    public String getTextFilename() {
        return textFilename;
    }

    /**
     * 初始化的时候指定语音模型
     *
     * @param mode 语音模型选项
     */
    public OfflineResource(Context context, String mode) throws IOException {
        // Using the application context ties asset access and directory creation to the app rather
        // than to the caller.
        context = context.getApplicationContext();
        assets = context.getApplicationContext().getAssets();
        destPath = FileUtil.createTmpDir(context);
        setOfflineVoiceType(mode);
    }

    public void setOfflineVoiceType(String offlineVoice) throws IOException {
        String lvModelFilename;
        if ("M".equals(offlineVoice)) {
            lvModelFilename = "bd_etts_common_speech_m15_mand_eng_high_am-mgc_v3.6.0_20190117.dat";
        } else if ("F".equals(offlineVoice)) {
            lvModelFilename = "bd_etts_common_speech_f7_mand_eng_high_am-mgc_v3.6.0_20190117.dat";
        } else if ("X".equals(offlineVoice)) {
            lvModelFilename = "bd_etts_common_speech_yyjw_mand_eng_high_am-mgc_v3.6.0_20190117.dat";
        } else if ("Y".equals(offlineVoice)) {
            lvModelFilename = "bd_etts_common_speech_as_mand_eng_high_am-mgc_v3.6.0_20190117.dat";
        } else if ("Q".equals(offlineVoice)) {
            lvModelFilename = "bd_etts_common_speech_f12_mand_eng_high_am-emph24k_v3.6.0_20191108.dat";
        } else if ("L".equals(offlineVoice)) {
            lvModelFilename = "bd_etts_common_speech_f17_mand_eng_high_am-emph24k_v3.6.0_20191108.dat";
        } else {
            // Any mode other than M, F, X, Y, Q or L throws here before anything is copied,
            // leaving both paths as they were.
            throw new RuntimeException("voice type is not in list");
        }
        textFilename = copyAssetsFile("bd_etts_common_text_txt_all_mand_eng_middle_big_v3.4.2_20210319.dat");
        modelFilename = copyAssetsFile(lvModelFilename);
    }


    /**
     * 将sample工程需要的资源文件拷贝到临时目录
     */
    private String copyAssetsFile(String from) throws IOException {
        // For example, an asset named a.dat is copied to destPath/a.dat, and that path is
        // returned.
        String to = destPath + "/" + from;
        Boolean lvInited = mapInitied.get(from);
        boolean isCover = (lvInited == null || !lvInited);

        FileUtil.copyFromAssets(assets, from, to, isCover);

        Log.i("ContentValues", "文件复制成功："+to);
        return to;
    }

}
