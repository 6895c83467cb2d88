/*
 * Extends ObjectInstance with notification fields read from the same JSON once the parent
 * constructor has run. Meta, object name and type are each looked up under a short key ("m", "o",
 * "t") first and under the long key only when that yields null. The context reference's object
 * string is mapped to a NotificationContext. The type id is compared with four constant id strings
 * to pick a NotificationType. typeIdWithType performs the reverse lookup from an enum value back
 * to an ObjectId.
 */
package com.lorvirix.cortex.notifications;

import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.contextobjects.BaseDefinition;
import com.lorvirix.cortex.model.contextobjects.CortexParser;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.primitives.ObjectId;
import com.lorvirix.cortex.model.primitives.Reference;

import org.jetbrains.annotations.Nullable;

public class Notification extends ObjectInstance {
	
	/**
	 * These four id strings are the only values that configureEnumeratedTypeWithType recognises,
	 * and typeIdWithType produces exactly these.
	 */
	public static final String kInviteExistingUser = "4e6620496e76457873746e67";
	public static final String kConnectionCreated = "4e6620436e6e637443727464";
	public static final String kFeedPostUpdate = "4e66204665656473506f7374";
	public static final String kFeedCommentUpdate = "4e66204665656473436d6e74";
	
	public Reference context;
	public JsonObject meta;
	public String  objectName;
	public ObjectId type;
	public NotificationType typeEnumerated;
	public NotificationContext contextEnumerated;
	
	public Notification(JsonObject json, CortexParser parser) {
		super(json, parser);
		// When no context is parsed, contextEnumerated stays null rather than becoming NotSet.
		context = parser.parse(json, "context",Reference.class);
		if (context != null) {
			String contextType = context.getObject();
			// The reference must carry an object string; a null one throws here. Strings not
			// listed below map to NotSet.
			if (contextType.equals("account")) {
				contextEnumerated = NotificationContext.Colleague;
			} else if (contextType.equals("conversation")) {
				contextEnumerated = NotificationContext.Conversation;
			} else if (contextType.equals("team")) {
				contextEnumerated = NotificationContext.Team;
			} else if (contextType.equals("org")) {
				contextEnumerated = NotificationContext.Org;
			} else if (contextType.equals("patientfile")) {
			    contextEnumerated = NotificationContext.Patient;
            } else {
				contextEnumerated = NotificationContext.NotSet;
			}
		}

		// If the JSON holds both "m" and "meta", the "m" value is kept.
		meta = parser.parse(json, "m", JsonObject.class);
		if (meta == null) {
			meta = parser.parse(json, "meta", JsonObject.class);
		}

		objectName = parser.parse(json, "o", String.class);
		if (objectName == null) {
			objectName = parser.parse(json, "object", String.class);
		}

		type = parser.parse(json, "t", ObjectId.class);
		if (type == null) {
			type = parser.parse(json, "type", ObjectId.class);
		}

		// Runs after the fallback above, so the long "type" key is also considered.
		configureEnumeratedTypeWithType(type);
	}
	
	public static ObjectId typeIdWithType(NotificationType type) {
		ObjectId newType;
		
		// TransferRequest and NotSpecified have no constant and fall to the default, giving an id
		// that matches none of the four constants.
		switch(type) {
			case PostUpdate:
				newType = new ObjectId(kFeedPostUpdate);
				break;
			case ConnectionCreated:
				newType = new ObjectId(kConnectionCreated);
				break;
			case Invitation:
				newType = new ObjectId(kInviteExistingUser);
				break;
			case CommentUpdate:
				newType = new ObjectId(kFeedCommentUpdate);
				break;
			default:
				newType = new ObjectId("");
				break;
		}
		
		return newType;
	}

	private void configureEnumeratedTypeWithType(ObjectId objectID) {
		// A missing type and any unrecognised id both give NotSpecified, so TransferRequest is
		// never assigned here.
		if (objectID == null) {
			typeEnumerated = NotificationType.NotSpecified;
			return;
		}
		
		if (objectID.stringRepresentation().equals(Notification.kConnectionCreated)) {
			typeEnumerated = NotificationType.ConnectionCreated;
		} else if (objectID.stringRepresentation().equals(Notification.kInviteExistingUser)) {
			typeEnumerated = NotificationType.Invitation;
		} else if (objectID.stringRepresentation().equals(Notification.kFeedPostUpdate)) {
			typeEnumerated = NotificationType.PostUpdate;
		} else if (objectID.stringRepresentation().equals(Notification.kFeedCommentUpdate)) {
			typeEnumerated = NotificationType.CommentUpdate;
		} else {
			typeEnumerated = NotificationType.NotSpecified;		
		}
	}

	//Getters
	public Reference getContext() {
		return context;
	}
	
	public NotificationContext getContextEnumerated() {
		return contextEnumerated;
	}

	public JsonObject getMeta() {
		return meta;
	}
	
	/**
	 * Delegates to the superclass's getObjectDefinition and may return null.
	 */
	@Override
	@Nullable
	public BaseDefinition getObjectDefinition() {
		return super.getObjectDefinition();
	}
	
	public String getObjectName() {
		return objectName;
	}
	
	public ObjectId getType() {
		return type;
	}
	
	public NotificationType getTypeEnumerated() {
		return typeEnumerated;
	}
}
