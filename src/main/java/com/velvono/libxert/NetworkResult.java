/*
 * Pairs a result value with a code for success, an authentication error or a server error.
 */
package com.velvono.libxert;

public class NetworkResult<T> {

    public static enum ResultCode {
        SUCESS,
        AUTHENICATION_ERROR,
        SERVER_ERROR
    }

    public ResultCode resultCode;

    public T result;

   public  NetworkResult (ResultCode resultCode, T result) {
        this.resultCode = resultCode;
        this.result = result;
    }
}
