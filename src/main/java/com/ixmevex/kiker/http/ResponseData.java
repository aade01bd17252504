/*
 * Holder for one reply: status code, message, success flag and payload.
 */
package com.ixmevex.kiker.http;

public class ResponseData {
    public String code;
    public String msg;
    public boolean success;
    public Object data;
    public String allData; //未解析成code、msg、data的数据
}
