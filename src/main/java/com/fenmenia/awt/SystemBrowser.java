/*
 * Opens URIs by starting an Android ACTION_VIEW activity from the activity held in AppHost.
 * isSupported and canPerform both depend on that activity being present, and canPerform reports
 * only BROWSE as possible. openFile always throws IOException.
 */
package com.fenmenia.awt;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * Paridad simple con abrir URI/archivo sin ventanas de escritorio.
 */
public class SystemBrowser {
	public enum DesktopAction {
		OPEN,
		EDIT,
		PRINT,
		MAIL,
		BROWSE
	}

	private static final SystemBrowser INSTANCE = new SystemBrowser();

	public static SystemBrowser getInstance() {
		return INSTANCE;
	}

	public static boolean isSupported() {
		return AppHost.activity != null;
	}

	public void openUri(URI uri) throws IOException {
		Activity activity = AppHost.activity;
		if (activity == null) {
			throw new IOException("no hay pantalla donde abrir " + uri);
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} catch (RuntimeException failure) {
			throw new IOException("el teléfono no tiene con qué abrir " + uri, failure);
		}
	}

	public boolean canPerform(DesktopAction action) {
		return action == DesktopAction.BROWSE && AppHost.activity != null;
	}

	public void openFile(File file) throws IOException {
		throw new IOException("en Android no se abre un archivo así");
	}
}
