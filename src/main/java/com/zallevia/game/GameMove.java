/*
 * Network-sendable moves: each subclass turns its public final fields into one colon-separated
 * text message for a GameClient.
 */
package com.zallevia.game;

import com.zallevia.log.PoolLog;
import com.zallevia.net.GameClient;

public class GameMove {
	/**
	 * The base class sends nothing and only logs an error; both subclasses here override it.
	 */
	public void sendTo(GameClient client) {
		PoolLog.logError("GameMove: directly called sendTo");
	}

	public static class ShotMove extends GameMove {
		public final long sourceId, targetId;
		public final float x, y;
		public final float dx, dy;
		public final float spin;

		public ShotMove(long sourceId, long targetId, float x, float y, float dx,
				float dy, float spin) {
			super();
			this.sourceId = sourceId;
			this.targetId = targetId;
			this.x = x;
			this.y = y;
			this.dx = dx;
			this.dy = dy;
			this.spin = spin;
		}

		@Override
		public void sendTo(GameClient client) {
			// Shot message: prefix re:sm, then ids, x, y, dx, dy and spin in that order; floats
			// use Java's default string form.
			client.send("re:sm:" + sourceId + ":" + targetId + ":" + x + ":" + y + ":" + dx + ":"
					+ dy + ":" + spin);
		}
	}
	
	public static class PowerMove extends GameMove {
		public final long sourceId, targetId;
		public final float x, y;
		
		public PowerMove(long sourceId,
				long targetId, float x, float y) {
			super();
			this.sourceId = sourceId;
			this.targetId = targetId;
			this.x = x;
			this.y = y;
		}
		
		@Override
		public void sendTo(GameClient client) {
			client.send("re:pwm:" + sourceId + ":" + targetId + ":" + x + ":" + y);
		}
	}
}
