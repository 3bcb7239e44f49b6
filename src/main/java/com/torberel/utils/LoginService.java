package com.torberel.utils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The lab server's login. The status is "decline", "error" or the id of a login session; a
 * login answers "accept" when the server holds the account.
 */
public class LoginService {

	public static ArrayList fetchStatus(String serverUrl) throws IOException {
		return AddressLookup.request(serverUrl, "loginstatus", "");
	}

	public static ArrayList checkLogin(String serverUrl, String password) throws IOException {
		return AddressLookup.request(serverUrl, "checklogin", "password=" + AddressLookup.encode(password));
	}

	public static ArrayList requestLoginWithPassword(String statusId, String login, String password) throws IOException {
		return AddressLookup.request(AppSettings.labServerUrl, "login", "id=" + AddressLookup.encode(statusId)
				+ "&login=" + AddressLookup.encode(login) + "&password=" + AddressLookup.encode(password));
	}
}
