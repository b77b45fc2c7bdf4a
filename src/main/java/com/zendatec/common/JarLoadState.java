/*
 * Per-file loading record shared by NpJarFile callers: failure, progress flag, cached jar.
 */
package com.zendatec.common;

import java.lang.ref.WeakReference;

class JarLoadState {
	Throwable failure;
	boolean loading;
	WeakReference<NpJarFile> cachedJar;
}
