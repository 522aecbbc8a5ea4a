/*
 * Checked exception that carries an int code next to the usual message and cause. Every
 * constructor that takes no code argument stores -1, so a getCode result of -1 means no code was
 * given.
 */
package app.errors;

/**
 * 에러 코드를 가지는 공통 Exception (코드가 없으면 -1)
 */

public class CodedException extends Exception {
    /**
     * Written only in the constructors; no setter exists.
     */
    private int code;

    public CodedException(){
        this.code =-1;
    }

    public CodedException(String message){
        super(message);
        this.code =-1;
    }

    public CodedException(String message, int code){
        super(message);
        this.code = code;
    }

    public CodedException(String message, Throwable cause){
        super(message, cause);
        this.code =-1;
    }

    public CodedException(String message, Throwable cause, int code){
        super(message, cause);
        this.code = code;
    }

    public CodedException(Throwable cause){
        super(cause);
        this.code =-1;
    }

    public CodedException(Throwable cause, int code){
        super(cause);
        this.code = code;
    }

    public int getCode(){
        return this.code;
    }
}
