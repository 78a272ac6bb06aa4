/*
 * Holds a download's error flag and kind; setErrorOccur keeps the two in step, true giving
 * ERROR_UNKNOW and false NONE, so ERROR_FILE_NOT_FOUND is set only by assigning errorType
 * directly.
 */
package com.cyveno.client.market.download;

public class DownloadError {
    public boolean isError=false;
    
    /**
     * isError为true时有效
     */
    public ErrorType errorType=ErrorType.NONE;
    
    public void setErrorOccur(boolean isError){
        this.isError = isError;
        if(isError){
            errorType = ErrorType.ERROR_UNKNOW;
        }else{
            errorType = ErrorType.NONE;
        }
    }
    
    public enum ErrorType{
        NONE,                   //没有错误
        ERROR_FILE_NOT_FOUND,   //文件在服务器上不存在
        ERROR_UNKNOW            //未知错误
    }
}
