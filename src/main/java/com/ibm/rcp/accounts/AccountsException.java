package com.ibm.rcp.accounts;

/**
 * An error of the accounts store, told by its code (eg. 100: the accounts
 * could not be saved; 113: there is no stored account to update; 119: a
 * temporary account can't be stored).
 */
public class AccountsException extends Exception {
	private static final long serialVersionUID = 1L;

	public AccountsException(int code) {
		super("Accounts error " + code); //$NON-NLS-1$
	}
}
