package com.ibm.rcp.accounts.adapter;

import com.ibm.rcp.accounts.Account;
import com.ibm.rcp.accounts.AccountsException;

import java.io.File;
import java.util.List;
import java.util.Properties;

/**
 * A store of accounts. The bundle registers its adapter as an OSGi service
 * under this interface's name.
 */
public interface AccountsAdapter {

	/**
	 * @return the UID of this adapter
	 */
	public String getUID();

	public void init(Properties p) throws AccountsException;

	/**
	 * Stores a new account, giving it a UID when it has none.
	 */
	public void addAccount(Account account) throws AccountsException;

	/**
	 * Replaces the stored properties of the account with its UID.
	 */
	public void updateAccount(Account account) throws AccountsException;

	/**
	 * @return the removed account, or null when there is none with this UID
	 */
	public Account removeAccount(String uid);

	/**
	 * @return the account with this UID, or null
	 */
	public Account getAccount(String uid);

	/**
	 * @return the account with this name, ignoring case, or null
	 */
	public Account getAccountByName(String name);

	/**
	 * @return all the named accounts
	 */
	public List getAllAccounts();

	/**
	 * @return the accounts whose attribute has this value, ignoring case
	 */
	public List getAccounts(String attrName, String attrValue);

	/**
	 * Saves the store and releases it.
	 */
	public void dispose();

	/**
	 * @return the accounts of the server with this URL
	 */
	public List getAccountsByServer(String server);

	public void extractAccountFiles(String accountUID, List fileAttributeNames, File baseDir) throws AccountsException;
}
