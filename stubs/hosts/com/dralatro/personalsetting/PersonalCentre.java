/*
 * Stand-in for installing the personal-centre app (package com.dralatro.personalsetting) on the
 * Robolectric device: registers PersonalProvider under both of that app's provider authorities
 * and installs the package at versionCode 300, so UserDbSearch reads the provider instead of the
 * legacy files. The start and tests call install() once per test.
 */
package com.dralatro.personalsetting;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PersonalCentre {
    public static final String PACKAGE = "com.dralatro.personalsetting";
    public static final int VERSION_CODE = 300;

    /** Registers the signed-in user's provider and installs the package; returns the provider. */
    public static PersonalProvider install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = PersonalProvider.DRALATRO_AUTHORITY + ";" + PersonalProvider.DREAM_AUTHORITY;
        info.packageName = PACKAGE;
        PersonalProvider provider = Robolectric.buildContentProvider(PersonalProvider.class).create(info).get();

        PackageInfo pkg = new PackageInfo();
        pkg.packageName = PACKAGE;
        pkg.versionCode = VERSION_CODE;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);
        return provider;
    }
}
