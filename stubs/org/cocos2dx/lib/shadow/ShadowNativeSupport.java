package org.cocos2dx.lib.shadow;

import com.ixberel.api.NativeSupport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's C++ side (libpatisdk) behind NativeSupport's native entry points: the
 * engine is not rebuilt, so what the SDK hands to the game is recorded here, in order.
 */
@Implements(NativeSupport.class)
public class ShadowNativeSupport {

	/** One CallNative: the game's callback id and the JSON it was given. */
	public static class Call {
		public final int id;
		public final String json;

		Call(int id, String json) {
			this.id = id;
			this.json = json;
		}

		@Override
		public String toString() {
			return id + " " + json;
		}
	}

	public static final List<Call> calls = new CopyOnWriteArrayList<Call>();
	public static final List<Integer> unregistered = new CopyOnWriteArrayList<Integer>();

	@Implementation
	protected static void CallNative(int nativeFunctionID, String jsonString) {
		calls.add(new Call(nativeFunctionID, jsonString));
	}

	@Implementation
	protected static void UnregisterNativeCallback(int nativeFunctionID) {
		unregistered.add(nativeFunctionID);
	}

	/** Forgets all that the game side has received, PatiFriends' callbacks included. */
	public static void reset() {
		calls.clear();
		unregistered.clear();
		ShadowPatiFriendsNative.received.clear();
	}
}
