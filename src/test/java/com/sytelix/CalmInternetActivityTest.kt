/*
 * Checks CalmInternetActivity's three network queries against a shadowed ConnectivityManager. Each
 * expected list gives one answer per network type, in the order the answers helper sets them.
 */
package com.sytelix

import com.sytelix.calminternet.CalmInternetActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalmInternetActivityTest {

    // Mobile, Wi-Fi, WiMax, Ethernet, then no active network.
    private fun answers(check: (String) -> Boolean): List<Boolean> {
        val activity = unityActivity()
        // The same activity is reused, and each check runs with an empty string right after its
        // network is set.
        return listOf(0, 1, 6, 9, null).map { setActiveNetwork(activity, it); check("") }
    }

    @Test
    fun isNetwork() = assertEquals(listOf(true, true, true, false, false), answers(CalmInternetActivity::IsNetwork))

    @Test
    fun isCarrierNetwork() = assertEquals(listOf(true, false, false, false, false), answers(CalmInternetActivity::IsCarrierNetwork))

    @Test
    fun isWifiNetwork() = assertEquals(listOf(false, true, true, false, false), answers(CalmInternetActivity::IsWifiNetwork))
}
