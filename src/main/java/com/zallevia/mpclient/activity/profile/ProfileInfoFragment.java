/*
 * Fills the profile info panel for one player. initViews casts the host to Profile, registers with
 * the server's package listeners and the player registry, and binds the views. initServerData
 * first fills status, avatar and name from the registry, then requests the full profile.
 * onProfileLoaded later fills in counts, rating, description, dates, rank and win rate. Registry
 * callbacks update single views on the handler whenever they concern this fragment's player, and
 * onServerDestroyView removes both registrations.
 */
package com.zallevia.mpclient.activity.profile;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevia.general.TimeFormat;
import com.zallevia.mpclient.AppResources;
import com.zallevia.mpclient.Enums.PlayerStatus;
import com.zallevia.mpclient.PlayerInfoPkg;
import com.zallevia.mpclient.SetNameResult;
import com.zallevia.mpclient.activity.ServerFragment;
import com.zallevia.mpclient.net.PlayerListener;
import com.zallevia.mpclient.net.PlayerRegistry;
import com.zallevia.mpclient.net.ProfileCallback;
import com.zallevia.mpclient.net.RoomCallback;
import com.zallevia.mpclient.util.ContentFilters;
import com.zallevia.mpclient.util.Logger;
import com.shared.lib.util.TextFilter;

public class ProfileInfoFragment extends ServerFragment implements PlayerListener,RoomCallback,ProfileCallback
{
	private TextView descrText,statusText,ratingText,rankText,rankMaxText,winText,playedText,joinedText,lastSeenText;
	private ImageView avatarImage;
	private PlayerRegistry playerInfoSource;
	private Profile profileActivity;
	/**
	 * -1 means no player is set; initServerData does nothing until setPlayerId gives an id of 0 or
	 * more.
	 */
	private long playerId=-1;
	private int playerRank=0;

	@Override
	protected void initServerData()
	{
		if(playerId>=0)
		{
			PlayerStatus status=playerInfoSource.getStatus(playerId);
			if(status!=null)
			{
				statusText.setText(status.toString());
			}
			playerRank=playerInfoSource.getScore(playerId);

			Bitmap avatar=playerInfoSource.getAvatar(playerId);

			if(avatar!=null)
			{
				avatarImage.setImageBitmap(avatar);
			}
			else
			{
				// Uses the default avatar when the registry has no image for this player.
				avatarImage.setImageResource(AppResources.Drawables.avatar_std);
			}

			String nameMaybe=playerInfoSource.getName(playerId);
			if(nameMaybe!=null)
			{
				profileActivity.setHeaderName(nameMaybe);
			}

			// The full profile comes back through onProfileLoaded.
			server.requestProfile(playerId);

		}

	}

	@Override
	protected int getLayoutId()
	{
		return AppResources.Layouts.frag_profile_info;
	}

	@Override
	public void onGraphComplete()
	{
	}

	public String getDescription()
	{
		return descrText.getText().toString();
	}

	@Override
	protected void onServerDestroyView()
	{

		server.removePackageListener(this);
		playerInfoSource.removeListener(this);
	}

	public void setPlayerId(long playerId)
	{
		this.playerId=playerId;
	}

	@Override
	public void onScoreChanged(final long playerId,final int score)
	{
		// The player is checked before posting. onAvatarChanged and onNameChanged instead check
		// inside the runnable, against the id current when it runs.
		if(playerId==this.playerId)
		{
			handler.post(new Runnable()
			{

				@Override
				public void run()
				{
					ratingText.setText(""+score);
				}
			});
		}
	}

	@Override
	public void onGraphValue(long time,long value)
	{
	}

	@Override
	public void onAvatarChanged(final long playerId,final Bitmap avatarThumb)
	{
		handler.post(new Runnable()
		{

			@Override
			public void run()
			{
				if(playerId==ProfileInfoFragment.this.playerId)
				{
					avatarImage.setImageBitmap(avatarThumb);
				}
			}
		});
	}

	@Override
	public void onStatusChanged(final long playerId,final PlayerStatus status)
	{
		if(this.playerId==playerId)
		{
			handler.post(new Runnable()
			{

				@Override
				public void run()
				{
					statusText.setText(status.toString());
				}
			});
		}
	}

	@Override
	public void onNameChanged(final long playerId,final String name)
	{
		handler.post(new Runnable()
		{

			@Override
			public void run()
			{
				if(playerId==ProfileInfoFragment.this.playerId)
				{
					profileActivity.setHeaderName(name);
				}
			}
		});
	}

	@Override
	public void onSetNameResult(SetNameResult result)
	{

	}

	@Override
	public void onProfileLoaded(final PlayerInfoPkg info)
	{
		// The package listener is shared, so profiles of other players are ignored.
		if(info.playerId==playerId)
		{
			Logger.debug("ProfileInfo: pkg received");
			handler.post(new Runnable()
			{

				@Override
				public void run()
				{
					int games=info.losses+info.wins;
					playedText.setText(""+games);

					// A negative cached score means no rating is known yet, so it is requested
					// from the server instead.
					int rating=server.getPlayers().getScore(playerId);

					if(rating>=0)
					{
						ratingText.setText(""+rating);
					}
					else
					{
						server.requestRating(playerId);
					}

					// Skips null, empty or literal "null" descriptions, leaving the current text
					// in place.
					if(info.description!=null&&info.description.length()>0&&!info.description.equals("null"))
					{
						showDescription(info.description);
					}

					profileActivity.setHeaderName(info.name);
					joinedText.setText(TimeFormat.formatDateTime(info.joinTime));
					lastSeenText.setText(TimeFormat.formatDateTime(info.lastSeenTime));
					rankText.setText(""+info.rank);
					rankMaxText.setText(""+info.rankMax);

					// Float division, then truncation: 7 wins of 9 games gives 77.7, shown as 77%.
					// With no games, 0/0 gives NaN, which the cast turns into 0%.
					long winPercent=(long)(((float)info.wins)/games*100);
					winText.setText(winPercent+"%");
				}
			});
		}
	}

	@Override
	protected void initViews(View view)
	{
		// The cast only succeeds when this fragment is hosted by Profile.
		profileActivity=(Profile)getActivity();
		playerInfoSource=server.getPlayers();

		server.addPackageListener(this);
		playerInfoSource.addListener(this);

		descrText=(TextView)view.findViewById(AppResources.Ids.txt_profile_descr);

		statusText=(TextView)view.findViewById(AppResources.Ids.txt_profile_status);

		playedText=(TextView)view.findViewById(AppResources.Ids.txt_profile_played);

		ratingText=(TextView)view.findViewById(AppResources.Ids.txt_profile_rating);

		rankMaxText=(TextView)view.findViewById(AppResources.Ids.txt_profile_rank_max);

		rankText=(TextView)view.findViewById(AppResources.Ids.txt_profile_rank);

		winText=(TextView)view.findViewById(AppResources.Ids.txt_profile_win);

		joinedText=(TextView)view.findViewById(AppResources.Ids.txt_profile_joined);

		lastSeenText=(TextView)view.findViewById(AppResources.Ids.txt_profile_lastseen);

		avatarImage=(ImageView)view.findViewById(AppResources.Ids.img_profile_avatar);
	}

	public void showDescription(String text)
	{
		// Decodes, then normalizes, then censors banned words. This runs for both server-loaded
		// and locally edited descriptions.
		String normalized=TextFilter.normalize(TextFilter.decode(text));
		String censored=TextFilter.censor(ContentFilters.bannedWords,normalized);
		descrText.setText(censored);
	}
}
