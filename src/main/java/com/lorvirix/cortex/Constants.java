/*
 * Holds the string and integer constants the library shares: fault code strings, key names such as
 * "acl" or "_id", HTTP status codes and method names, MIME types, local notification names,
 * MongoDB-style query operators and single-character separators. Every field of an interface is
 * implicitly public, static and final, so callers write Constants.kName or implement the interface
 * to use bare names, as DataValidator does with Constants.kBlankSpace and Constants.kApostrophe.
 * Each field is a compile-time constant, so javac copies its value into every class that reads it,
 * and changing a value here takes effect only after those classes are recompiled. Several names
 * hold the same value, so a value cannot be mapped back to one name.
 */
package com.lorvirix.cortex;

/**
 * Silences unused-symbol warnings for every constant declared below; it has no effect at run time.
 */
@SuppressWarnings("unused")
public interface Constants {

    /**
     * Fault-code strings start here; most values carry a "k" prefix, and the value need not repeat
     * the field name, for example kFaultErrorTokenExpired holds "kTokenExpired" and
     * kFaultAccessDenied holds "kAccessDenied".
     */
    String kFault = "fault";
    String kFualts = "faults";
    String kFaultAccessDenied = "kAccessDenied";
    String kFaultAccountNotActivated = "kAccountNotActivated";
    String kFaultAccountNotVerified = "kAccountNotVerified";
    String kFaultAccountActivationRequired = "kAccountActivationRequired";
    String kFaultAccountLocked = "kAccountLocked";
    String kFaultCastError = "kCastError";
    String kFaultCouldNotReadCookies = "kCouldNotReadCookies";
    String kFaultCreatableOnly = "kCreatableOnly";
    String kFaultEnumValue = "kEnumValue";
    String kFaultError = "kError";
    String kFaultErrorTokenExpired = "kTokenExpired";
    String kFaultExists = "kExists";
    String kFaultExpired = "kExpired";
    String kFaultFingerprintMismatch = "kFingerprintMismatch";
    String kFaultIllegalExpansion = "kIllegalExpansion";
    String kFaultInternalLoginFail = "kInternalLoginFail";
    String kFaultInvalidArgument = "kInvalidArgument";
    String kFaultInvalidCredentials = "kInvalidCredentials";
    String kFaultInvalidNPI = "kInvalidNPI";
    String kFaultInvalidDateOfBirth = "kInvalidDateOfBirth";
    String kFaultInvalidDomainFormat = "kInvalidDomainFormat";
    String kFaultInvalidEmailFormat = "kInvalidEmailFormat";
    String kFaultInvalidFingerprint = "kInvalidFingerprint";
    String kFaultInvalidFormat = "kInvalidFormat";
    String kFaultInvalidIPv4AddrOrCidr = "kInvalidIPv4AddrOrCidr";
    String kFaultInvalidJSON = "kInvalidJSON";
    String kFaultInvalidJSONSchema = "kInvalidJSONSchema";
    String kFaultInvalidObject = "kInvalidObject";
    String kFaultInvalidPhoneNumberFormat = "kInvalidPhoneNumberFormat";
    String kFaultInvalidRequestSignature = "kInvalidRequestSignature";
    String kFaultLocationAccessRevoked = "kLocationAccessRevoked";
    String kFaultLocationAlreadyVerified = "kLocationAlreadyVerified";
    String kFaultLocationClientMismatch = "kLocationClientMismatch";
    /**
     * kFaultMinItems, kFaultMaxItems, kFaultMaxAllowed and kFaultMinRequired have key counterparts
     * kMinItems, kMaxItems, kMaxAllowed and kMinRequired further down whose values drop the "k"
     * and start lower-case, so each pair holds two different strings.
     */
    String kFaultMinItems = "kMinItems";
    String kFaultMaxItems = "kMaxItems";
    String kFaultMaxAllowed = "kMaxAllowed";
    String kFaultLoggedInElsewhere = "kLoggedInElsewhere";
    String kFaultNewLocation = "kNewLocation";
    String kFaultUnverifiedLocation = "kUnverifiedLocation";
    String kFaultNoCredentialsSupplied = "kNoCredentialsSupplied";
    String kFaultNotDeletable = "kNotDeletable";
    String kFaultNotFound = "kNotFound";
    /**
     * Unlike its neighbours this code is a dotted string, "cortex.notFound.account", so
     * comparisons must use the full dotted form, not "kNotFound".
     */
    String kFaultAccountNotFount = "cortex.notFound.account";
    String kFaultNotImplemented = "kNotImplemented";
    String kFaultNotLoggedIn = "kNotLoggedIn";
    String kFaultNotPullable = "kNotPullable";
    String kFaultNotWritable = "kNotWritable";
    String kFaultProviderRegistrationDisabled = "kProviderRegistrationDisabled";
    String kFaultMinRequired = "kMinRequired";
    String kFaultRequestTooLarge = "kRequestTooLarge";
    String kFaultScriptCompilationError = "kScriptCompilationError";
    String kFaultSessionExpired = "kSessionExpired";
    String kFaultSessionOrgMismatch = "kSessionOrgMismatch";
    String kFaultSessionRequired = "kSessionRequired";
    String kFaultSelfRegistrationDisabled = "kSelfRegistrationDisabled";
    String kFaultScriptError = "kScriptError";
    String kFaultStaleDocument = "kStaleDocument";
    String kFaultStaleRequestSignature = "kStaleRequestSignature";
    /**
     * Its value "kRequired" differs from the constant kRequired further down, whose value is
     * "required"; the two names are not interchangeable.
     */
    String kFaultRequired = "kRequired";
    String kFaultThrottled = "kThrottled";
    String kFaultTimeout = "kTimeout";
    String kFaultTooBusy = "kTooBusy";
    String kFaultUnsupportedOperation = "kUnsupportedOperation";
    String kFaultValidationError = "kValidationError";
    String kFaultRegistrationInvitationRequired = "kRegistrationInvitationRequired";

    /**
     * These two codes also use the dotted form, with an "axon." prefix, instead of the k-prefixed
     * form; kFaultUnsafeGoodsDetected below returns to the k-prefixed form.
     */
    String kFaultUserNotEnrolled = "axon.invalidArgument.userNotEnrolled";
    String kFaultPublicUserExists = "axon.invalidArgument.publicUserExists";
    String kFaultUnsafeGoodsDetected = "kUnsafeGoodsDetected";

    String kFaultCSRFTokenMismatch = "kCSRFTokenMismatch";
    String kFaultMissingMediaSource = "kMissingMediaSource";
    String kFaultMismatchedMediaContentType = "kMismatchedMediaContentType";
    String kFaultMediaTypeNotAllowed = "kMediaTypeNotAllowed";
    String kFaultMediaNotReady = "kMediaNotReady";

    String kCallback = "callback";
    /**
     * Spelled exactly as the HTTP Cookie header name, with a capital C.
     */
    String kCookieKey = "Cookie";

    // Local Faults
    String kLocalFaultName = "Local fault";
    /**
     * kLocalFaultCodeServerError and kLocalFaultMessageServerError both hold "Server error.", so
     * for this case a code and a message cannot be told apart by value.
     */
    String kLocalFaultCodeServerError = "Server error.";
    /**
     * Its value "kIllegalState" differs from the field name, while the next three local fault
     * codes each hold their own field name as value.
     */
    String kLocalFaultCodeIllegalState = "kIllegalState";
    String kLocalFaultCodeIllegalParameter = "kLocalFaultCodeIllegalParameter";
    String kLocalFaultCodeUnhandledError = "kLocalFaultCodeUnhandledError";
    String kLocalFaultCodeCantParseErrorOrFault = "kLocalFaultCodeCantParseErrorOrFault";
    String kLocalFaultMessageServerError = "Server error.";
    String kLocalFaultMessageServerTimeout = "Server timeout.";
    String kLocalFaultMessageParameterCantBeNil = "Parameter can't be nil";
    String kLocalFaultMessageInvalidParameter = "Invalid parameter. It's either nil or not set properly.";
    String kLocalFaultMessageCantParseErrorOrFault = "Can't parse data into NSError nor MDFault objects.";
    String kLocalFaultMessageFailureCallbackWithNoFault = "Failure flow path callback with no MDFault object from server.";
    String kHTTPLocalFaultName = "HTTP";
    String kUnknownHost = "kUnknownHost";

    // HTTP Status codes
    int kHTTPStatusCodeOK = 200;
    /**
     * Standard HTTP status numbers; declaration order carries no meaning (403 is declared after
     * 500), and 302 is the only redirect code listed.
     */
    int kHTTPStatusCodeCreated = 201;
    int kHTTPStatusCodeAccepted = 202;
    int kHTTPStatusCodeFound = 302;
    int kHTTPStatusCodeBadRequest = 400;
    int kHTTPStatusCodeUnauthorized = 401;
    int kHTTPStatusCodeNotFound = 404;
    int kHTTPStatusCodeInternalServerError = 500;
    int kHTTPStatusCodeForbidden = 403;
    int kHTTPStatusCodeNotImplemented = 501;
    int kHTTPStatusCodeBadGateway = 502;
    int kHTTPStatusCodeServiceUnavailable = 503;
    int kHTTPStatusCodeGatewayTimeout = 504;

    // HTTP Methods
    String kHttpPatch = "PATCH";
    /**
     * Upper-case method tokens as they appear on an HTTP request line; HTTP method names are
     * case-sensitive, so a lower-case "patch" is a different method.
     */
    String kHttpPut = "PUT";
    String kHttpHead = "HEAD";
    String kHttpDelete = "DELETE";
    String kHttpGet = "GET";
    String kHttpPost = "POST";

    String kHasMore = "hasMore";

    String kAcl = "acl";

    String kValue = "value";
    String kKey = "key";
    String kAccessRoles = "accessRoles";
    String kAccessLevel = "accessLevel";

    // Meta data keys
    String kOrganizationMetaData = "lorvirix.Organization";
    String kClientKeyMetaData = "lorvirix.ClientKey";
    String kBaseUrlMetaData = "lorvirix.BaseUrl";

    String kExpiresAt = "expiresAt";
    String kUsername = "username";
    String kPassword = "password";

    String kHasETag = "hasETag";
    String kShow = "show";
    String kExpand = "expand";
    String kInclude = "include";

    String kProgress = "progress";

    String kRefresh = "refresh";
    String kGender = "gender";

    // primitives
    String kPrimitiveAny = "Any";
    /**
     * Type-name strings are capitalised, for example "ObjectId" and "UUID", unlike the lower-case
     * keys around them, so a lower-case spelling is a different string.
     */
    String kPrimitiveBase = "Base";
    String kPrimitiveBoolean = "Boolean";
    String kPrimitiveNumber = "Number";
    String kPrimitiveObjectId = "ObjectId";
    String kPrimitiveDate = "Date";
    String kPrimitiveDocument = "Document";
    String kPrimitiveReference = "Reference";
    String kPrimitiveString = "String";
    String kPrimitiveFile = "File";
    String kPrimitiveUUID = "UUID";
    String kPrimitiveSet = "Set";
    String kLimit = "limit";
    String kSkip = "skip";
    String kNumberKey = "number";
    String kName = "name";
    String kDescription = "description";
    /**
     * Its value begins with the same "c_" prefix held by kCUnderscorePrefix, as does
     * C_PUBLIC_USERS.
     */
    String C_NUMBER = "c_number";
    /**
     * Deprecated but still usable; each reference draws a deprecation warning from javac, and the
     * same holds for kTeam and kConversation below.
     */
    @Deprecated
    String kPatientfile = "patientfile";
    String kPublic = "public";
    String kCustom = "custom";
    String kList = "list";
    String kObject = "object";
    String kObjects = "objects";
    String kParameters = "parameters";
    String kNotifications = "notifications";
    String kNotification = "notification";
    String kMobile = "mobile";

    String kOwner = "owner";
    String kOverlay = "overlay";

    String kTypes = "types";

    String kMessage = "message";
    String kBody = "body";

    String kArchiver = "archiver";

    String kTaggable = "taggable";
    String kCreate = "create";
    String kUpdate = "update";
    String kDelete = "delete";
    String kWriteOnCreate = "writeOnCreate";

    String kRead = "read";
    String kCurrent = "current";
    String kSecret = "secret";
    String kFingerprint = "fingerprint";
    String kAssetURI = "assetURI";
    String kPath = "path";
    String kType = "type";
    String kFilename = "filename";
    String kMime = "mime";
    String kVersion = "version";
    String kArchived = "archived";
    String kLookup = "lookup";
    String kFields = "fields";
    String kDiagnoses = "diagnoses";

    String kReadOnly = "readOnly";
    String kTrackViews = "trackViews";
    String kDateOnly = "dateOnly";

    String kUniqueValues = "uniqueValues";

    String kCreator = "creator";
    String kUpdater = "updater";

    String kUploads = "uploads";
    String kVirtual = "virtual";
    String kArchiveDate = "archiveDate";

    String kTargeted = "targeted";

    // roles
    String kRole = "role";
    String kRoles = "roles";

    String kCode = "code";
    String kResult = "result";
    String kReason = "reason";

    String kFavorites = "favorites";
    String kFavorite = "favorite";

    String kCensorPngFilename = "censor.png";
    String kAmpersand = "&";
    String kPrivate = "private";
    String kOriginal = "original";
    String kContent = "content";
    String kContext = "context";
    String kPaths = "paths";

    String kOrg = "org";
    /**
     * The identifier key carries a leading underscore, "_id", not "id".
     */
    String kId = "_id";
    String kData = "data";
    String kMeta = "meta";
    String kDeletable = "deletable";
    String kExtensible = "extensible";
    String kEditable = "editable";
    String kOptional = "optional";
    String kRequired = "required";

    String kPluralName = "pluralName";
    String kSearchable = "searchable";

    String kDob = "dob";
    String kState = "state";
    /**
     * kState and kStateKey both hold "state", so either name produces the same key.
     */
    String kStateKey = "state";
    String kStatus = "status";
    String kLocation = "location";
    String kIsArray = "isArray";

    String kMRN = "mrn";
    String kNPI = "npi";

    String kSpecialty = "specialty";
    String kExtended = "extended";

    @Deprecated
    String kTeam = "team";

    String kAffiliation = "affiliation";
    String kAllowConnections = "allowConnections";
    String kAllowTransfers = "allowTransfers";

    String kMinRequired = "minRequired";

    String kVerificationToken = "verificationToken";
    String kToken = "token";

    // Dates
    String kUpdated = "updated";
    String kCreated = "created";

    // Access
    String kAccess = "access";
    String kAll = "all";

    String kAuto = "auto";

    // file and media keys
    String kUrlKey = "url";
    String kFile = "file";
    String kFileUpload = "fileUpload";

    String kSize = "size";
    String kWebsite = "website";
    String kEmail = "email";
    String kPhone = "phone";
    String kLatitude = "latitude";
    String kLongitude = "longitude";


    String kMaxFileSize = "maxFileSize";

    String kAccounts = "accounts";
    String kProfile = "profile";
    String kProvider = "provider";
    String kRegistration = "registration";

    @Deprecated
    String kConversation = "conversation";

    String kPreferences = "preferences";

    String kBundles = "bundles";
    String kContextVersion = "contextVersion";
    String kDependencies = "dependencies";
    String kProcessors = "processors";
    String kValidators = "validators";
    String kStrings = "strings";

    //mime
    String kMimeTypeImageJpeg = "image/jpeg";
    String kMimeTypeImagePng = "image/png";
    String kMimeTypeApplicationJson = "application/json";
    String kAllMimeTypesAllowed = "*";
    /**
     * Bare extension words with no leading dot; kImageJpgFilename and kImagePngFilename below add
     * the "image." part in front.
     */
    String kJpeg = "jpeg";
    String kJpg = "jpg";
    String kPng = "png";
    String kImage = "image";
    String kLogo = "logo";
    String kImageJpgFilename = "image.jpg";
    String kImagePngFilename = "image.png";
    /**
     * Lower-case "content-type"; HTTP header names are case-insensitive, so as a header it names
     * the same field as "Content-Type".
     */
    String kContentTypeFieldKey = "content-type";

    String kContentDownloadedDidStartDownloads = "kContentDownloadedDidStartDownloads";
    String kContentDownloadedDidFinishDownloads = "kContentDownloadedDidFinishDownloads";

    String kApps = "apps";
    String kBundleVersion = "bundleVersion";

    String kMaxShift = "maxShift";

    String kSort = "sort";

    String kStartingAfter = "startingAfter";
    String kEndingBefore = "endingBefore";

    String kProperties = "properties";

    String kActivationRequired = "activationRequired";

    String kLabel = "label";
    String kActive = "active";

    /**
     * The value is the short "tz" although the field name is spelled out.
     */
    String kTimezone = "tz";

    String kTrim = "trim";
    String kLowercase = "lowercase";
    String kUppercase = "uppercase";
    String kLogin = "login";
    /**
     * Held entirely in lower case, "loggedin", unlike camel-case keys such as "accountConnected".
     */
    String kLoggedIn = "loggedin";
    String kArchive = "archive";
    String kLocked = "locked";

    String C_PUBLIC_USERS = "c_public_users";

    String kUploadMethod = "uploadMethod";
    String kUploadUrl = "uploadUrl";
    String kUploadKey = "uploadKey";

    //favicon
    String kFavicon = "favicon";
    String kMinItems = "minItems";
    String kMaxItems = "maxItems";

    String kMaxAllowed = "maxAllowed";

    String kTutorials = "tutorials";

    String kPull = "pull";
    String kPush = "push";
    String kConnectionAccess = "connectionAccess";
    /**
     * kCanPush repeats kPush's value "push", so both names yield the identical key.
     */
    String kCanPush = "push";
    String kAccountConnected = "accountConnected";
    String kConnectionOptions = "connectionOptions";
    String kTargets = "targets";
    String kConnectionPending = "connectionPending";
    String kSingleUse = "singleUse";

    String kAccount = "account";
    String kParticipants = "participants";

    String kConnections = "connections";

    String kTarget = "target";

    String kCreateAcl = "createAcl";

    String kContextReadAcl = "contextReadAcl";

    String kShareChain = "shareChain";
    String kShared = "shared";

    String kLegal = "legal";
    String kLicense = "license";
    String kOrgs = "orgs";

    String kFacets = "facets";
    String kDefaultAcl = "defaultAcl";

    String kShareAcl = "shareAcl";

    String kPipeline = "pipeline";

    String kSecurity = "security";

    //Fcm
    String kFcmRegistrationToken = "fcmRegistrationToken";

    // local notifications
    String kMDNotificationUserDidLogin = "kMDNotificationUserDidLogin";

    String kMDNotificationUserDidLogout = "kMDNotificationUserDidLogout";

    String kMDNotificationAPIFingerprintAndSecretDidChange = "kMDNotificationAPIFingerprintAndSecretDidChange";

    String kMDNotificationAPIIsNotLoggedIn = "kMDNotificationAPIIsNotLoggedIn";

    String kMDNotificationAPIServerErrorDidOccur = "kMDNotificationAPIServerErrorDidOccur";

    /**
     * The only notification name here whose value differs from its field name: it holds
     * "kMDStartedUploadOperation", while every other kMDNotification constant holds its own name.
     */
    String kMDNotificationUploadOperationStarted = "kMDStartedUploadOperation";

    String kMDNotificationUploadOperationProgress = "kMDNotificationUploadOperationProgress";

    String kMDNotificationUploadOperationEndedSuccessfully = "kMDNotificationUploadOperationEndedSuccessfully";
    String kMDNotificationUploadOperationEndedErroneously = "kMDNotificationUploadOperationEndedErroneously";

    String kMDNotificationAssetUploaderCreated = "kMDNotificationAssetUploaderCreated";


    String kMDNotificationHTTPErrorStatusCodeReceived = "kMDNotificationHTTPErrorStatusCodeReceived";
    String kMDNotificationLocalFaultNotification = "kMDNotificationLocalFaultNotification";

    String kMDNotificationNetworkReachabilityNoInternetConnection = "kMDNotificationNetworkReachabilityNoInternetConnection";
    String kMDNotificationNetworkReachabilityInternetConnectionAvailable = "kMDNotificationNetworkReachabilityInternetConnectionAvailable";

    String kLast = "last";
    String kFirst = "first";

    // notification payload keys
    String kNotificationObject = "o";
    /**
     * Payload keys are one letter each: o, c, t and m, all distinct.
     */
    String kNotificationContext = "c";
    String kNotificationType = "t";
    String kNotificationMetadata = "m";

    String kLocale = "locale";

    String kDoc = "doc";
    String kDocuments = "documents";
    String kAttachments = "attachments";

    String kFilterCaller = "filterCaller";
    String kFilters = "filters";
    String kWhere = "where";

    // mongo
    String kAllOperator = "$all";
    /**
     * Operator strings keep their leading "$", which MongoDB query syntax requires for operators
     * such as $and, $in and $elemMatch.
     */
    String kAndOperator = "$and";
    String kOrOperator = "$or";
    String kInOperator = "$in";
    String kGreaterThanOperator = "$gt";
    String kGreaterThanOrEqualOperator = "$gte";
    String kLessThanOperator = "$lt";
    String kLessThanOrEqualOperator = "$lte";
    String kElementMatchOperator = "$elemMatch";
    String kSizeOperator = "$size";
    String kRegexOperator = "$regex";
    /**
     * kLocationName and kAge are ordinary keys placed after the operators; they carry no "$".
     */
    String kLocationName = "locationName";
    String kAge = "age";

    // char operators
    String kPipe = "|";
    /**
     * As regular expressions "." matches any character and "|" means alternation, so String.split
     * or replaceAll need kEscapedRegexDot or kEscapedRegexPipe to match these characters
     * literally.
     */
    String kDot = ".";
    /**
     * The doubled backslash in source yields the two-character string backslash-pipe, which as a
     * regex matches one literal "|"; kEscapedRegexDot works the same way for ".".
     */
    String kEscapedRegexPipe = "\\|";
    String kEscapedRegexDot = "\\.";
    String kComma = ",";
    String kSemicolonString = ";";
    String kDash = "-";
    /**
     * A fixed text, not derived from any content; it is compared like any other string.
     */
    String kUnknownETag = "-to-be-determined-";
    String kUnderscore = "_";
    String kForwardSlash = "/";
    /**
     * Capitalised as the HTTP ETag header name, unlike kHasETag and kSchemasETag, which are
     * camel-case keys.
     */
    String kETag = "ETag";
    String kCUnderscorePrefix = "c_";
    String kEmptyString = "";
    /**
     * A single space character; DataValidator.validateStringWithNoSpaces rejects values containing
     * it, while tabs and other whitespace are different strings and pass.
     */
    String kBlankSpace = " ";
    String kEqualString = "=";
    String kQuestionMark = "?";
    String kDontUseThisConstructor = "Don't use this constructor.";
    String kSchemasETag = "schemasETag";
    String kSchemas = "schemas";

    /**
     * A line feed only, with no carriage return, whatever the platform line separator is.
     */
    String kNewLine = "\n";

    // just the apostrophe symbol ''' not the single quotes '\''
    String kApostrophe = "'";

    String kConfiguration = "configuration";
}
