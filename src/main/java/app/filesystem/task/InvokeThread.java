/*
 * Wraps a callback so its invoke method runs on a new thread when started.
 */
package app.filesystem.task;

import com.capacitorjs.plugins.filesystem.c_2;

public final class InvokeThread extends Thread {
	public final c_2 callback;

	public InvokeThread(c_2 callback) {
		this.callback = callback;
	}

	@Override
	public final void run() {
		callback.invoke();
	}
}
