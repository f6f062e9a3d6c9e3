/*
 * Builds an AccountService on the fixture's DAO and checks what it reports through its JSON
 * results: login state, account info and the workspaces the account may use. Each call of
 * accounts() makes a new service over the same DAO, so accounts and memberships saved between
 * calls are what it reads.
 */
package org.welvavio.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

/**
 * The signed-in account as the screens read it. (Signing in itself goes upstream: its test waits
 * for the backend stand-in.)
 */
public class AccountServiceTest extends ServicesFixture {

	private AccountService accounts() {
		// Only the DAO, metrics and logs are given; the four leading dependencies are left null
		// for these calls.
		return AccountService_Factory.newInstance(null, null, null, null, dao, metrics, logs);
	}

	@Test
	public void accountInfoAfterSignIn() throws Exception {
		AccountService accounts = accounts();
		assertTrue(accounts.checkLoginAtAppStart().getBoolean("isLoggedIn"));
		IJSONObject info = accounts.getAccountInfo();
		assertEquals("A1", info.getString("id"));
		assertFalse(info.getJSONObject("properties").getBoolean("guest"));
		assertTrue(info.getJSONObject("properties").getBoolean("hasOfflineTiles"));
		IJSONArray workspaces = accounts.getWorkspaces(true).getJSONArray("workspaces");
		assertEquals(2, workspaces.size());
		assertTrue(workspaces.getJSONObject(0).getBoolean("isUser"));
		assertEquals("G1", workspaces.getJSONObject(1).getString("id"));
	}

	/** A guest can't create maps in its own account, nor in a group where it may only update. */
	@Test
	public void guestWorkspacesAndSignedOut() throws Exception {
		account("A1", true, true);
		account("G2", false, false);
		rel("A1", "G2", 12);
		// A1 is saved again as a guest and joins G2 with relation type 12, so of the three
		// workspaces (A1, G1 and G2) only G1, where A1 has type 20, is offered for creating maps.
		IJSONArray creatable = accounts().getWorkspaces(true).getJSONArray("workspaces");
		assertEquals(1, creatable.size());
		assertEquals("G1", creatable.getJSONObject(0).getString("id"));
		assertEquals(3, accounts().getWorkspaces(false).getJSONArray("workspaces").size());

		// Deleting the signed-in account leaves no one signed in, so account info answers with
		// status 401 instead of a result.
		dao.deleteAccount(dao.getOfflineAccount());
		assertFalse(accounts().checkLoginAtAppStart().getBoolean("isLoggedIn"));
		try {
			accounts().getAccountInfo();
			fail();
		} catch (HandlerStatusException e) {
			assertEquals(401, e.getStatus());
		}
	}
}
