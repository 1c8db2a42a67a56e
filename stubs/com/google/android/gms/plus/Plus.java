package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

/**
 * Stand-in for Google+ in Google Play services. Its calls need a connected client, which the
 * stand-in client never is, so each one throws IllegalStateException as on a client not yet
 * connected.
 */
public final class Plus {
	public static final Api API = new Api("Plus.API");
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
	public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");
	public static final Account AccountApi = new Account();
	public static final People PeopleApi = new People();

	public static final class Account {
		public void clearDefaultAccount(GoogleApiClient client) {
			requireConnected(client);
		}

		public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
			requireConnected(client);
			return null;
		}

		public String getAccountName(GoogleApiClient client) {
			requireConnected(client);
			return null;
		}
	}

	public static final class People {
		public Person getCurrentPerson(GoogleApiClient client) {
			requireConnected(client);
			return null;
		}
	}

	private static void requireConnected(GoogleApiClient client) {
		if (!client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
	}
}
