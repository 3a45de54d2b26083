/*
 * Immutable carrier of the five customer fields, set once in the constructor with no checks, so
 * nulls pass through as given. When written with Jackson's default settings, its getters give the
 * property names customerId, region, envType, customerName and envName.
 */
package com.quabelor.customerconfig.client.command;

/**
 * The JSON body that registers a customer (POST inventory) or updates it (PATCH inventory).
 */
public class XmInventory {

  private final String customerId;
  private final String region;
  private final String envType;
  private final String customerName;
  private final String envName;

  public XmInventory(String customerId, String region, String envType, String customerName, String envName) {
    this.customerId = customerId;
    this.region = region;
    this.envType = envType;
    this.customerName = customerName;
    this.envName = envName;
  }

  public String getCustomerId() {
    return customerId;
  }

  public String getRegion() {
    return region;
  }

  public String getEnvType() {
    return envType;
  }

  public String getCustomerName() {
    return customerName;
  }

  public String getEnvName() {
    return envName;
  }

}
