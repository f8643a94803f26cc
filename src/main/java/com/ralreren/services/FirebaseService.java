/*
 * Handles Firebase Cloud Messaging callbacks. Each new token is stored, and if the user is logged
 * in it is sent to the server while a foreground notification is shown; the notification is
 * removed whether the request succeeds or fails. Data messages are ignored while logged out;
 * otherwise their id either forces a download or resets visit sync state and forces an upload.
 */
package com.ralreren.services;

import android.app.Notification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralreren.interfaces.INetworkReceiver;
import com.ralreren.models.Visit;
import com.ralreren.models.network.RZResponse;
import com.ralreren.models.network.req.ReqToken;
import com.ralreren.utilities.helpers.NotificationHelper;
import com.ralreren.utilities.network.NetworkManager;
import com.ralreren.utilities.persistent.AppState;
import com.ralreren.utilities.persistent.SyncState;

import java.util.Map;

public class FirebaseService extends FirebaseMessagingService implements INetworkReceiver
{
	public static final String TOPIC_UPDATE = "topic_update";
	
	@Override
	public final void onNewToken(final String token)
	{
		// The token is stored before the login check, so it is kept even when the user is logged
		// out.
		AppState.setFirebaseToken(this, token);
		
		if(!AppState.isLoggedIn(this))
		{
			return;
		}
		
		final Notification notification = NotificationHelper.getUpdateTokenNotification(this);
		startForeground(NotificationHelper.UPDATE_TOKEN_NOTI_ID, notification);
		
		final ReqToken request = new ReqToken(token);
		NetworkManager.send(getApplication(), request, this);
	}
	
	@Override
	public final void onMessageReceived(final RemoteMessage remote_message)
	{
		if(!AppState.isLoggedIn(this))
		{
			return;
		}
		
		final Map<String, String> data = remote_message.getData();
		
		// String.valueOf turns a missing id into a non-null string, since switching on a null
		// String throws.
		switch(String.valueOf(data.get("id")))
		{
			case "1":
				// Forcing the download skips the is-due check in signal().
				DownloadService.signal(this, true);
				break;
			case "2":
				DownloadService.signal(this, true);
				NotificationHelper.showScheduleNotification(this);
				break;
			case "3":
				// Resets visit upload state before forcing an upload. Messages with any other id,
				// or none, are ignored.
				SyncState.onVisitsUpload(this, 0L);
				Visit.resetUnsyncState(this);
				UploadService.signal(this, true);
				break;
		}
	}
	
	@Override
	public final void receive(final RZResponse data)
	{
		// Both outcomes remove the notification started in onNewToken.
		stopForeground(true);
	}
	
	@Override
	public final void receiveError(final RZResponse data)
	{
		stopForeground(true);
	}
}
