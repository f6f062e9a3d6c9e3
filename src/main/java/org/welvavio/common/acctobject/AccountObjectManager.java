package org.welvavio.common.acctobject;

/**
 * Finds the service for each kind of account object.
 */
public class AccountObjectManager {
}
