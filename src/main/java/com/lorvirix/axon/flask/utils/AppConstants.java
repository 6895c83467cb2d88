/*
 * Holds shared compile-time constants: server paths and base addresses, numeric codes for error
 * sources, error actions and activity requests, keys for intent extras, file names with their
 * download-complete keys, MIME types, and server field names. Every member is public static final
 * with a primitive or String value, so the compiler copies each value into the code that uses it,
 * and changing one needs those callers rebuilt. There is no state and no call order.
 */
package com.lorvirix.axon.flask.utils;

/**
 * General app related constants
 *
 */
public class AppConstants {

    // Network related variables
    public static final String STUDIES_PATH = "/v2/views/c_studies";
    /**
     * Both paths start with a slash and the base URLs below end without one, so joining a base and
     * a path by plain concatenation leaves exactly one separator.
     */
    public static final String DEMO_KEY_PATH = "/v2/routes/demo_key_provider";
    /**
     * The four error-source codes are distinct consecutive values, 10000 through 10003; a new
     * source needs a value outside this set to stay distinguishable.
     */
    public static final int SERVER_ERROR_SOURCE_GENERAL_ERROR = 10000;
    public static final int SERVER_ERROR_SOURCE_NETWORK_LOAD_DATA_ERROR = 10001;
    public static final int SERVER_ERROR_SOURCE_NETWORK_UPLOAD_DATA_ERROR = 10002;
    public static final int SERVER_ERROR_SOURCE_NETWORK_LOGIN_ERROR = 10003;

    // Image sizes
    public static final int THUMBNAIL_SIZE = 150;

    // URLs
    public static final String TWITTER_BASE_URL = "https://twitter.com";
    /**
     * Unlike the base URL above, this has no scheme, so it is a host-and-path fragment rather than
     * a full address.
     */
    public static final String TWITTER_JS_TRIGGER = "platform.twitter.com/widgets.js";

    // Extras
    public static final String EXTRA_PROGRESS_TITLE = "progressTitle";
    public static final String EXTRA_PROGRESS_TEXT = "progressText";
    public static final String EXTRA_LOGIN_SUCCESS = "login_success";
    public static final String EXTRA_FORM_ERROR_MSG = "extra_form_error_msg";
    public static final String RESOURCE_KEY = "resourceKey";
    public static final String SERVER_ERROR_SOURCE = "extras_server_error_source";

    // Info extras
    public static final String INFO_TITLE = "info_title";
    public static final String INFO_CONTENT = "info_content";
    public static final String INFO_ID = "info_id";
    public static final String INFO_IS_HTML = "info_is_html";
    public static final String INFO_URL = "info_url";

    // Error related values
    public static final String EXTRA_ERROR_ACTION = "extra_error_key";
    public static final String EXTRA_ERROR_SHOW_CANCEL = "extra_error_show_cancel_key";
    public static final String EXTRA_ACTION = "action";
    /**
     * Retry is 1 and cancel is 3; this class defines no action with the value 2.
     */
    public static final int EXTRA_ERROR_RETRY_ACTION = 1;
    public static final int EXTRA_ERROR_CANCEL_ACTION = 3;

    // Types
    public static final String TEXT_HTML = "text/html";
    public static final String UTF_8 = "UTF-8";

    // Requests
    public static final int REQUEST_COMPLETED_CONSENT = 24;
    /**
     * The five request codes (11, 23, 24, 25, 26) are all different; a new request code has to
     * avoid these values so each result can be told apart.
     */
    public static final int REQUEST_ERROR = 23;
    public static final int REQUEST_FORM_ERROR = 25;
    public static final int REQUEST_SURVEY = 11;
    public static final int REQUEST_LANGUAGE_SELECTOR = 26;

    // File names
    public static final String CONSENT_FILE_DOWNLOAD_COMPLETE = "consent_file_download_complete";
    public static final String CONSENT_DOCUMENT_FILENAME = "consent.pdf";
    /**
     * Matches the .pdf extension of the consent document file name above.
     */
    public static final String PDF_MIMETYPE = "application/pdf";
    public static final String ORG_LOGO_DOWNLOAD_COMPLETE = "org_logo_download_complete";
    public static final String ORG_LOGO_FILENAME = "orgLogo.png";
    public static final String STUDY_LOGO_DOWNLOAD_COMPLETE = "study_logo_download_complete";
    public static final String STUDY_LOGO_FILENAME = "studyLogo.png";

    // Server field examination values
    public static final String C_ASSETS = "c_assets";
    public static final String C_ACTION_FAILED_COLOR = "c_action_failed_color";
    public static final String C_CONSENT = "c_consent";
    public static final String C_GRADIENT_PRINCIPAL_COLOR = "c_gradient_principal";
    public static final String C_GRADIENT_SECONDARY_COLOR = "c_gradient_secondary";
    public static final String C_ICON = "c_icon";
    public static final String C_ORGANIZATION_LOGO = "c_organization_logo";
    public static final String C_PRINCIPAL_COLOR = "c_principal_color";
    public static final String C_PRINCIPAL_TEXT_COLOR = "c_principal_text_color";
    public static final String C_SECONDARY_COLOR = "c_secondary_color";
    public static final String C_SECONDARY_TEXT_COLOR = "c_secondary_text_color";
    public static final String C_STUDY_LOGO = "c_study_logo";
    public static final String TASK_NAME = "task_name";
    public static final String STUDY_OBJECT_ID = "study_object_id";

    // Base URLs
    public static final String BASE_URL_PROD = "https://api.studyapp.example";
    /**
     * There are five environment base URLs, each with a scheme and host only and no trailing
     * slash.
     */
    public static final String BASE_URL_INT_DEV = "https://api-int-dev.studyapp.example";
    public static final String BASE_URL_DEV = "https://api.dev.studyapp.example";
    public static final String BASE_URL_QA = "https://api.qa.studyapp.example";
    public static final String BASE_URL_TEST = "https://api.test.studyapp.example";

}
