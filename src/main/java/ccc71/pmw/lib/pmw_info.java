/*
 * Shows processor and system details read through pmw_cpu_control, and supplies a home-screen
 * shortcut that opens pmw_tweaks with tweak id 0. The first info entry becomes the processor name
 * with its "Processor\t: " label stripped. The remaining info entries and all version entries are
 * joined one per line and shown in text two sizes smaller.
 */
package ccc71.pmw.lib;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import ccc71.pmw.control.pmw_cpu_control;

public class pmw_info extends pmw_activity {
	@Override protected int getShortcutName() {
		return R.string.activity_info;
	}

	@Override protected int getShortcutIcon() {
		return R.drawable.shortcut_android;
	}

	@Override protected Intent getShortCutIntent() {
		final Intent intent = new Intent();
		intent.setClassName(getPackageName(), getPackageName() + ".pmw_tweaks");
        intent.putExtra("ccc71.pmw.tweak_id", 0);
        return intent;        
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the activity is already finishing after the superclass onCreate, it stops here
		// without setting a layout.
		if( isFinishing() )
			return;

        pmw_cpu_control cpu_control = new pmw_cpu_control(this, true);
        cpu_control.updateCPUInfo();

        float font_size = pmw_settings.getFontSize(this);

		setContentView(R.layout.pmw_info);
		
		TextView tv = (TextView)findViewById(R.id.cpu_name);
		tv.setTextSize(font_size);
		String proc = cpu_control.info.get(0).replaceFirst("Processor\t: ", "");
		tv.setText(proc);
		
		tv = (TextView)findViewById(R.id.cpu_details);
		tv.setTextSize(font_size-2);
		String txt = "";
		for (int i = 1, count = cpu_control.info.size(); i < count; i++)
			txt += cpu_control.info.get(i) + "\r\n";
		tv.setText(txt);

		tv = (TextView)findViewById(R.id.system_details);
		tv.setTextSize(font_size-2);
		txt = "";
		for (int i = 0, count = cpu_control.version.size(); i < count; i++)
			txt += cpu_control.version.get(i) + "\r\n";
		tv.setText(txt);

		return;
	}
}
