/*
 * Mutable record of one bus departure and, once an order is saved, its order number, pass and seat
 * list, shared between screens through the application's ticketOrder field.
 */
package com.galnelor.iticketnet;

import java.util.Date;

public class Ticket {

    public String proxyCode;

    public int saleSeatQuantity;

    public String date;

    public String time;

    public String busId;

    public String status;

    public String sellStatus;

    public String sellSationCode;

    public String sellSationName;

    public String endSationCode;

    public String endSationName;

    public String routeId;

    public String routeName;

    public float priceFull;

    public int fullCount;

    public int childCount;

    public String orderNo;

    public String orderPass;
    
    public Date orderTime;
    
    public String orderSeatList;
}
