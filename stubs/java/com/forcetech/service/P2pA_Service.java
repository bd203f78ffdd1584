/*
 * Stand-in for a forcetech P2P proxy service (see ProxyService): serves the P2p address prefix (port 9001).
 */
package com.forcetech.service;

public class P2pA_Service extends ProxyService {
    @Override
    protected int[] ports() {
        return new int[] {9001};
    }
}
