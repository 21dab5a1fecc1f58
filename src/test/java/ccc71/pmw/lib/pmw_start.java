package ccc71.pmw.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The start, as a user starts the app: the manifest's MAIN/LAUNCHER activity under Robolectric,
 * followed to the screen it hands over to.
 * A phone starts the current tab's intent; Robolectric only records it, so this does, down each
 * level of tabs. -Dtabs=tag,tag picks a tab by tag at each level. Each screen's texts are printed
 * and its picture is written to target/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class pmw_start {
	@Test public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> ris = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		Intent intent = new Intent(launcher).setClassName(ris.get(0).activityInfo.packageName, ris.get(0).activityInfo.name);
		String[] tabs = System.getProperty("tabs", "").split(",");
		for (int level = 0; intent != null; level++) {
			Activity activity = start(intent);
			intent = null;
			if (activity instanceof TabActivity) {
				attach_tabs((TabActivity) activity);
				if (level < tabs.length && tabs[level].length() > 0)
					((TabActivity) activity).getTabHost().setCurrentTabByTag(tabs[level]);
				ShadowTabHost sth = Shadow.extract(((TabActivity) activity).getTabHost());
				intent = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(sth.getCurrentTabSpec())).getContentAsIntent();
			}
			show(activity, level);
		}
	}

	/**
	 * Starts the intent's screen; when it finishes after starting another, as pmw_main_popup hands
	 * over, goes on with that one, as the phone would.
	 */
	static Activity start(Intent intent) throws Exception {
		Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		Intent next = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
		return next == null ? activity : start(next);
	}

	/**
	 * Robolectric's TabHost records each tab and keeps its indicator out of the window's
	 * TabWidget; this puts them there and, as they are views, turns the strips off, as the phone's
	 * TabHost does.
	 */
	static void attach_tabs(TabActivity activity) {
		TabHost tabHost = activity.getTabHost();
		tabHost.getTabWidget().setStripEnabled(false);
		List<TabHost.TabSpec> specs = ReflectionHelpers.getField(Shadow.extract(tabHost), "tabSpecs");
		for (TabHost.TabSpec spec : specs) {
			View v = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getIndicatorAsView();
			if (v.getParent() != tabHost.getTabWidget()) {
				((ViewGroup) v.getParent()).removeView(v);
				tabHost.getTabWidget().addView(v);
			}
		}
	}

	static void show(Activity activity, int level) throws Exception {
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		System.out.println("== " + activity.getClass().getSimpleName());
		View root = activity.getWindow().getDecorView();
		print(root);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen-" + level + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
