/*
 * Enumerates the kinds of object a notification's context can point to, each paired with a fixed
 * integer, and converts between the two.
 */
package com.lorvirix.cortex.notifications;

public enum NotificationContext {
	NotSet(-1),
	Colleague(0),
	Conversation(1),
	Team(2),
	Org(3),
	Patient(4);
	
	public int numVal;
	
	NotificationContext(int value) {
		numVal = value;
	}
	
	public int getNumVal() { return numVal; }
	
	/**
	 * Returns true for Colleague through Patient (values 0 to 4) and false only for NotSet; a null
	 * argument throws.
	 */
	public static boolean isValid(NotificationContext i) { return ((i.getNumVal() > NotSet.getNumVal()) && (i.getNumVal() <= Patient.getNumVal())); }
	
	/**
	 * This is the inverse of numVal; any integer outside 0 to 4, for example 7 or -1, gives
	 * NotSet.
	 */
	public static NotificationContext getNotificationContext(int i) {
		NotificationContext temp;
		
		switch(i) {
			case 0:
				temp = NotificationContext.Colleague;
				break;
			case 1:
				temp = NotificationContext.Conversation;
				break;
			case 2:
				temp = NotificationContext.Team;
				break;
			case 3:
				temp = NotificationContext.Org;
				break;
			case 4:
				temp = NotificationContext.Patient;
				break;
			default:
				temp = NotificationContext.NotSet;
				break;
		}
		
		return temp;
	}
}
