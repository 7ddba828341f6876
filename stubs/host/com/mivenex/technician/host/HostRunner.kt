// The app's host here: Robolectric stands in for the Android device. It creates the manifest's
// TechApplication and launches MainActivity as a device would; this runner first registers the
// keystore stand-in, which TechApplication's session store needs from its first line.
package com.mivenex.technician.host

import org.robolectric.RobolectricTestRunner

class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        FakeAndroidKeyStore.install()
    }
}
