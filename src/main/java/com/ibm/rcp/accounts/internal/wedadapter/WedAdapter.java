package com.ibm.rcp.accounts.internal.wedadapter;

import com.ibm.rcp.accounts.Account;
import com.ibm.rcp.accounts.AccountsException;
import com.ibm.rcp.accounts.AccountsManager;
import com.ibm.rcp.accounts.AccountsManagerFactory;
import com.ibm.rcp.accounts.adapter.AccountsAdapter;
import com.ibm.rcp.accounts.adapter.AccountsAdapterUtil;
import com.ibm.rcp.accounts.internal.AccountsPlugin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * The WED Accounts Engine implementation. This adapter stores account
 * information in the instance-scope preferences node "com.ibm.rcp.accounts".
 * <p>
 * Note that any sensitive information (eg. passwords) are NOT encrypted in this store.
 * <p>
 * The value for the UID key in this version of the Accounts Engine is a simple
 * counter that is incremented for each new account. The accounts root provides
 * a preference key to keep track of this value across instantiations.
 */
public class WedAdapter implements AccountsAdapter {
	private AccountsManager	manager;
	
	private Preferences accountsRoot;
	
	private static final String	UID				= "WED";					   		  //$NON-NLS-1$
	private static final String LAST_UID_KEY	= "last_UID_key";					  //$NON-NLS-1$
	private int lastUID;

	private static Logger logger = Logger.getLogger("com.ibm.rcp.accounts.wedadapter"); //$NON-NLS-1$
	private static final String CLAZZ_NAME = WedAdapter.class.getName();

	public WedAdapter() {
		BundleContext bundleContext = AccountsPlugin.getDefault().getBundleContext();
		
		ServiceReference ref = bundleContext.getServiceReference(IPreferencesService.class.getName());
		
		if(ref != null) {
			
			accountsRoot  = (new InstanceScope()).getNode("com.ibm.rcp.accounts"); //$NON-NLS-1$
			
			lastUID = accountsRoot.getInt(LAST_UID_KEY, 0);

			bundleContext.ungetService(ref);
			
		}else{
			logger.logp(Level.WARNING, CLAZZ_NAME, "WedAdapter", Messages.no_preferences); //$NON-NLS-1$
		}
	}	
	
	/**
	 * @see com.ibm.rcp.accounts.adapter.AccountsAdapter#getUID()
	 */
	public String getUID() {
		return UID;
	}

	public void init(Properties p) throws AccountsException {
		
	}
	
	/*
	 * @see com.ibm.rcp.accounts.adapter.AccountsAdapter#addAccount(com.ibm.rcp.accounts.Account)
	 */
	public void addAccount(Account account) throws AccountsException {
		
		String uid = account.getUID();
		if (uid == null) {
			uid = generateUIDString();
		}

		if(AccountsAdapterUtil.isTempAccount(account))
			throw new AccountsException(119);
	
		 Preferences p = accountsRoot.node(uid); 
		 
		 Properties props = account.getProperties(true);
		 props.put("uid", uid); //$NON-NLS-1$
		 account.setProperty("uid", uid); //$NON-NLS-1$
		 props.put("type", account.getType()); //$NON-NLS-1$
		 account.setProperty("type", account.getType()); //$NON-NLS-1$

		 putPropsIntoPrefs(p, props);
			
		 try {
			// Save to storage
			accountsRoot.flush();
		} catch (BackingStoreException e) {
			logger.logp(Level.WARNING, CLAZZ_NAME, "addAccount", Messages.error_saving, e); //$NON-NLS-1$
			throw new AccountsException(100);
		}
	}
	
	/*
	 * @see com.ibm.rcp.accounts.adapter.AccountsAdapter#updateAccount(com.ibm.rcp.accounts.Account)
	 */
	public void updateAccount(Account account) throws AccountsException {

		String uid = account.getUID();
		
		if(uid == null) {
			logger.logp(Level.WARNING, CLAZZ_NAME, "updateAccount", Messages.no_uid); //$NON-NLS-1$
			throw new AccountsException(113);
		}
		if(AccountsAdapterUtil.isTempAccount(account))
			throw new AccountsException(119);
		
		try {
			
			if (accountsRoot.nodeExists(uid)) {
				
				// simply get the node and update its props
				 Preferences p = accountsRoot.node(account.getUID()); 
				 p.clear();
				 Properties props = account.getProperties(true);
				 putPropsIntoPrefs(p, props);
				 
				 p.flush();
			} else {
				throw new AccountsException(113);
			}			
		} catch (BackingStoreException e) {
			logger.logp(Level.WARNING, CLAZZ_NAME, "updateAccount", Messages.error_saving, e); //$NON-NLS-1$
			throw new AccountsException(100);
		}
	}
	
	/*
	 * @see com.ibm.rcp.accounts.adapter.AccountsAdapter#removeAccount(java.lang.String)
	 */
	public Account removeAccount(String uid)
	{
		logger.entering(CLAZZ_NAME, "removeAccount", uid); //$NON-NLS-1$
		
		Account returnAccount = null;		
		try {
			if (accountsRoot.nodeExists(uid)) {
				Preferences p = accountsRoot.node(uid);
				Account removed = loadAccountFromNode(p);
				
				p.removeNode();
				
				accountsRoot.flush();
				// only report the account once it has actually been removed
				returnAccount = removed;
			} 
		} catch (BackingStoreException e) {
			logger.logp(Level.WARNING, CLAZZ_NAME, "removeAccount", Messages.error_removing, e); //$NON-NLS-1$
		}

		logger.exiting(CLAZZ_NAME, "removeAccount", returnAccount); //$NON-NLS-1$
		
		return returnAccount;
	}	
	
	/*
	 * @see com.ibm.rcp.accounts.adapter.AccountsAdapter#getAccount(java.lang.String)
	 */
	public Account getAccount(String uid) {
		logger.entering(CLAZZ_NAME, "getAccount", uid); //$NON-NLS-1$
		
		Account account = null;
		try {
			if (accountsRoot.nodeExists(uid)) {
				Preferences p = accountsRoot.node(uid); 				
				account = loadAccountFromNode(p);
			} 
		} catch (BackingStoreException e) {
			logger.logp(Level.WARNING, CLAZZ_NAME, "getAccount", Messages.error_reading, e); //$NON-NLS-1$
		} catch (IllegalStateException e) {
			logger.logp(Level.WARNING, CLAZZ_NAME, "getAccount", Messages.error_reading, e); //$NON-NLS-1$
		} 
		
		logger.exiting(CLAZZ_NAME, "getAccount", account); //$NON-NLS-1$
		
		return account;
	}
	
	public Account getAccountByName(String name) {
		try {
			String[] uids = accountsRoot.childrenNames();
			
	    		for (int i=0; i<uids.length; i++) {
			    	Preferences p = accountsRoot.node(uids[i]);
			    	
			    	if (name.equalsIgnoreCase(p.get("name", null))) {
					return loadAccountFromNode(p);
			    	}
			}
		} catch (BackingStoreException e) {
			logger.logp(Level.WARNING, CLAZZ_NAME, "getAccountByName", Messages.error_reading, e); //$NON-NLS-1$
		} 
		return null;
	}
	
	/*
	 * @see com.ibm.rcp.accounts.adapter.AccountsAdapter#getAllAccounts()
	 */
	public List getAllAccounts() {
		List accountsList = new ArrayList();
		
		try {
			String[] uids = accountsRoot.childrenNames();
			
	    		for (int i=0; i<uids.length; i++) {
				Account a = loadAccountFromNode(accountsRoot.node(uids[i]));
				if (a.getName() != null) {
				    	accountsList.add(a);
				}
			}
		} catch (BackingStoreException e) {
			logger.logp(Level.WARNING, CLAZZ_NAME, "getAllAccounts", Messages.error_reading, e); //$NON-NLS-1$
		} 
		
		return accountsList;
	}
	
	public List getAccounts(String attrName, String attrValue) {
		List als = new ArrayList();
		
		try {
			String[] uids = accountsRoot.childrenNames();
			for (int i=0; i<uids.length; i++) {
			    	Preferences p = accountsRoot.node(uids[i]);
			    	String value = p.get(attrName, null);

				if (value != null) {
				    if (attrValue.equalsIgnoreCase(value)) {
								als.add(loadAccountFromNode(p));
				    } else if (attrName.equals("server")) { //$NON-NLS-1$
				    	if(value.indexOf("*") != -1) { //$NON-NLS-1$
				    		// reverse wildcard matching
				    		if(AccountsAdapterUtil.matches(value, attrValue)) {
				    			// we need to handle the various auth varieties here
				    			// if account has an authserver defined, we'll send a normal account; otherwise return a temp one
				    			String authserver = p.get("authserver", null); //$NON-NLS-1$
				    			
				    			Account a;
				    			if((authserver != null) && (!authserver.equals(""))) //$NON-NLS-1$
									a = loadAccountFromNode(p);
				    			else {
				    				a = AccountsAdapterUtil.createTempAccountCopy(loadAccountFromNode(p));
				    				a.setProperty("server", attrValue); // we want to return the actual attrValue and ignore the temp account's server value (which has the wildcard) //$NON-NLS-1$
				    			}
				    			
				    			// and add to our return list
				    			als.add(a);						
				    		}
				    	}
				    }
				}
			}
		} catch (BackingStoreException e) {
			logger.logp(Level.WARNING, CLAZZ_NAME, "getAccounts", Messages.error_reading, e); //$NON-NLS-1$
		} 
		
		return als;
	}
	
	/*
	 * @see com.ibm.rcp.accounts.adapter.AccountsAdapter#dispose()
	 */
	public void dispose() {
		try {
			accountsRoot.flush();
		} catch (BackingStoreException e) {
			logger.logp(Level.WARNING, CLAZZ_NAME, "dispose", Messages.error_saving, e); //$NON-NLS-1$
		}
		accountsRoot = null;
	}	
		
	private void putPropsIntoPrefs(Preferences p, Properties props) {
		Enumeration keys = props.keys();
		while(keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			p.put(key, (String) props.get(key));		
		}		
	}
	
	private Account loadAccountFromNode(Preferences p) throws BackingStoreException {
		
		if(manager == null)
			manager = AccountsManagerFactory.getAccountsManager();
		
        Account a = manager.newAccount(p.get("type", null));	//$NON-NLS-1$

		String[] keys = p.keys();
		Properties props = new Properties();
		
		for(int i=0;i<keys.length;i++) {
			String value = p.get(keys[i], ""); //$NON-NLS-1$
			props.put(keys[i], value);
		}
		
		a.setProperties(props);		
		return a;
	}
		
	private synchronized String generateUIDString() {

		lastUID++;
		
		accountsRoot.putInt(LAST_UID_KEY, lastUID);
	
		return String.valueOf(lastUID);
	}
	
	/**
	 * Helper method for getting a list of accounts by looking up their
	 * server's URL. This method will try to match the URL as given. If
	 * not found, it tries the URL with the protocol's default port made
	 * explicit, then the other protocol (http/https) without and with its
	 * default port. For each candidate, the query and then trailing path
	 * elements are stripped off until a match is found.
	 */	
	public List getAccountsByServer(String server) {
		List matches = null;
		ArrayList serversToLookup = new ArrayList();
				
		// add the exact server string to lookup
		serversToLookup.add(server);
		
		// and also try adding port numbers
		URL url = null;
		try {
			url = new URL(server);
		} catch (MalformedURLException e) {
			logger.logp(Level.INFO, CLAZZ_NAME, "getAccountsByServer", Messages.error_url, e); //$NON-NLS-1$
		}

		if (url != null) {
			
			int port = url.getPort();		
			if ((port < 0) || (port == 80) || (port == 443)) {
				StringBuffer buffer = new StringBuffer(200);
				
				buffer.append(url.getProtocol()).append("://").append(url.getHost()); //$NON-NLS-1$
				if (port < 0) {
					if ("http".equalsIgnoreCase(url.getProtocol())) { //$NON-NLS-1$
						buffer.append(":80"); //$NON-NLS-1$
					}
				
					if ("https".equalsIgnoreCase(url.getProtocol())) { //$NON-NLS-1$
						buffer.append(":443"); //$NON-NLS-1$
					}
				}
				buffer.append(url.getFile());
				serversToLookup.add(buffer.toString());
			
				StringBuffer buffer2 = new StringBuffer(200);
				StringBuffer buffer3 = new StringBuffer(200);
			
				if ("http".equalsIgnoreCase(url.getProtocol())) { //$NON-NLS-1$
					// try https, first with no port, then with port
					buffer2.append("https://").append(url.getHost()).append(url.getFile()); //$NON-NLS-1$
					serversToLookup.add(buffer2.toString());
				
					buffer3.append("https://").append(url.getHost()).append(":443").append(url.getFile()); //$NON-NLS-1$ //$NON-NLS-2$
					serversToLookup.add(buffer3.toString());
				} else if ("https".equalsIgnoreCase(url.getProtocol())) { //$NON-NLS-1$
					// try http, first with no port, then with port
					buffer2.append("http").append("://").append(url.getHost()).append(url.getFile()); //$NON-NLS-1$ //$NON-NLS-2$
					serversToLookup.add(buffer2.toString());
							
					buffer3.append("http://").append(url.getHost()).append(":80").append(url.getFile());  //$NON-NLS-1$//$NON-NLS-2$
					serversToLookup.add(buffer3.toString());
				}
			}
		}

		/* now, try to lookup each of the servers in our list */
		String aServer;
		for (Iterator iter = serversToLookup.iterator(); iter.hasNext(); ) {
			aServer = (String) iter.next();
			matches = getAccounts("server", aServer); //$NON-NLS-1$
			
			if (matches.size() != 0) break;
			
			/*
			 * try matching basic auth or cookie auth
			 * 
			 * we test to see if the server param has a matching Account.
			 * If we don't find one, we strip off the last element in
			 * the path, ending with the protocol, host and port.
			 */
			String url2 = aServer.trim().toLowerCase();		
			if (!url2.startsWith("http://") && !url2.startsWith("https://")) { //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			}
			
			/*
			 * try "truncating" the query from the url first, then
			 * start matching slashes
			 */
			int qIndex = url2.lastIndexOf('?');
			int sIndex = url2.lastIndexOf('/');
			if (qIndex > sIndex) {
				url2 = url2.substring(0, qIndex);
				matches = getAccounts("server", url2); //$NON-NLS-1$
				
				if (matches.size() > 0) { 
					break; // match found!
				
				} 
			}
			
			/*
			 * try matching indices of / until we hit the protocol
			 * (check for http), then we'll bail
			 */
			boolean found = false;
			while (url2.lastIndexOf('/') > 7) {
				if (url2.lastIndexOf('/') == url2.length()-1) {
					url2 = url2.substring(0, url2.lastIndexOf('/'));
				} else {
					url2 = url2.substring(0, url2.lastIndexOf('/')+1);
				}
				matches = getAccounts("server", url2); //$NON-NLS-1$
				
				if (matches.size() > 0) {
					found = true;
					break; // match found!
				}	
			}
			
			if(found)
				break;			
		}
		
		return matches;
	}
	
	public void extractAccountFiles(String accountUID, List fileAttributeNames, File baseDir) throws AccountsException {	
		// not supported
	}
}
