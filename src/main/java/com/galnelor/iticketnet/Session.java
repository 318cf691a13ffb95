/*
 * Plain holder of the logged-in member's identifiers and contact details.
 */
package com.galnelor.iticketnet;

public class Session{
    public String sessionid;

    public String userid;

    public String username;

    public String mobile;
    
    public String idcard;
}
