package ccc71.pmw.lib;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

//Redirects to the task manager or the main activity unless shown as a popup
public class pmw_main_popup extends pmw_main {

    /**
     * The redirect is decided before super.onCreate. The extra "ccc71.pmw.popup" forces the popup
     * view and skips both redirects.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
		Log.d("process_monitor_widget", "pmw_main_popup.onCreate()");
	    boolean force_popup = getIntent().getBooleanExtra("ccc71.pmw.popup", false);

    	//Check if we are managing the task
		boolean mainTM = pmw_settings.getMainTM(this);
    	// When this app manages tasks, go straight to pmw_monitor unless a popup was forced.
    	if( mainTM && force_popup == false ) {
			//We're the main TM, so no need to display
    		Intent aIntent = new Intent();
   			aIntent.setClassName(getPackageName(), getPackageName()+".pmw_monitor");
   			startActivity(aIntent);
   			finish();
    	} else {
			boolean popup = pmw_settings.getMainPopup(this);
			// With the popup setting off and no forced popup, open pmw_main instead.
			if( popup == false && force_popup == false ) {
				//Not a popup, open the main activity instead
        		Intent aIntent = new Intent();
       			aIntent.setClassName(getPackageName(), getPackageName()+".pmw_main");
       			startActivity(aIntent);
       			finish();
			}
    	}
        	    	
        //Parent's UI creation
        super.onCreate(savedInstanceState);
    }
}
