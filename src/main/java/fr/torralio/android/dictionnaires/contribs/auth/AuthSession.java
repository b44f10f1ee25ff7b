/*
 * Singleton that keeps the signed-in Google account as "am_"-prefixed settings in the
 * pending-contribution store. Getters read through getMeta, and storeAccount and signOut write
 * through setMeta and then persist with saveMeta. The user counts as signed in only while a user
 * token is stored.
 */
package fr.torralio.android.dictionnaires.contribs.auth;

import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import fr.torralio.android.util.Encoder;
import fr.torralio.android.dictionnaires.contribs.ContribSyncHolder;
import fr.torralio.android.dictionnaires.contribs.PendingContribDatabase;
import fr.torralio.android.dictionnaires.contribs.decrypt.DecryptingInputStream;

import java.math.BigInteger;
import java.util.UUID;

public class AuthSession {
	private final static AuthSession instance = new AuthSession();
	/**
	 * Alphabet handed to Encoder.encode for the user token.
	 */
	private final static byte[] codeTable = new byte[] { 86, 81, 104, 71, 46, 76, 111, 68, 49, 112, 121, 80, 84, 55, 97, 52, 82, 98, 107, 102, 67,
			110, 57, 103, 95, 69, 53, 120, 75, 105, 51, 77, 66, 70, 85, 54, 73, 114, 89, 122, 48, 109, 56, 106, 72, 90, 50, 65, 87, 78, 115, 100,
			119, 79, 108, 116, 118, 101, 117, 74, 88, 83, 113, 99 };

	private PendingContribDatabase pendingContribs;

	private AuthSession() {
	}

	/**
	 * Rebinds the store on every call, and the store is set only here, so the session must be
	 * obtained through this method before use.
	 */
	public static AuthSession getInstance() {
		instance.pendingContribs = ContribSyncHolder.getStore();
		return instance;
	}

	public boolean isSignedIn() {
		return getUserToken() != null;
	}

	public String getEmail() {
		return getPref("email");
	}

	public String getDisplayName() {
		return getPref("name");
	}

	public String getUserToken() {
		return getPref("user_token");
	}

	/**
	 * Clears the tokens and the id; email, name and picture stay stored.
	 */
	public void signOut() {
		putPref("access_token", null);
		putPref("refresh_token", null);
		putPref("user_token", null);
		putPref("id", null);
		commit();
	}

	void storeAccount(GoogleSignInAccount account) {
		String userId = account.getId();
		String userToken = encodeUserToken(userId);
		// A random UUID without dashes, which gives 32 hex characters.
		String refreshToken = UUID.randomUUID().toString().replace("-", "");

		putPref("access_token", account.getIdToken());
		putPref("refresh_token", refreshToken);
		putPref("user_token", userToken);
		putPref("id", userId);

		putPref("email", account.getEmail());
		Uri photoUrl = account.getPhotoUrl();
		putPref("name", account.getDisplayName());
		putPref("given_name", account.getGivenName());
		putPref("family_name", account.getFamilyName());
		// A missing photo is stored as "", because null would remove the setting.
		putPref("picture", photoUrl == null ? "" : photoUrl.toString());
		commit();
	}

	private void putPref(String name, String value) {
		// A null value removes the setting, and changes stay cached until commit.
		pendingContribs.setMeta("am_" + name, value);
	}

	private String getPref(String name) {
		return pendingContribs.getMeta("am_" + name);
	}

	private void commit() {
		pendingContribs.saveMeta();
	}

	// The account id is scrambled, then encoded with the custom alphabet.
	private static String encodeUserToken(String userId) {
		byte[] buf;
		try {
			// A numeric id becomes two's-complement big-endian bytes, so "256" gives {1, 0}; other
			// ids fall back to default-charset bytes.
			buf = new BigInteger(userId).toByteArray();
		} catch (Exception e) {
			buf = userId.getBytes();
		}
		DecryptingInputStream.decrypt(buf, buf.length);
		return Encoder.encode(buf, 0, buf.length, codeTable, false);
	}
}
