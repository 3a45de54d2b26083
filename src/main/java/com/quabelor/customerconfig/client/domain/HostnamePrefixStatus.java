/*
 * The three possible outcomes of checking a hostname prefix.
 */
package com.quabelor.customerconfig.client.domain;

public enum HostnamePrefixStatus {

    AVAILABLE,
    INVALID_PREFIX,
    NOT_AVAILABLE

}
