/*
 * Lists the class names of the broadcast receivers that PackageManager resolves for actions made
 * from this package's name plus each given suffix. Results are merged without duplicates, in the
 * order first found. The constructor stores its context in a static field that all instances
 * share.
 */
package app.push3;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public class ReceiverFinder {
	static Context appContext;

	public ReceiverFinder( Context context) {
		appContext = context;
	}
	
	public List < String > getReceivers( String[] actions ) {
		final PackageManager pm = appContext.getPackageManager();
		List < String > receivers = new ArrayList < String >();
		
		for( int i = 0 ; i < actions.length ; i ++ ) {
			List < ResolveInfo > ris = pm.queryBroadcastReceivers (
				new Intent( appContext.getPackageName() + actions[i] ), 0 
			);
			
			for ( ResolveInfo ri : ris ) {
				ActivityInfo activityInfo = ri.activityInfo;
				if ( activityInfo != null && receivers.contains( activityInfo.name ) == false )
					receivers.add( activityInfo.name );
			}
		}
		
		return receivers;
	}
}
