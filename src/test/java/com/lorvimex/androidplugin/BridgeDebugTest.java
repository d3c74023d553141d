/*
 * Checks each bridge's static SetDebug: a nonzero level toasts the bridge's bracketed name with
 * the level, level 0 silences the toasts of later calls, and level 1 brings them back.
 */
package com.lorvimex.androidplugin;

import static org.junit.Assert.assertEquals;

import com.lorvimex.androidplugin.notification.NotificationPlugin;
import com.lorvimex.androidplugin.speech.SpeechPlugin;
import com.lorvimex.androidplugin.time.TimePlugin;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BridgeDebugTest extends PluginTestBase {

	@Test
	public void setDebugSwitchesEachBridgesToasts() {
		new NotificationPlugin();
		new SpeechPlugin();
		new TimePlugin();
		NotificationPlugin.SetDebug(1);
		assertEquals("[NotificationPlugin] enable debug 1", ShadowToast.getTextOfLatestToast());
		SpeechPlugin.SetDebug(2);
		assertEquals("[SpeechPlugin] enable debug 2", ShadowToast.getTextOfLatestToast());
		TimePlugin.SetDebug(3);
		assertEquals("[TimePlugin] enable debug 3", ShadowToast.getTextOfLatestToast());

		NotificationPlugin.SetDebug(0);
		SpeechPlugin.SetDebug(0);
		TimePlugin.SetDebug(0);
		// With every bridge at level 0, an unchanged toast count shows that init and getTime
		// showed nothing.
		int shown = ShadowToast.shownToastCount();
		NotificationPlugin.init();
		SpeechPlugin.init();
		TimePlugin.getTime();
		assertEquals(shown, ShadowToast.shownToastCount());

		NotificationPlugin.SetDebug(1);
		SpeechPlugin.SetDebug(1);
		TimePlugin.SetDebug(1);
		// Each call is checked right after it, since the latest toast only reflects the last call.
		NotificationPlugin.init();
		assertEquals("[NotificationPlugin] init", ShadowToast.getTextOfLatestToast());
		SpeechPlugin.init();
		assertEquals("[SpeechPlugin] init", ShadowToast.getTextOfLatestToast());
		TimePlugin.getTime();
		assertEquals("[TimePlugin] getting time...", ShadowToast.getTextOfLatestToast());
	}
}
