/*
 * Holds the domain and login credentials that sign-in fills in.
 */
package app.model;

public class ServerInfo {
    public String newDomain;
    public String apiKey;
    public String userId;
    public String secret;
}
