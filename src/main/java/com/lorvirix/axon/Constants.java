/*
 * Holds shared string and integer literals: field keys, type names, action names, fault codes,
 * comparison operators, file suffixes and sentinel numbers. Each member is a public static final
 * field set from a literal or from Integer.MIN_VALUE, so each is a compile-time constant that the
 * compiler copies into every class that reads it; after a value changes, every class that uses it
 * must be rebuilt. The class keeps no mutable state and needs no call order. Several names do not
 * match their values, and a few values repeat under other names, so compare by the value shown,
 * not by a form guessed from the name.
 */
package com.lorvirix.axon;

/**
 * Declared final with no constructor of its own, so Java supplies a public no-argument one: the
 * class cannot be subclassed but can still be instantiated, which gains nothing since every field
 * is static.
 */
public final class Constants {

    /**
     * Standard charset name accepted by Charset.forName and String.getBytes(String); that lookup
     * ignores case, but an equals comparison against this text does not.
     */
    public static final String UTF_8 = "UTF-8";

    /**
     * Full content-type text including the charset parameter, so equals against a bare
     * application/json is false; only the part before the semicolon is the MIME type itself.
     */
    public static final String MIME_TYPE_JSON = "application/json; charset=utf-8";
    public static final String MOBILE = "mobile";
    /**
     * Bare text, without the c_ prefix carried by C_TEXT further down; the two strings never
     * compare equal.
     */
    public static final String TEXT = "text";


    public static final String C_EMPTY_STRING = "";
    /**
     * The c_ keys that follow are lowercase snake_case, and Java string equality is
     * case-sensitive, so C_STUDY matches c_study but not c_Study.
     */
    public static final String C_PIN = "c_pin";
    public static final String C_ACCOUNT = "c_account";
    public static final String C_ACCESS_CODE = "c_access_code";
    public static final String C_STUDY = "c_study";

    public static final String C_FIELD = "c_field";
    public static final String C_FORM = "c_form";
    /**
     * C_TASK is a prefix of C_TASKS, so "c_tasks".startsWith(C_TASK) is true; only equals tells
     * the two apart.
     */
    public static final String C_TASK = "c_task";
    public static final String C_TASKS = "c_tasks";
    public static final String C_TITLE = "c_title";
    public static final String C_DESCRIPTION = "c_description";
    public static final String C_TASK_RESPONSE = "c_task_response";
    public static final String C_RESULT_TYPE = "c_result_type";
    /**
     * The value is c_learn_more_button; the word custom in the constant name does not appear in
     * the text.
     */
    public static final String C_CUSTOM_LEARN_MORE_BUTTON = "c_learn_more_button";
    public static final String C_DATE = "c_date";
    public static final String C_FILE = "c_file";
    public static final String C_IMAGE = "c_image";

    public static final String C_TEXT = "c_text";
    public static final String C_SOURCE = "c_source";
    public static final String C_DATETIME = "c_datetime";
    public static final String C_SELECTOR = "c_selector";
    public static final String C_CAMERA = "c_camera";
    public static final String C_LINE = "c_line";
    public static final String C_BARCODE_SCANNER = "c_barcode_scanner";
    public static final String C_NUMBER_OF_STEPS_PER_LEG = "c_number_of_steps_per_leg";
    public static final String C_NUMBER_OF_DISKS = "c_number_of_disks";
    public static final String C_WALK_DURATION = "c_walk_duration";
    public static final String C_REST_DURATION = "c_rest_duration";
    public static final String C_NUMBER_OF_PEGS = "c_number_of_pegs";
    public static final String C_ACCELEROMETER = "c_accelerometer";
    public static final String C_DEVICE_MOTION = "c_device_motion";
    public static final String C_PEDOMETER = "c_pedometer";
    public static final String C_HEART_RATE = "c_heart_rate";
    public static final String C_DEVICE = "c_device";
    public static final String C_AUDIO = "c_audio";
    public static final String C_LOCATION = "c_location";
    public static final String C_START = "c_start";

    /**
     * C_TEXT_CHOICE is a prefix of this value, so startsWith(C_TEXT_CHOICE) is true for both
     * c_text_choice and c_text_choices; use equals to separate them.
     */
    public static final String C_TEXT_CHOICES = "c_text_choices";
    public static final String C_RECORD_SETTINGS = "c_record_settings";
    public static final String C_TEXT_CHOICE = "c_text_choice";
    public static final String C_DEFAULT_INDEX = "c_default_index";
    public static final String C_STEP_SIZE = "c_step_size";
    public static final String C_MINIMUM = "c_minimum";
    public static final String C_MAXIMUM = "c_maximum";
    public static final String C_MINIMUM_DESCRIPTION = "c_minimum_description";
    public static final String C_MAXIMUM_DESCRIPTION = "c_maximum_description";
    public static final String C_DEFAULT_VALUE = "c_default_value";
    /**
     * The value is c_muuid, not a form spelled from the constant name; keep the text when
     * renaming, since only the text is compared.
     */
    public static final String C_LORVIRIX_UUID = "c_muuid";
    public static final String C_IDENTIFIER = "c_identifier";
    public static final String C_IMAGE_CAPTURE = "c_image_capture";
    public static final String C_VALUES = "c_values";
    public static final String C_DURATION = "c_duration";
    public static final String C_TIME_INTERVAL = "c_time_interval";
    public static final String C_PLACEHOLDER = "c_placeholder";
    public static final String C_NUMERIC = "c_numeric";
    public static final String C_MAXIMUM_LENGTH = "c_maximum_length";
    public static final String C_REQUIRE_VALIDATION = "c_require_validation";
    public static final String C_INTENDED_USE = "c_intended_use";
    public static final String C_USE_CURRENT_LOCATION = "c_use_current_location";
    public static final String C_USE_DECIMAL = "c_use_decimal";
    public static final String C_FRACTION_DIGIT = "c_fraction_digit";
    public static final String C_UNIT = "c_unit";
    public static final String C_VALIDATION_REGEX = "c_validation_regex";
    public static final String C_INVALID_MESSAGE = "c_invalid_message";
    public static final String C_INSTRUCTIONS = "c_instructions";
    public static final String C_INCLUDE_HISTORICAL = "c_include_historical";
    public static final String C_CF_STRING_FIELD ="c_cf_string_field";
    public static final String C_QUESTION = "c_question";
    public static final String C_DATE_ONLY ="c_date_only";
    public static final String C_MINIMUM_DATE ="c_minimum_date";
    public static final String C_MAXIMUM_DATE ="c_maximum_date";
    public static final String C_DEFAULT_DATE ="c_default_date";
    public static final String C_EXCLUSIVE ="c_exclusive";
    public static final String C_MINIMUM_IMAGE ="c_minimum_image";
    public static final String C_MAXIMUM_IMAGE ="c_maximum_image";
    public static final String C_SECURE_TEXT_ENTRY = "c_secure_text_entry";
    public static final String C_MULTIPLE_LINES = "c_multiple_lines";
    /**
     * Has no c_ prefix although it sits among the c_ keys; the value is autocomplete_text.
     */
    public static final String AUTOCOMPLETE_TEXT = "autocomplete_text";
    public static final String C_TIME_LIMIT = "c_time_limit";
    public static final String C_ORDER = "c_order";
    public static final String C_INSTRUCTION = "c_instruction";
    public static final String C_DEFAULT_DESTINATION = "c_default_destination";
    public static final String C_DESTINATION = "c_destination";
    /**
     * Plural form; C_IMAGE_CHOICE near the end holds the singular c_image_choice, which is a
     * prefix of this value.
     */
    public static final String C_IMAGE_CHOICES = "c_image_choices";
    public static final String C_ALLOW_MULTIPLES = "c_allow_multiples";
    public static final String C_NO_COMPLETION_IMAGE = "c_no_completion_image";
    public static final String C_VERTICAL = "c_vertical";
    public static final String C_THRESHOLD = "c_threshold";

    public static final String C_ROTATED = "c_rotated";
    public static final String C_SHORT_SPEECH_INSTRUCTION = "c_short_speech_instruction";
    public static final String C_SPEECH_INSTRUCTION = "c_speech_instruction";
    public static final String C_ACCESSIBILITY_HINT = "c_accessibility_hint";
    public static final String C_ACCESSIBILITY_INSTRUCTIONS = "c_accessibility_instructions";

    /**
     * A plain directory name with no separator, so it can be joined with new File(parent,
     * AXON_DIRECTORY) without adding a slash by hand.
     */
    public static final String AXON_DIRECTORY = "axon";
    /**
     * The value is c_offset; nothing in the text refers to UTC, so comparisons must use c_offset.
     */
    public static final String C_UTC_OFFSET = "c_offset";
    public static final String C_SCHEDULE_VALUE = "c_schedule_value";
    public static final String C_VALUE_PICKER = "c_value_picker";
    public static final String C_INTEGER_SCALE = "c_integer_scale";
    public static final String C_TEXT_SCALE = "c_text_scale";
    public static final String C_CONTINUOUS_SCALE = "c_continuous_scale";
    public static final String C_DEFAULT_MINUTE = "c_default_minute";
    public static final String C_DEFAULT_HOUR = "c_default_hour";
    public static final String C_DEFAULT_INTERVAL = "c_default_interval";
    public static final String C_PARENT_STEP = "c_parent_step";
    /**
     * Camel-case value with no c_ prefix although the name has one; C_CONSENT_REVIEW_IDENTIFIER
     * further down is built the same way.
     */
    public static final String C_CONSENT_USER_DEFAULTS_KEY = "consentUserDefaultsKey";
    public static final String C_DOCUMENT_SECTION = "c_document_section";
    /**
     * Also lacks the c_ prefix: the value is consent_section, while DOCUMENT_SECTION and
     * C_DOCUMENT_SECTION hold different texts.
     */
    public static final String C_CONSENT_SECTION = "consent_section";
    public static final String C_LOCALE = "c_locale";
    public static final String C_CODE = "c_code";
    public static final String C_EMAIL = "c_email";
    public static final String C_STEPS = "c_steps";
    public static final String C_NUMBER = "c_number";
    public static final String C_SUCCESS = "c_success";
    public static final String C_DEFAULT = "c_default";
    public static final String C_DISABLED = "c_disabled";
    public static final String C_TYPE = "c_type";
    public static final String C_STATUS_VALUE = "c_status_value";
    public static final String C_STATUS_DESCRIPTION = "c_status_description";
    public static final String C_CHARACTERISTIC_TYPE_IDENTIFIER = "c_characteristic_type_identifier";
    public static final String C_QUANTITY_TYPE_IDENTIFIER = "c_quantity_type_identifier";
    public static final String C_BOOLEAN = "c_boolean";
    public static final String C_CALENDAR = "c_calendar";
    public static final String C_NAME = "c_name";
    public static final String C_TZ = "c_tz";
    public static final String C_COMPLETION = "c_completion";
    public static final String C_OVERRIDE_TYPE = "c_override_type";
    public static final String C_FLOW_RULES = "c_flow_rules";
    public static final String C_RESPONSES = "c_responses";
    public static final String C_OPERATOR = "c_operator";
    public static final String C_OPERATORS = "c_operators";
    public static final String C_ACTIVE_TYPE = "c_active_type";
    public static final String C_HIDDEN = "c_hidden";
    public static final String C_SKIPPED = "c_skipped";
    public static final String C_VALUE = "c_value";
    /**
     * The value is c_completion_text_list, longer than the constant name; the restrict key on the
     * next line extends this same text with _restrict.
     */
    public static final String C_COMPLETION_LIST = "c_completion_text_list";
    public static final String C_COMPLETION_TEXT_LIST_RESTRICT = "c_completion_text_list_restrict";
    public static final String C_MATCH_ANYWHERE = "c_match_anywhere";
    /**
     * Lowercase textual boolean; Boolean.parseBoolean accepts true in any case, but equals(TRUE)
     * accepts only this exact lowercase form; FALSE further down is its counterpart.
     */
    public static final String TRUE = "true";
    public static final String C_ASSIGNMENT = "c_assignment";
    public static final String C_CONCLUSION = "c_conclusion";
    public static final String C_STEP = "c_step";
    public static final String C_DOCUMENT_TITLE = "c_document_title";
    /**
     * The value is c_window_start, and the next constant holds c_window_end; neither contains the
     * word time that the names carry.
     */
    public static final String C_TIME_WINDOW_START = "c_window_start";
    public static final String C_TIME_WINDOW_END = "c_window_end";
    public static final String C_STYLE = "c_style";
    public static final String C_SUB_TYPE = "c_sub_type";
    /**
     * Task type values: unlike most C_ constants, these two and C_TASK_ELIGIBILITY and
     * C_TASK_SURVEY further down carry no c_ prefix, for example consent rather than c_consent.
     */
    public static final String C_TASK_AUTHENTICATION = "authentication";
    public static final String C_TASK_CONSENT = "consent";
    public static final String C_COMPLETED = "c_completed";
    public static final String C_CONTENT = "c_content";
    public static final String C_WEB_LINK = "c_web_link";
    public static final String C_CONFIGURATION = "c_configuration";
    public static final String C_ASSETS = "c_assets";
    public static final String C_INFORMATION = "c_information";
    public static final String C_LOCALIZED_FAULTS = "c_localized_faults";


    public static final String C_STUDIES = "c_studies";
    public static final String C_ASSET = "c_asset";
    public static final String C_TASK_FLOWS = "c_task_flows";
    public static final String C_STEP_RESPONSES = "c_step_responses";
    public static final String C_GROUP_TASKS = "c_group_tasks";
    public static final String C_SURVEY_FLOW_RULE = "c_survey_flow_rule";
    public static final String C_GROUP = "c_group";
    public static final String C_GROUPTASK = "c_group_task";
    public static final String C_SURVEY_FLOW_RULE_NAME = "c_survey_flow_rule_name";
    public static final String C_SURVEY_FLOW_RULE_DESCRIPTION ="c_survey_flow_rule_description";
    /**
     * These notification values drop the word group from the name; GROUP_NOTIFICATION_ACTIVE,
     * _MESSAGE, _SKIP and _TIMES near the end hold identical strings, so either name yields the
     * same key.
     */
    public static final String C_GROUP_NOTIFICATION_ACTIVE = "c_notification_active";
    public static final String C_GROUP_NOTIFICATION_TIMES = "c_notification_times";
    public static final String C_GROUP_NOTIFICATION_SKIP = "c_notification_skip";
    public static final String C_DEPENDENCY = "c_dependency";
    public static final String C_GROUP_NOTIFICATION_MESSAGE = "c_notification_message";
    public static final String C_GROUPS = "c_groups";
    public static final String C_REQUIRES_INVITE = "c_requires_invite";
    public static final String C_PUBLIC = "c_public";
    public static final String C_OMIT_FROM_DOCUMENT = "c_omit_from_doc";
    public static final String C_STATUS = "c_status";
    public static final String C_SITE = "c_site";
    public static final String C_BRANCHES = "c_branches";
    public static final String C_STUDY_GROUPS = "c_study_groups";

    public static final String FRONT = "front";

    public static final String C_SET_SUBJECT_STATUS_SUCCESS = "c_set_subject_status_success";
    public static final String C_SET_SUBJECT_STATUS_FAILURE = "c_set_subject_status_failure";

    /**
     * Holds c_account_map; C_ACCOUNT and C_ACCOUNTS are prefixes of it only in part, since
     * c_accounts is not, so startsWith checks on these keys must be chosen with care.
     */
    public static final String C_ACCOUNT_MAP = "c_account_map";

    public static final String C_HTML_CONTENT = "c_html_content";
    public static final String C_HTML_REVIEW_CONTENT = "c_html_review_content";

    public static final String C_SCHEDULE = "c_schedule";

    public static final String C_TASK_ELIGIBILITY = "eligibility";
    public static final String C_TASK_SURVEY = "survey";
    public static final String C_TASK_RESPONSES = "c_task_responses";

    /**
     * The value is c_patient_app_display_options, longer than the constant name.
     */
    public static final String C_DISPLAY_OPTIONS = "c_patient_app_display_options";

    public static final String C_ACCOUNTS = "c_accounts";
    /**
     * The value is c_pi_name, shorter than the constant name.
     */
    public static final String C_PRINCIPAL_INVESTIGATOR_NAME = "c_pi_name";
    /**
     * The value is c_custom_mobile_flags, which adds a word the name lacks.
     */
    public static final String C_MOBILE_FLAGS = "c_custom_mobile_flags";

    public static final String C_UUID = "c_uuid";
    public static final String C_CONSENT_REVIEW_IDENTIFIER = "consentReviewIdentifier";
    /**
     * Capitalized, so equals does not match lowercase consent; C_TASK_CONSENT holds the lowercase
     * form.
     */
    public static final String C_CONSENT_TYPE = "Consent";
    public static final String C_CONTACT = "c_contact";

    public static final String C_RESEARCH_CONVERSATIONS = "c_research_conversations";

    public static final String C_CONTENT_URL = "c_content_url";
    public static final String C_CONTENT_IS_HTML = "c_content_is_html";

    public static final String C_SUBJECT_STATUS_LIST = "c_subject_status_list";
    /**
     * GET_SIGNED_DOCS further down holds the same text, so a switch on strings can use only one of
     * the two as a case label; the compiler rejects duplicate labels even under different names.
     */
    public static final String C_GET_SIGNED_DOCS = "get_signed_docs";

    public static final String C_FORMAL_TITLE = "c_formal_title";

    public static final String C_TASK_PREDEFINED_ACTIVE = "predefined_active_task";

    /**
     * C_PUBLIC_USERS and C_PUBLIC_USERS_PARAM_NAME below are both c_public_users, so the same
     * duplicate-label rule applies; PUBLIC_USER near the end is the different camel-case
     * publicUser.
     */
    public static final String C_PUBLIC_USER = "c_public_user";
    public static final String C_PUBLIC_USERS = "c_public_users";
    public static final String C_PUBLIC_USERS_PARAM_NAME = "c_public_users";

    /**
     * The value has no get prefix; it is study_subject_information.
     */
    public static final String GET_STUDY_SUBJECT_INFO = "study_subject_information";

    /**
     * Snake-case c_invite_token; INVITATION_TOKEN further down is the camel-case invitationToken,
     * so the two are not interchangeable.
     */
    public static final String C_INVITATION_TOKEN = "c_invite_token";

    public static final String C_TRIGGER = "c_trigger";

    public static final String C_CONTACTS = "c_contacts";

    public static final String C_DOMINANT_LEFT = "c_dominant_left";

    public static final String C_RESEARCH_STUDY = "c_research_study";
    public static final String C_SUPPORTED_LOCALES = "c_supported_locales";
    public static final String C_CONSENT_REVIEW = "c_consent_review";
    /**
     * Display text with a capital letter and a space, unlike the keys around it.
     */
    public static final String NOT_DEFINED = "Not Defined";

    public static final String CONTAINS = "contains";
    /**
     * Hyphenated, unlike the underscore keys; COMPLETE_FAILURE and PARTIAL_COMPLETE further down
     * use the same style, and the three values are distinct.
     */
    public static final String COMPLETE_SUCCESS = "complete-success";
    /**
     * Mixed-case and hyphenated, the only value of this shape in the class.
     */
    public static final String LORVIRIX_CLIENT_KEY = "Lorvirix-Client-Key";
    public static final String VISUAL_CONSENT_STEP_IDENTIFIER = "VisualConsentStep";
    public static final String EMAIL_PDF = "Email Address";
    /**
     * In these fault codes the value repeats the constant name; that does not hold for every fault
     * constant, see FAULT_DUPLICATED_CONSENT and those after it.
     */
    public static final String FAULT_INCOMPLETE_PARAMS = "FAULT_INCOMPLETE_PARAMS";
    public static final String FAULT_NO_PUBLIC_INFO = "FAULT_NO_PUBLIC_INFO";
    public static final String FAULT_NOT_LOGGED_IN = "FAULT_NOT_LOGGED_IN";
    public static final String FAULT_INVALID_STATE = "FAULT_INVALID_STATE";
    public static final String RESEARCH_AUTHENTICATION = "research_auth";
    public static final String RESEARCH_REGISTER = "research_register";
    public static final String VERIFY_PASSWORD_STRENGTH = "password_strength";
    public static final String RESEND_PIN = "resend_pin";
    public static final String FAULT_OBJECT_INSTANCE = "FAULT_OBJECT_INSTANCE";
    public static final String FAULT_EMPTY_OBJECT = "FAULT_EMPTY_OBJECT";
    public static final String FAULT_PUBLIC_USER_REQUIRED = "FAULT_PUBLIC_USER_REQUIRED";
    public static final String GET_PUBLIC_TASK = "get_public_task";
    /**
     * Holds task_response; TASK_RESPONSE below is the camel-case taskResponse and C_TASK_RESPONSE
     * is c_task_response, so the three spellings never compare equal.
     */
    public static final String GET_PUBLIC_RESPONSE = "task_response";
    public static final String GET_PUBLIC_GROUP = "get_public_group";
    public static final String GET_GROUP_TASKS = "get_group_tasks";
    public static final String FAULT_NO_STUDY = "FAULT_NO_STUDY";
    public static final String TASK_RESPONSE = "taskResponse";
    public static final String TOTAL = "total";
    /**
     * The value is completedCount, which uses completed where the name says completion.
     */
    public static final String COMPLETION_COUNT = "completedCount";
    public static final String HEALTH_DATA_UPLOAD_TOKEN = "healthDataUploadToken";
    public static final String TASK_RESPONSE_DATA = "taskResponseData";
    public static final String RESULT = "result";
    public static final String ANSWER = "answer";
    /**
     * C_FILE_NAME and C_URL carry no c_ prefix in their values: filename and url.
     */
    public static final String C_FILE_NAME = "filename";
    public static final String C_URL = "url";
    public static final String INVITATION_TOKEN = "invitationToken";
    public static final String OLD = "old";
    public static final String UPLOADS = "uploads";
    public static final String CREATE_TASK_RESPONSE = "create_task_response";
    public static final String CLEAR_TASK_RESPONSES = "clear_task_responses";
    public static final String UPDATE_PUBLIC_RESPONSE = "update_public_response";
    public static final String SENT = "sent";
    public static final String RESULT_TYPE = "result_type";
    public static final String DOCUMENT_SECTION = "document_section";
    public static final String C_TIME_OF_DAY = "c_time_of_day";
    public static final String INSTRUCTION = "instruction";
    public static final String CONSENT_REVIEW = "consent_review";
    public static final String DATETIME = "datetime";
    /**
     * Capitalized, so it does not equal date; C_DATE holds c_date.
     */
    public static final String DATE = "Date";
    public static final String LOCATION = "location";
    public static final String IMAGE_CAPTURE = "image_capture";
    public static final String VALUE_PICKER = "value_picker";
    public static final String TEXT_SCALE = "text_scale";
    public static final String TEXT_CHOICE = "text_choice";
    public static final String IMAGE_CHOICE = "image_choice";
    public static final String CONTINUOUS_SCALE = "continuous_scale";
    public static final String BOOLEAN = "boolean";
    /**
     * Only the opening tag with its angle brackets; indexOf is case-sensitive, so
     * "<html><head>".indexOf(HTML_TAG_HEAD) returns 6 while an uppercase <HEAD> gives -1.
     */
    public static final String HTML_TAG_HEAD = "<head>";
    /**
     * Symbolic operator tokens; the word forms NOT_EQUALS through GREATER_THAN further down are
     * separate strings, and no member here maps one set to the other.
     */
    public static final String MATCHES_OPERATOR = "matches";
    /**
     * > is a prefix of >= and < of <=, so ">=".startsWith(GREATER_THAN_OPERATOR) is true; test the
     * two-character tokens first when telling them apart by prefix.
     */
    public static final String GREATER_THAN_OPERATOR = ">";
    public static final String LESS_THAN_OPERATOR = "<";
    public static final String GREATER_THAN_OR_EQUAL_TO_OPERATOR = ">=";
    public static final String LESS_THAN_OR_EQUAL_TO_OPERATOR = "<=";
    public static final String EQUALS_OPERATOR = "==";
    public static final String NOT_EQUALS_OPERATOR = "!=";
    public static final String SIGNATURE = "signature";
    public static final String REVIEW_STEP = "review";
    /**
     * Only the top-level type with no slash: "image/png".startsWith(MIME_TYPE_ANY_IMAGE) is true,
     * but "image/png".equals(MIME_TYPE_ANY_IMAGE) is false.
     */
    public static final String MIME_TYPE_ANY_IMAGE = "image";
    public static final String FAULT_EMPTY_RESPONSE = "FAULT_EMPTY_RESPONSE";
    public static final String PEG_IN_HOLE = "peg_in_hole";
    public static final String TOWER_OF_HANOI = "tower_of_hanoi";
    public static final String FAULT_PARSE_ERROR = "FAULT_PARSE_ERROR";
    public static final String VALUE = "value";
    public static final String DATA = "data";
    /**
     * A colon has no special meaning in java.util.regex, so String.split(":") splits literally:
     * "a:b:c" gives three parts, and trailing empty parts such as in "a:b:" are dropped by split.
     */
    public static final String MULTIPLE_VALUE_SEPARATOR = ":";
    public static final String SIGNATURE_OF_ADULT_PARTICIPANT = "Signature of Adult Participant";
    public static final String PARTICIPANT = "Participant";
    public static final String SHORT_WALK = "short_walk";
    /**
     * Uppercase answers; equals does not match yes or no in lowercase, and equalsIgnoreCase would.
     */
    public static final String ANSWER_NO = "NO";
    public static final String ANSWER_YES = "YES";
    public static final String LAST_RESPONSE = "last_response";
    public static final String COMPLETE_FAILURE = "complete-failure";
    public static final String PARTIAL_COMPLETE = "partial-complete";
    public static final String STUDY_TASK_ASSETS = "study_task_assets";
    public static final String SURVEYS = "surveys";
    public static final String CONSENT_DOCUMENT_TITLE = "Consent Document";
    public static final String CUSTOM_TYPE_SCI_QUESTION = "SCI_Question";
    public static final String CUSTOM_TYPE_SCI_SCORE = "SCI_Score";

    public static final String TYPE = "type";
    public static final String NOT_EQUALS = "not_equals";
    public static final String LESS_THAN = "less_than";
    public static final String LESS_THAN_OR_EQUAL_TO = "less_than_or_equal_to";
    public static final String EQUALS = "equals";
    public static final String GREATER_THAN_OR_EQUAL_TO = "greater_than_or_equal_to";
    public static final String GREATER_THAN = "greater_than";
    /**
     * & is not a regex metacharacter, so String.split(AND_OPERATOR) splits literally: "a&&b" gives
     * a and b.
     */
    public static final String AND_OPERATOR = "&&";
    public static final String NEW = "new";

    public static final String CUSTOM_TYPE_JOURNEY_VISIT = "study_journey_visit";
    public static final String CUSTOM_TYPE_JOURNEY_WEBVIEW = "study_journey_webview";
    public static final String CUSTOM_TYPE_MEDICATION_RECENT_TREATMENT = "medication_diary_recent_treatment";
    public static final String GET_SIGNED_DOCS = "get_signed_docs";
    public static final String FITNESS_CHECK = "fitness_check";
    public static final String CALENDAR_DAY = "calendar_day";
    /**
     * Written final static rather than static final; modifier order does not change meaning, and
     * these remain compile-time constants.
     */
    public final static String WEBVIEW = "web_view";
    public final static String WEBVIEW_FORM = "webview_form";
    public final static String CONFIRM = "Confirm";
    public final static String CONSENTS = "oqwierhqwodhfasd";
    public final static String WITHDRAWAL = "withdrawal";

    public final static String C_READ_WRITE_TYPE = "c_read_write_type";
    public final static String C_OPTIONAL = "c_optional";

    public final static String NUMERIC = "numeric";
    public final static String TIME_OF_DAY = "time_of_day";
    public final static String INTEGER_SCALE = "integer_scale";
    /**
     * Equals -2147483648, a value an int reading rarely takes; Math.abs and negation both return
     * it unchanged because +2147483648 does not fit in an int, so test for it with == rather than
     * by sign or magnitude.
     */
    public final static int UNINITIALIZED_NUMERIC_DEFAULT_VALUE = Integer.MIN_VALUE;
    /**
     * The two sort values differ only in sign, -1 and 1, so negating one gives the other.
     */
    public final static int SORT_NEWEST_FIRST = -1;
    public final static int SORT_OLDEST_FIRST = 1;

    public static final String PASSWORD = "password";
    public static final String EMAIL = "email";
    public final static String PUBLIC_TASKS_ARRAY = "public_tasks_array";

    public final static String RETAKE = "retake";
    /**
     * Named with C_ but the value is plain progress without the c_ prefix.
     */
    public final static String C_PROGRESS = "progress";
    /**
     * The value does not follow the constant name; compare against the literal
     * health_kit_permissions, not a form derived from the name.
     */
    public final static String GOOGLE_FIT_PERMISSIONS = "health_kit_permissions";
    public static final String NO_AUTH_ENTITY = "noAuthEntity";

    /**
     * Both suffixes include the leading dot, so "scan" + FILETYPE_JPG gives scan.jpg; adding
     * another dot would give scan..jpg.
     */
    public final static String FILETYPE_JPG = ".jpg";
    public final static String FILETYPE_PNG = ".png";

    /**
     * These fault values do not all repeat their names: this one is DUPLICATED_CONSENT without the
     * FAULT_ prefix, as are the login and leave-study ones below, while the research
     * authentication one uses a k-prefixed camel-case form.
     */
    public final static String FAULT_DUPLICATED_CONSENT = "DUPLICATED_CONSENT";
    public final static String FAULT_OBJECT_CREATION_ERROR = "FAULT_OBJECT_CREATION_ERROR";
    public final static String FAULT_CONSENT_PDF_GENERATION = "FAULT_CONSENT_PDF_GENERATION";
    public final static String FAULT_CONSENT_WITHOUT_REVIEW_ID = "FAULT_CONSENT_WITHOUT_REVIEW_ID";
    public final static String FAULT_UPLOAD_FAILED = "FAULT_UPLOAD_FAILED";
    public final static String FAULT_DOWNLOAD_FAILED = "FAULT_DOWNLOAD_FAILED";
    public final static String FAULT_FILE_SAVE_ERROR = "FAULT_FILE_SAVE_ERROR";
    public final static String FAULT_INTERNAL_LOGIN_FAIL = "INTERNAL_LOGIN_FAIL";
    public final static String FAULT_SEND_RESPONSE_FAIL = "FAULT_SEND_RESPONSE_FAIL";
    public final static String FAULT_ILLEGAL_PARAMETERS_TO_LEAVE_STUDY = "ILLEGAL_PARAMETERS";
    public final static String FAULT_RESEARCH_AUTHENTICATION_ERROR = "kResearchAuthenticationError";
    public final static String CUSTOM_TYPE_INSTRUCTION_JOURNEY = "study_journey_instruction";
    public final static String QUERY = "query";
    public final static String ROUTES = "routes";
    public static final String LEAVE_STUDY = "leave_study";
    public static final String ALWAYS_AVAILABLE = "always_available";
    public static final String AUDIO = "audio";
    /**
     * AUDIO_FORMAT_LOSSLESS is lossless, while HIGH_QUALITY_LOSSLESS near the end is
     * high_quality_lossless; the two never compare equal.
     */
    public static final String AUDIO_FORMAT_MPEG4_AAC = "mpeg4_aac";
    public static final String AUDIO_FORMAT_LOSSLESS = "lossless";
    public static final String CONSENT_DOCUMENT_PARTICIPANT_SIGNATURE = "ConsentDocumentParticipantSignature";
    public static final String FIELDS = "fields";
    /**
     * SECTION and FORM_SECTION further down both hold section, so only one of them can label a
     * case in a single string switch.
     */
    public static final String SECTION = "section";
    public static final String COMPLETION = "completion";
    public final static String CALENDAR_MONTH = "calendar_month";
    public final static String OVERVIEW = "overview";
    public final static String PRIVACY = "privacy";
    public final static String DATA_GATHERING = "data_gathering";
    public final static String DATA_USE = "data_use";
    public final static String TIME_COMMITMENT = "time_commitment";
    public final static String FORM_SECTION = "section";
    public final static String TAKE = "take";

    /**
     * Holds c_start_date; C_START holds the shorter c_start, which is a prefix of this value.
     */
    public final static String C_STARTDATE = "c_start_date";
    public final static String C_ENDDATE = "c_end_date";

    /**
     * Plain lowercase values without the c_ prefix, such as question_1.
     */
    public static final String CUSTOM_FLAG_SCI_Q1 = "question_1";
    public static final String CUSTOM_FLAG_SCI_Q2 = "question_2";

    public static final String ACCOUNT = "account";
    public static final String BARCODE_SCANNER = "barcode_scanner";
    public static final String CALENDAR_WEEK = "calendar_week";
    public static final String CONTENT = "content";
    public static final String CREATED = "created";
    public static final String C_ADDRESSES = "c_addresses";
    /**
     * The value is clear_user_responses with no c_ prefix; CLEAR_TASK_RESPONSES holds the
     * different clear_task_responses.
     */
    public static final String C_CLEAR_RESPONSES = "clear_user_responses";
    public static final String C_CONDITIONS = "c_conditions";
    /**
     * c_end, whereas the time-window end key is c_window_end.
     */
    public static final String C_END = "c_end";
    public static final String C_IMAGE_CHOICE = "c_image_choice";
    /**
     * The value is c_google_fit_permissions, which does not follow the constant name; compare
     * against the literal.
     */
    public static final String C_QUANTITY_TYPES = "c_google_fit_permissions";
    public static final String C_RESOURCES = "c_resources";
    public static final String C_TELEVISIT_ENABLED = "c_televisit_enabled";
    public static final String C_USE_TIME_WINDOW = "c_use_time_window";
    public static final String DAY = "day";
    public static final String FALSE = "false";
    public static final String FORM = "form";
    public static final String GET_TASK_ASSIGNMENTS = "task_assignments";
    /**
     * Identical strings to the C_GROUP_NOTIFICATION_ constants, so the duplicate case-label rule
     * applies between each pair.
     */
    public static final String GROUP_NOTIFICATION_ACTIVE = "c_notification_active";
    public static final String GROUP_NOTIFICATION_MESSAGE = "c_notification_message";
    public static final String GROUP_NOTIFICATION_SKIP = "c_notification_skip";
    public static final String GROUP_NOTIFICATION_TIMES = "c_notification_times";
    public static final String HIGH_QUALITY_LOSSLESS = "high_quality_lossless";
    public static final String HOUR = "hour";
    public static final String LOW_QUALITY_MP3 = "low_quality_mp3";
    public static final String MATCHES_REGEX = ".*%@.*";
    public static final String MEDIUM_QUALITY_MP3 = "medium_quality_mp3";
    public static final String ONE_TIME = "one_time";
    public static final String ORDER = "order";
    /**
     * A suffix with a leading underscore, so "icon" + OVERLAY gives icon_overlay.
     */
    public static final String OVERLAY = "_overlay";
    public static final String PDF = "pdf";
    public static final String PUBLIC_USER = "publicUser";
    public static final String PUBLIC_USER_TOKEN = "lorvirixPublicUserToken";
    public static final String RESEARCH_PASSWORD_SCORE_ERROR = "kResearchPasswordScoreError";
    /**
     * Despite lacking C_ in its name, it holds c_step_responses, the same text as
     * C_STEP_RESPONSES.
     */
    public static final String STEP_RESPONSES = "c_step_responses";
    public static final String STUDY_ID_METADATA = "lorvirix.StudyId";
    public static final String TASKS = "tasks";
    /**
     * All lowercase with no separator, so it does not equal taskId or task_id.
     */
    public static final String TASK_ID = "taskid";
    /**
     * Bare MIME type with no charset parameter, unlike MIME_TYPE_JSON.
     */
    public static final String TEXT_HTML = "text/html";
    /**
     * Plain time_interval; C_TIME_INTERVAL holds c_time_interval.
     */
    public static final String TIME_INTERVAL = "time_interval";
}
