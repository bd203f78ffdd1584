/*
 * Stand-in for a forcetech P2P proxy service (see ProxyService): serves the p3p to p11p prefixes (ports 9907-9915).
 */
package com.forcetech.service;

public class P8PService extends ProxyService {
    @Override
    protected int[] ports() {
        return new int[] {9907, 9908, 9909, 9910, 9911, 9912, 9913, 9914, 9915};
    }
}
