// Stand-in for the Facebook SDK's FacebookException (its login is stood in for here).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
