/*
 * Keeps the user-facing Korean texts as final fields of one shared instance. leftHourMessage
 * contains a "{left_hour}" placeholder for the hours left.
 */
package com.tnkfactory.ad;

/**
 * The texts that PpiAdItem.getErrorMessage shows for the server's result codes.
 */
final class MessageStrings {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final MessageStrings instance = new MessageStrings();

    final String defaultMessage = "요청을 처리하지 못했습니다. 잠시 후 다시 시도해 주세요.";
    final String message1 = "종료된 광고입니다.";
    final String message3 = "이미 보상을 받은 광고입니다.";
    final String message4 = "광고 참여가 확인되지 않았습니다.";
    final String message5 = "참여 조건에 맞지 않는 광고입니다.";
    final String message6 = "참여할 수 없는 기기입니다.";
    final String message10 = "오늘의 참여 한도를 넘었습니다.";
    final String leftHourMessage = "{left_hour}시간 후에 다시 참여할 수 있습니다.";
    final String fallbackMessage = "알 수 없는 오류가 발생했습니다.";

    static MessageStrings getInstance() {
        return instance;
    }
}
