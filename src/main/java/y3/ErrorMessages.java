/*
 * Holds the library's user-facing network error texts in mutable static fields. Korean texts are
 * the defaults, and setLibDefinitionsMessage rewrites all three from the device locale.
 */
package y3;

import android.content.Context;

import java.util.Locale;

/**
 * Library messages, in the language of the device.
 */
public class ErrorMessages {
    /**
     * These values hold until setLibDefinitionsMessage runs, and they are global, so a later call
     * changes the texts that every caller sees.
     */
    public static class NetworkErrorMessages {
        public static String ERROR_MSG_CANT_FIND_NETWORK = "네트워크에 연결할 수 없습니다.";
        public static String ERROR_MSG_TRANSFERING_NETWORK = "데이터 전송 중 오류가 발생했습니다.";
        public static String ERROR_MSG_WAITING_TIMEOUT = "응답 대기 시간이 초과되었습니다.";
    }

    public static void setLibDefinitionsMessage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Only the language part is compared, so any Korean locale whatever its country selects
        // Korean, and every other language selects English.
        if (Locale.KOREAN.getLanguage().equals(locale.getLanguage())) {
            NetworkErrorMessages.ERROR_MSG_CANT_FIND_NETWORK = "네트워크에 연결할 수 없습니다.";
            NetworkErrorMessages.ERROR_MSG_TRANSFERING_NETWORK = "데이터 전송 중 오류가 발생했습니다.";
            NetworkErrorMessages.ERROR_MSG_WAITING_TIMEOUT = "응답 대기 시간이 초과되었습니다.";
        } else {
            NetworkErrorMessages.ERROR_MSG_CANT_FIND_NETWORK = "Cannot connect to the network.";
            NetworkErrorMessages.ERROR_MSG_TRANSFERING_NETWORK = "An error occurred while sending data.";
            NetworkErrorMessages.ERROR_MSG_WAITING_TIMEOUT = "The response timed out.";
        }
    }
}
