/*
 * Activity for the tournament screen: it gives ServerActivity its layout and, when views are set
 * up, titles the header fragment "Tournament".
 */
package com.zallevia.pool.tournament;

import com.zallevia.pool.R;
import com.zallevia.pool.ServerActivity;
import com.zallevia.pool.multiplayer.HeaderFragment;

public class TournamentLobby extends ServerActivity {
	private HeaderFragment header;

	@Override
	protected final int getLayoutResId() {
		return R.layout.tournament;
	}

	@Override
	protected final void initViews() {
		// The layout must contain a HeaderFragment with this id for setTitle to work.
		header = (HeaderFragment) fragmentManager.findFragmentById(R.id.frag_header);
		header.setTitle("Tournament");
	}

	@Override
	protected final void releaseResources() {
	}
}
