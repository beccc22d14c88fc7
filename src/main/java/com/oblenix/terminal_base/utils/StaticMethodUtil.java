package com.oblenix.terminal_base.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.UUID;

public class StaticMethodUtil {
    /**
     * 获取 3aConfig 文件夹下的 txt 文件名 没有则按参数创建
     * */
    public static String getLogFile(String logFileUrl) {
        // Returns a file name, never a path. The folder sits under the external storage root and
        // the mkdir result is not checked.
        File file = new File(Environment.getExternalStorageDirectory() + "/3aConfig");
        if (!file.exists()) {                    //如果文件夹不存在
            file.mkdir();                        //创建文件夹
        }
        if(!hasFile(file.getPath())){//文件夹下没有文件
            File mFile = new File(file.getPath() + "/" + logFileUrl + ".txt") ;
            if (!mFile.exists()) {
                try {
                    mFile.createNewFile();
                }catch (Exception fe){
                    Log.e("文件帮助类！","Create log file failure !!! " + fe.toString());
                }
            }
            // null when the file could not be created: the name is not stored.
            return mFile.exists() ? mFile.getName() : null;
        }else{//文件夹下有文件
            File[] files=file.listFiles();
            // The first .txt found is returned whatever its name, so logFileUrl only counts when
            // the folder holds no .txt file; listFiles gives no fixed order.
            for(File f:files){
                if(f.getName().endsWith(".txt")){
                    return f.getName();
                }
            }
            File mFile = new File(file.getPath() + "/" + logFileUrl + ".txt") ;
            if (!mFile.exists()) {
                try {
                    mFile.createNewFile();
                }catch (Exception fe){
                    Log.e("文件帮助类！","Create log file failure !!! " + fe.toString());
                }
            }
            return mFile.exists() ? mFile.getName() : null;
        }
    }

    /**
     * 根据文件路径判断文件夹下是否有文件
     * @param fileUrl 文件地址
     *
     * */
    public static boolean hasFile(String fileUrl){
        File fileDic=new File(fileUrl);
        String[] names = fileDic.list();
        // A null listing, for a non-directory or an unreadable folder, counts as empty.
        if(names == null || names.length==0)
        {
            return false;
        }else{
            return true;
        }
    }

    /**
     * 获取设备序列号sn
     * Android 10 及以上用保存在文件名中的随机 UUID 代替
     * */
    public static String getSn(Context context){
        String sn = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            // A random 32-character id, used only when the folder has no .txt yet; otherwise the
            // stored name wins, so the id persists across calls. null when it cannot be stored.
            sn = UUID.randomUUID().toString().replace("-","");
            sn = getLogFile(sn);
            return sn == null ? null : sn.replace(".txt","");

        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sn = android.os.Build.getSerial();
        } else {
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                // Reflective read of ro.serialno; sn stays null if this throws.
                sn = (String) get.invoke(c, "ro.serialno");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sn;
    }
}
