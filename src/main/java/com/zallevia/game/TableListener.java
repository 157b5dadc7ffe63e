/*
 * Table callbacks for updates, pocketed balls, and status changes (new, old).
 */
package com.zallevia.game;

public interface TableListener {
	public void onUpdate();
	
	public void onBallPocketed(Ball b);
	
	public void onStatusChanged(Table.TableStatus newStatus, Table.TableStatus oldStatus);
}
