/*
 * Holds the meetings parsed from a server XML response and answers queries on them. parseFrom
 * replaces the contents with one MeetingInfo per "app" element, and it throws a ServerException
 * when it reaches an "error" element. findById and findNextActive scan the list in order.
 * sortByUpcoming puts future meetings first and past ones after. MeetingObservable passes four
 * kinds of meeting events to registered MeetingListener objects.
 */
package com.sylatra;

import android.database.Observable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("UnusedDeclaration")
public class MeetingList extends ArrayList<MeetingInfo>
{
	public boolean loaded;
	
	public void parseFrom( XmlPullParser parser ) throws ServerException, IOException, XmlPullParserException
	{
		// Because the list is cleared first, a thrown error leaves it holding only the meetings
		// parsed before the error element.
		clear();

		int eventType = parser.getEventType();
		while( eventType != XmlPullParser.END_DOCUMENT )
		{
			if( eventType == XmlPullParser.START_TAG )
			{
				final String  xmlElement = parser.getName();
				if( "error".equals( xmlElement ))
					throw ServerException.fromXml( parser );
				else if( "app".equals( xmlElement ))
				{
					final MeetingInfo meeting = new MeetingInfo();
					meeting.parseAttributes( parser );
					add( meeting );
				}
			}
			// next() advances past every event, including other elements, so "app" elements nested
			// anywhere in the document are still collected.
			eventType = parser.next();
		}
	}

	protected MeetingInfo findById( String id )
	{
		if( id == null )
			return null;

		for( MeetingInfo item : this )
		{
			if( id.equals( item.appId ))
			{
				return item;
			}
		}

		return null;
	}

	/**
	 * Returns the state "A" meeting with the smallest time strictly after now, or null. A meeting
	 * at exactly now is excluded, and on equal times the earlier one in list order wins.
	 */
	protected MeetingInfo findNextActive()
	{
		final long now = System.currentTimeMillis();
		MeetingInfo ongoing = null;
		for( MeetingInfo item : this )
		{
			// find the next active meeting available
			if( "A".equals( item.state ))
			{
				if( item.time > now && ( ongoing == null || item.time < ongoing.time ))
				{
					ongoing = item;
				}
			}
		}
		return ongoing;
	}

	/**
	 * A meeting at exactly now counts as upcoming. Example with now=100 and times 150, 120, 90,
	 * 50: the sorted order is 120, 150 (upcoming, earliest first), then 90, 50 (past, most recent
	 * first).
	 */
	private static int compareUpcoming( long now, MeetingInfo m1, MeetingInfo m2 )
	{
		if(( m1.time >= now && m2.time >= now ))
		{
			if( m1.time == m2.time )
				return 0;
			// upcoming meetings: earliest first
			return m1.time < m2.time ? -1 : 1;
		}
		if( m1.time >= now && m2.time < now )
			return -1;
		if( m1.time < now && m2.time >= now )
			return 1;
		if( m1.time == m2.time )
			return 0;
		// past meetings: most recent first
		return m1.time > m2.time ? -1 : 1;
	}

	public void sortByUpcoming()
	{
		// now is captured once, so every comparison in the sort uses the same cutoff and the
		// ordering stays consistent.
		final long now = Calendar.getInstance().getTimeInMillis();
		Collections.sort( this, (m1, m2) -> compareUpcoming(now, m1, m2) );
	}

	public static class MeetingObservable extends Observable
	{

		public void notifyMeetingChanged( MeetingInfo meeting )
		{
			// Each callback runs while the base Observable's observer lock is held, and listeners
			// are called in registration order.
			synchronized( mObservers )
			{
				for( Object observer : mObservers )
				{
					final MeetingListener listener = (MeetingListener)observer;
					listener.onMeetingChanged( meeting );
				}
			}
		}

		public void notifyMeetingUpdated( MeetingInfo meeting, MeetingList meetingList )
		{
			synchronized( mObservers )
			{
				for( Object observer : mObservers )
				{
					final MeetingListener listener = (MeetingListener)observer;
					listener.onMeetingUpdated( meeting, meetingList );
				}
			}
		}

		public void notifyListRefreshed( MeetingList meetingList )
		{
			synchronized( mObservers )
			{
				for( Object observer : mObservers )
				{
					final MeetingListener listener = (MeetingListener)observer;
					listener.onListRefreshed( meetingList );
				}
			}
		}

		public void notifyMeetingAction( MeetingInfo meeting, String meetingId )
		{
			synchronized( mObservers )
			{
				for( Object observer : mObservers )
				{
					final MeetingListener listener = (MeetingListener)observer;
					listener.onMeetingAction( meeting, meetingId );
				}
			}
		}

		public void addListener( MeetingListener listener )
		{
			super.registerObserver( listener );
		}
		@Override
		public void registerObserver( Object observer )
		{
			addListener(( MeetingListener) observer );
		}
	}

	public interface MeetingListener
	{
		void onMeetingChanged( MeetingInfo meeting );
		void onMeetingUpdated( MeetingInfo meeting, MeetingList meetingList );
		void onListRefreshed( MeetingList meetingList );
		void onMeetingAction( MeetingInfo meeting, String meetingId );
	}
}
