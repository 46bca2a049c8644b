/*
 * Fills one meeting row view from a MeetingInfo: a title line with an optional cancellation marker
 * and a long-date, short-time stamp; a distance and compass block; a participant list; and an
 * italic relative-time line. bind() is the entry point. It calls addOrganizerView and
 * addParticipantView, and each of those calls inflates one participant item and chooses its name
 * and icon source. All inputs are fixed at construction, so bind can be repeated on the same view.
 */
package com.sylatra;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class MeetingItemBinder
{
	private final View view;
	private final Activity activity;
	private final ImageLoader imageLoader;
	private final MeetingInfo meeting;
	private final Location location;

	public MeetingItemBinder( View view, Activity activity, ImageLoader imageLoader, MeetingInfo meeting, Location location )
	{
		this.view = view;
		this.activity = activity;
		this.imageLoader = imageLoader;
		this.meeting = meeting;
		this.location = location;
	}

	/**
	 * Resolves the invitee to a Friend. If the id matches the signed-in user, the user's own info
	 * is used; otherwise the friends list is searched, and that search may find nothing. With a
	 * Friend, a bitmap the Friend already holds is used directly, and Friend.blankBitmap maps to
	 * the default thumbnail. Otherwise the image loader is called, and it is given the friend as a
	 * callback target when its status is non-zero. With no Friend, the cache path and picture URL
	 * are built from the user id alone.
	 */
	private void addParticipantView( LinearLayout participantsView, MeetingInfo.Invitee invitee )
	{
		final Friend friend;
		final AppState appState = AppState.INSTANCE;
		if( appState.getUserId().equals( invitee.userId ))
		{
			friend = appState.getUserInfo();
		}
		else
		{
			friend = Friends.instance.getFriends().findByUserId( invitee.userId );
		}

		final View item = activity.getLayoutInflater().inflate( R.layout.meeting_participant_item, participantsView, false );
		final TextView nameText = (TextView)item.findViewById( R.id.name );
		final ImageView iconView = (ImageView)item.findViewById( R.id.icon );
		final StringBuilder nameBuff = new StringBuilder();
		if( friend != null )
		{
			nameBuff.append( friend.getDisplayName() );

			final String filePath = friend.getFilePath();
			final String pictureURL = friend.getPictureUrl();
			iconView.setTag( filePath );
			if( pictureURL != null )
			{
				final Bitmap bitmap = friend.getBitmap();
				if( bitmap != null )
				{
					if( bitmap != Friend.blankBitmap )
					{
						iconView.setImageBitmap( bitmap );
					}
					else
					{
						iconView.setImageResource( R.drawable.thumb_user_default );
					}
				}
				else if( friend.status != 0 )
				{
					imageLoader.displayImageWithCallback( pictureURL, filePath, iconView, friend );
				}
				else
				{
					imageLoader.displayImage( pictureURL, filePath, iconView );
				}
			}
			else
			{
				iconView.setImageResource( R.drawable.thumb_user_default );
			}
		}
		else
		{
			nameBuff.append( invitee.getDisplayName() );

			final String filePath = Friend.cacheFileFor( invitee.userId, "0" ).getAbsolutePath();
			final String pictureURL = Friend.friendPictureUrl( invitee.userId );
			iconView.setTag( filePath );
			imageLoader.displayImage( pictureURL, filePath, iconView );
		}

		// The display name and the invitee's HTML are joined before parsing, so both appear as one
		// styled string.
		nameText.setText( Html.fromHtml( nameBuff + invitee.toHtml() ));

		participantsView.addView( item );
	}

	/**
	 * Builds an invitee for the host with RSVP state ORGANIZER, the meeting comment, and the
	 * unknown-user label as last name. The invitee's own display name is only used when no Friend
	 * matches the host id.
	 */
	private void addOrganizerView( LinearLayout participantsView, MeetingInfo meeting )
	{
		final MeetingInfo.Invitee invitee = new MeetingInfo.Invitee();
		invitee.userId = meeting.hostId;
		invitee.lastName = activity.getString( R.string.lbl_unknown_user );
		invitee.rsvpState = "ORGANIZER";
		invitee.comment = meeting.comment;

		addParticipantView( participantsView, invitee );
	}

	public void bind()
	{
		final TextView nameView = (TextView)view.findViewById( R.id.name );

		final TextView infoView = (TextView)view.findViewById( R.id.info );

		final LinearLayout participants = (LinearLayout)view.findViewById( R.id.participants );

		String meetingName = meeting.title;
		if( TextUtils.isEmpty( meetingName ))
			meetingName = activity.getString( R.string.lbl_meeting );
		if( meeting.isCancelled() )
		{
			// The cancellation marker is HTML inside the title and is parsed later by
			// Html.fromHtml together with the date line.
			meetingName += " <font color=#d50000> - " + activity.getString( R.string.lbl_meeting_cancelled ) + "</font>";
		}
		final StringBuilder markup = new StringBuilder();
		markup.append( meetingName ).append( "<br>" );

		final Date time = new Date( meeting.time );
		final DateFormat df = DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.SHORT );
		markup.append( "<small>" ).append( df.format( time )).append( "</small>" );

		nameView.setText( Html.fromHtml( markup.toString() ));

		final CompassView compassView = (CompassView)view.findViewById( R.id.compass );
		final View compassDistView = view.findViewById( R.id.compassdistance );

		// Distance and compass need both the device position and the meeting position; if either
		// is missing, the whole block is hidden.
		if( location != null )
		{
			final Location meetLocation = meeting.getLocation();
			if( meetLocation != null )
			{
				final TextView distView = (TextView)view.findViewById( R.id.distance );
				distView.setText( AppState.INSTANCE.getUserInfo().formatDistance( meetLocation.distanceTo( location )));
				compassView.setLocation( meetLocation );
				compassDistView.setVisibility( View.VISIBLE );
			}
			else
			{
				compassDistView.setVisibility( View.GONE );
			}
		}
		else
		{
			compassDistView.setVisibility( View.GONE );
		}

		final MeetingInfo.Invitee ownInvitee = meeting.getOwnInvitee();

		// Clearing first stops rebinding a reused view from stacking old participant rows.
		participants.removeAllViews();
		// Row order is: the current user's own entry first, but only when they are not the host;
		// then the organizer; then every other invitee.
		if( !AppState.INSTANCE.getUserId().equals( meeting.hostId ) && ownInvitee != null )
		{
			addParticipantView( participants, ownInvitee );
		}
		addOrganizerView( participants, meeting );

		for( MeetingInfo.Invitee invitee : (List<MeetingInfo.Invitee>)meeting.invitees )
		{
			// This is a reference comparison that skips exactly the object returned by
			// getOwnInvitee. When the current user is the host, their invitee entry is therefore
			// neither added above nor here, and they appear only as organizer.
			if( invitee != ownInvitee )
			{
				addParticipantView( participants, invitee );
			}
		}

		if( !meeting.isCancelled() )
		{
			final String timeSinceFormatted = meeting.getRelativeTime( view.getContext() );
			// An empty relative time is shown as the occurred-in-past label instead.
			if( TextUtils.isEmpty( timeSinceFormatted ))
			{
				infoView.setText( Html.fromHtml( "<i>" + activity.getString( R.string.lbl_occurred_in_past ) + "</i>" ));
			}
			else
			{
				infoView.setText( Html.fromHtml( "<i>" + timeSinceFormatted + "</i>" ));
			}
			infoView.setVisibility( View.VISIBLE );
		}
		else
		{
			infoView.setVisibility( View.GONE );
		}
	}
}
