// Stand-in for the Cocos2d-x engine's helper: the engine queues the runnable on its GL thread,
// this runs it at once.
package org.cocos2dx.lib;

public class Cocos2dxHelper {
	public static void runOnGLThread(Runnable runnable) {
		runnable.run();
	}
}
