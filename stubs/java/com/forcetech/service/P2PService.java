/*
 * Stand-in for a forcetech P2P proxy service (see ProxyService): serves the p addresses without a listed prefix (port 9906).
 */
package com.forcetech.service;

public class P2PService extends ProxyService {
    @Override
    protected int[] ports() {
        return new int[] {9906};
    }
}
