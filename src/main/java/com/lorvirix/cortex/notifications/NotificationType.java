/*
 * Enumerates notification types, each paired with a fixed integer, and converts integers back to
 * values. Notification maps server type ids onto these values.
 */
package com.lorvirix.cortex.notifications;

public enum NotificationType {
	NotSpecified(-1),
	PostUpdate(0),
	ConnectionCreated(1),
	Invitation(2),
	TransferRequest(3),
	CommentUpdate(4);
	
	public int numVal;
	
	NotificationType(int value) {
		numVal = value;
	}
	
	public int getNumVal() { return numVal; }	
	
	/**
	 * Returns true for PostUpdate through CommentUpdate (values 0 to 4) and false only for
	 * NotSpecified.
	 */
	public static boolean isValid(NotificationType i) {
		return (i.getNumVal() > NotSpecified.getNumVal()) && (i.getNumVal() <= CommentUpdate.getNumVal());
	}

	/**
	 * For example, 3 gives TransferRequest, and any integer outside 0 to 4 gives NotSpecified.
	 */
	public static NotificationType getNotificationType(int i) {
		NotificationType temp;
		
		switch(i) {
			case 0:
				temp = NotificationType.PostUpdate;
				break;
			case 1:
				temp = NotificationType.ConnectionCreated;
				break;
			case 2:
				temp = NotificationType.Invitation;
				break;
			case 3:
				temp = NotificationType.TransferRequest;
				break;
			case 4:
				temp = NotificationType.CommentUpdate;
				break;
			default:
				temp = NotificationType.NotSpecified;
				break;
		}
		
		return temp;
	}
}
