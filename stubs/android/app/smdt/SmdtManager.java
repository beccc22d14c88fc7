/*
 * STAND-IN for the board vendor's system API (served by no registry), written for this project
 * from its own calls only: CardUtils (create, setRelayIoMode, setRelayIoValue) and SMTAutoBootUtil
 * (setPowerOnOff, setTimingSwitch). There is no board here: every call only keeps what it was told
 * in the public static fields below, for a run or a test to read.
 */
package android.app.smdt;

import android.content.Context;

import java.util.Locale;

public class SmdtManager {

    private static SmdtManager instance;

    /** The context the last create() was given. */
    public static volatile Context context;
    /** The relay setRelayIoMode named, and the mode it set. */
    public static volatile int relayIo = -1;
    public static volatile int relayIoMode = -1;
    /** The value setRelayIoValue set. */
    public static volatile int relayIoValue = -1;
    /** The scheduled power-off and power-on times, "yyyy-MM-dd HH:mm", whichever member set them. */
    public static volatile String powerOffTime;
    public static volatile String powerOnTime;
    /** The member that set the times last: "setPowerOnOff" or "setTimingSwitch". */
    public static volatile String powerSetBy;

    private SmdtManager() {
    }

    public static synchronized SmdtManager create(Context ctx) {
        context = ctx;
        if (instance == null) {
            instance = new SmdtManager();
        }
        return instance;
    }

    public static void setRelayIoMode(int relay, int mode) {
        relayIo = relay;
        relayIoMode = mode;
    }

    public static void setRelayIoValue(int value) {
        relayIoValue = value;
    }

    /**
     * Schedules the power-on and power-off. Each time is {year, month (1-12), day, hour, minute}.
     */
    public static void setPowerOnOff(int[] onTime, int[] offTime) {
        powerOnTime = format(onTime);
        powerOffTime = format(offTime);
        powerSetBy = "setPowerOnOff";
    }

    /**
     * Schedules the power-off and power-on ("yyyy-MM-dd HH:mm") in the WTA83X boards' way.
     */
    public static void setTimingSwitch(String offTime, String onTime) {
        powerOffTime = offTime;
        powerOnTime = onTime;
        powerSetBy = "setTimingSwitch";
    }

    private static String format(int[] t) {
        return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d", t[0], t[1], t[2], t[3], t[4]);
    }
}
