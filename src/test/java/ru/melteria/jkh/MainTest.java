/*
 * Checks under Robolectric that the app's launcher intent targets Main, and that Main, built from
 * that same intent and taken through setup, has not finished itself.
 */
package ru.melteria.jkh;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Test
	public void launcherStartsMain() {
		Context c = RuntimeEnvironment.getApplication();
		Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
		assertEquals(Main.class.getName(), i.getComponent().getClassName());
		// setup runs create, start and resume, so an activity that calls finish while starting up
		// fails here.
		assertFalse(Robolectric.buildActivity(Main.class, i).setup().get().isFinishing());
	}
}
