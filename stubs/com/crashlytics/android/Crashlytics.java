// Stand-in for the Crashlytics kit, which no registry serves: it reports no crashes.
package com.crashlytics.android;

public class Crashlytics {
}
