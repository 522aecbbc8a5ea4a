// Stand-in for the Facebook SDK's FacebookCallback (its login is stood in for here).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
