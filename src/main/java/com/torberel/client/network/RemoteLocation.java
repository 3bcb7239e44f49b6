package com.torberel.client.network;

import java.io.File;

/**
 * Another computer's share the user added in the preferences; the projects on it are listed
 * beside the local ones.
 */
public class RemoteLocation extends Computer {

	public RemoteLocation(String name, File share) {
		super(name, share);
	}
}
