/*
 * Shows a row of ball icons that gives the pocket status for the current player. The constructor
 * inflates the layout into this view and caches nine image slots. update picks one of two
 * ball-to-slot mappings by billiard type and sets each slot's image. In team play only the
 * player's own team is drawn, with pocketed balls in their own image and the rest as a
 * placeholder; nine-ball draws balls one to nine in their own images.
 */
package com.zallevia.pool.gameview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zallevia.game.Ball;
import com.zallevia.game.Game;
import com.zallevia.game.Player;
import com.zallevia.log.BallImages;
import com.zallevia.log.PoolLog;
import com.zallevia.pool.R;

public class PocketView extends LinearLayout {

	private LinearLayout pocketLayout;
	private ImageView ballImage0,ballImage1,ballImage2,ballImage3;
	private ImageView ballImage4,ballImage5,ballImage6,ballImage7;
	private ImageView ballImage8;
	private Context context;
	
	public PocketView(Context possibleActivity, AttributeSet attrs) {
		super(possibleActivity, attrs);

		context = possibleActivity;
		
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
        		(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as root attaches the inflated children to this view, and inflate then
        // returns that root, so pocketLayout refers to this PocketView itself.
        pocketLayout = (LinearLayout)inflater.inflate(R.layout.pocketview, this);

		ballImage0 = (ImageView)pocketLayout.findViewById(R.id.img_pocketview_0);
		ballImage1 = (ImageView)pocketLayout.findViewById(R.id.img_pocketview_1);
		ballImage2 = (ImageView)pocketLayout.findViewById(R.id.img_pocketview_2);
		ballImage3 = (ImageView)pocketLayout.findViewById(R.id.img_pocketview_3);
		
		ballImage4 = (ImageView)pocketLayout.findViewById(R.id.img_pocketview_4);
		ballImage5 = (ImageView)pocketLayout.findViewById(R.id.img_pocketview_5);
		ballImage6 = (ImageView)pocketLayout.findViewById(R.id.img_pocketview_6);
		ballImage7 = (ImageView)pocketLayout.findViewById(R.id.img_pocketview_7);
		
		ballImage8 = (ImageView)pocketLayout.findViewById(R.id.img_pocketview_8);
	}    
	
	/**
	 * Team mapping: B1 to B7 go to slots 0 to 6, and B9 to B15 reuse the same slots 0 to 6, so
	 * both groups share one row. update draws only one team's balls per call. Any other type, B8
	 * included, yields null and is skipped, so slots 7 and 8 are never set here.
	 */
	private ImageView getTeamBallImage(Ball.BallType bt)
	{
		switch(bt)
		{			
			case B1: 
				return ballImage0;
			case B2: 
				return ballImage1;
			case B3: 
				return ballImage2;
			case B4: 
				return ballImage3;
			case B5: 
				return ballImage4;
			case B6: 
				return ballImage5;
			case B7: 
				return ballImage6;
			case B9: 
				return ballImage0;
			case B10: 
				return ballImage1;
			case B11: 
				return ballImage2;
			case B12: 
				return ballImage3;
			case B13: 
				return ballImage4;
			case B14: 
				return ballImage5;
			case B15: 
				return ballImage6;	
			default:
				return null;
		}

	}
	
	/**
	 * Nine-ball mapping: B1 to B9 go to slots 0 to 8 in order, and any other type yields null so
	 * the caller skips it.
	 */
	private ImageView getNineBallImage(Ball.BallType bt)
	{
		switch(bt)
		{
			case B1: 
				return ballImage0;
			case B2: 
				return ballImage1;
			case B3: 
				return ballImage2;
			case B4: 
				return ballImage3;
			case B5: 
				return ballImage4;
			case B6: 
				return ballImage5;
			case B7: 
				return ballImage6;
			case B8:
				return ballImage7;
			case B9: 
				return ballImage8;

			default:
				return null;
		}

	}
    
    public void update(Game.BillardType bt, Ball[] balls, Player player)
    {
    	switch(bt)
    	{
    	    default:
    	    	// Until the player has a team, the whole row is hidden instead of drawn.
    	    	if (player.mTeam != null)
    	    	{
    	    		PoolLog.logDebug("PV: update for team " + player.mTeam);
    	    		
    	    		pocketLayout.setVisibility(VISIBLE);
    	    		
    	    		for(Ball ball : balls)
    	    		{    	    		
    	    			// only for my team
    	    			if (ball.bt.getBallTeam() != player.mTeam)
    	    				continue;
    	    			
    	    			// For example, B8 maps to no slot here, so img is null and nothing is
    	    			// drawn for it.
    	    			ImageView img = getTeamBallImage(ball.bt);
    	    			if (img != null)
    	    			{
    	    				if (ball.isPocketed())
    	    					img.setImageResource(
    	    							BallImages.getNoShadowBallDrawable(ball.bt));
    	    				else
    	    				{
    	    					// An unpocketed ball shows one of two placeholder drawables,
    	    					// chosen by whether its team is FULL or not.
    	    					if (ball.bt.getBallTeam() == Game.Team.FULL)
    	    						img.setImageResource(R.drawable.balls_noshad0017);
    	    					else
    	    						img.setImageResource(R.drawable.balls_noshad0016);
    	    				}
    	    			}
    	    		}
    	    	}
    	    	else
    	    	{
    	    		pocketLayout.setVisibility(INVISIBLE);
    	    	}
    	    	break;
    	    	
    	    // Nine-ball ignores the player and pocketed state, and shows every mapped ball in its
    	    // own image.
    	    case BALL9: 
    	 
    	    	// for all balls
    	    	for(Ball ball : balls)
    	    	{    		
    	    		pocketLayout.setVisibility(VISIBLE);
    	    		
    	    		ImageView img = getNineBallImage(ball.bt);
    	    		
    	    		if (img != null)
    	    		{
    	    			img.setImageResource(BallImages.getNoShadowBallDrawable(ball.bt));

    	    		}
    	    	}
    	    	break;
    	    	
    	}
    }
}
