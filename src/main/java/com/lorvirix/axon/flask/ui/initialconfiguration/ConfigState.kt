/*
 * Enumerates the states of the initial configuration flow; the constants carry no values or
 * behavior beyond their names and declaration order.
 */
package com.lorvirix.axon.flask.ui.initialconfiguration

enum class ConfigState {
    INITIAL_LOAD,
    LOAD_CONFIG_FROM_MANIFEST,
    ENV_PICKER,
    AXON_INITIALIZATION,
    STUDY_DOWNLOAD,
    STUDY_DOWNLOAD_LANGUAGE,
    CHOOSE_PREFERRED_LOCALE,
    MANUALLY_PREFERRED_LOCALE,
    STUDY_CONFIGURATION,
    ACCOUNT_VERIFICATION,
    PUBLIC_IMAGES_DOWNLOAD,
    WELCOME_SCREEN,
    CONFIGURATION_DONE_JOIN_STUDY,
    CONFIGURATION_DONE_LOGIN,
    ERROR,
    REFRESH_STUDY_INFO,
    CLOSING_APP
}
