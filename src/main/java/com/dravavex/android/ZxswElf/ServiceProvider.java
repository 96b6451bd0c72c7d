/*
 * Lets an implementer hand out the shared MyServiceManager to callers.
 */
package com.dravavex.android.ZxswElf;

public interface ServiceProvider {
	MyServiceManager getServiceManager();
}
