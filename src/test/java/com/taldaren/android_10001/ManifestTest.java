/*
 * Checks, under Robolectric, that the app's package name is com.taldaren.android_10001 and that
 * the C2D_MESSAGE permission is declared in that same package with signature protection.
 */
package com.taldaren.android_10001;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.PermissionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith (RobolectricTestRunner.class)
public class ManifestTest {

	@Test
	public void appDeclaresItsSignaturePermission () throws Exception {
		final Context context = RuntimeEnvironment.getApplication ();
		assertEquals ("com.taldaren.android_10001", context.getPackageName ());

		// With no import, Manifest resolves to the class in this package, not android.Manifest;
		// flags 0 request no extra metadata.
		final PermissionInfo info = context.getPackageManager ().getPermissionInfo (Manifest.permission.C2D_MESSAGE, 0);
		assertEquals ("com.taldaren.android_10001", info.packageName);
		assertEquals (PermissionInfo.PROTECTION_SIGNATURE, info.getProtection ());
	}

}
