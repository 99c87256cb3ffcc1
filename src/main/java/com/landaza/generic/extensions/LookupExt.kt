package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

/**
 * Points the lookup at the DNS servers of the device's active network, over TCP;
 * keeps the resolver it has where the device gives none
 */
fun Lookup.prepare(context: Context) {
    // No active network or no link properties gives an empty list, which leaves the current
    // resolver in place.
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val servers = manager.getLinkProperties(manager.activeNetwork)?.dnsServers.orEmpty()
    if (servers.isNotEmpty()) {
        setResolver(ExtendedResolver(servers.map { SimpleResolver(it) }).apply { setTCP(true) })
    }
}
