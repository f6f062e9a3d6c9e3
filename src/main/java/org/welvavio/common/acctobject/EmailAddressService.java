/*
 * Exposes a user account's tracking email addresses to the generic account-object code, creating
 * an empty set on first access so callers get a live, modifiable collection; these objects report
 * that they are not syncable.
 */
package org.welvavio.common.acctobject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.welvavio.common.model.EmailAddress;
import org.welvavio.common.model.UserAccount;
import org.springframework.stereotype.Component;

@Component
public class EmailAddressService extends AccountObjectService<EmailAddress, EmailAddress> {
	
	public EmailAddressService() {
		super(EmailAddress.class);
	}

	@Override
	public Collection<EmailAddress> getCollection(UserAccount account) {
		if (account.getTrackingEmails() == null) account.setTrackingEmails(new HashSet<EmailAddress>());
		return account.getTrackingEmails();
	}

	@Override
	public void setCollection(UserAccount account, Collection<EmailAddress> collection) {
		// Only a Set can be stored back; any other collection type leaves the account unchanged.
		if (collection instanceof Set) account.setTrackingEmails((Set<EmailAddress>) collection);
	}

	@Override
	public int getCodeSize() {
		return 5;
	}

	@Override
	public boolean isSyncable() {
		return false;
	}
}
