package com.quasavo.mtestm.common;

/** Lets time pass for an answering session: its running clocks start that many seconds earlier. */
public final class AnsweringClock {
    private AnsweringClock() {
    }

    public static void passSeconds(MTOAnswerSheetManager manager, long seconds) throws Exception {
        java.lang.reflect.Field handle = MTOAnswerSheetManager.class.getDeclaredField("nativeHandle");
        handle.setAccessible(true);
        MTOAnswerSheet sheet = MTOAnswerSheet.of(handle.getLong(manager));
        sheet.runningSince -= seconds;
        sheet.itemSince -= seconds;
    }
}
