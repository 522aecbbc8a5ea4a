/*
 * Lazily provides one shared navigator and forwards every move request to the inherited
 * startNextActivity. It passes either no Intent or an Intent for a class looked up by name. The
 * public constructor also stores itself as the shared instance, so getInstance returns whichever
 * navigator was constructed last.
 */
package m.client.android.library.core.control;

import android.app.Activity;
import android.content.Intent;

import m.client.android.library.core.utils.ClassManager;

import y3.ParamMap;

/**
 * 액티비티 이동 처리 객체. 
 * 본 객체를 통해서 다른 액티비티로의 이동이 가능하다.
 */
public class ActivityNavigator extends AbstractController {
	
	/**
	 * 싱글톤 패턴.
	 */
	private static ActivityNavigator instance = null;
	/**
	 * Double-checked locking: the outer check skips locking once an instance exists, and the inner
	 * check keeps two threads that both saw null from each creating one.
	 */
	public static ActivityNavigator getInstance() {
		if(instance == null) {
			synchronized (ActivityNavigator.class) {
				if(instance == null) {
					instance = new ActivityNavigator();
				}
			}
		}
		return instance;
	}
	
	public ActivityNavigator() {
		instance = this;
	}

	@Override
	public void actionMoveActivity(int KEY_ACTION, int KEY_TRANSACTION, Activity p_activity, String p_animType, ParamMap p_paramMap) {
		super.startNextActivity(null, KEY_ACTION, KEY_TRANSACTION, p_activity, p_animType, p_paramMap);
	}

	@Override
	public void actionMoveActivity(int KEY_ACTION, int KEY_TRANSACTION, Activity p_activity, String p_animType, ParamMap p_paramMap,
			String p_className) {
		// The class name is resolved through ClassManager against the application context, and the
		// activity is used as the Intent's source context.
		super.startNextActivity(new Intent(p_activity, ClassManager.getClass(p_activity.getApplicationContext(), p_className)) , KEY_ACTION, KEY_TRANSACTION, p_activity, p_animType, p_paramMap);
	}
	
	
}
