/*
 * Holds the fields shared by a server reply: a numeric code, a message code and a message. They
 * are set through setters and read back by getters or printed by toString.
 */
package com.ralvidor.multimedia.license;

public class BaseResponse {
    /**
     * Stays -1 until setCode is called, so a response that was never filled in reports -1.
     */
    private int code = -1;
    private String msgCode;
    private String message;

    public BaseResponse() {

    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getMsgCode() {
        return msgCode;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMsgCode(String msgCode) {
        this.msgCode = msgCode;
    }

    @Override
    public String toString() {
        // Prints one field per line; string fields that are null appear as the text "null".
        return "code:" + code + "\nmsg_code:" + msgCode + "\nmessage:" + message;
    }
}
