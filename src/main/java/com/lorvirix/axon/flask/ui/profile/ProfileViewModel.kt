/*
 * Builds the rows of the profile screen from the current study's display configuration, the
 * current or public user, and the app preferences, and exposes user actions as one-shot events.
 * loadProfile calls each row builder in a fixed order. A builder returns null when there is no
 * study, when its displayConfig flag is not true, or when its value is missing, so only the
 * enabled fields are added. Action rows carry click lambdas that fire changeLanguage, documents,
 * leave or logout for an observing Fragment, which can then call leaveStudy or logout. Both of
 * those run in viewModelScope and post either success or a fault localized with the preferred
 * locale.
 */
package com.lorvirix.axon.flask.ui.profile

import android.app.Application
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.toLocale
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.managers.localization.LocalizationHelper
import com.lorvirix.axon.utils.DateTimeFormatFactory
import com.lorvirix.cortex.model.Fault
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Models and obtains data to display the user's profile.
 */
class ProfileViewModel(
    private val context: Application,
    private val studyRepository: StudyRepository,
    private val userRepository: UserRepository,
    private val dateFormatFactory: DateTimeFormatFactory,
    private val phoneNumberUtil: PhoneNumberUtil,
    private val preferences: PatientAppPreferences,
    private val localizationHelper: LocalizationHelper
) : AndroidViewModel(context) {

    /**
     * An event to notify that leaving the study succeeded and the observer (usually a [Fragment])
     * should leave the study.
     */
    val leaveStudySuccess = SingleLiveEvent<Unit>()

    /**
     * A [SingleLiveEvent] emitting the fault when leaving the study fails; this fault is localized.
     */
    val leaveStudyFailure = SingleLiveEvent<Fault>()

    /**
     * An event to notify that the user has logged out.
     */
    val logoutSuccess = SingleLiveEvent<Unit>()

    /**
     * A [SingleLiveEvent] emitting the fault when logging out fails; this fault is localized.
     */
    val logoutFailure = SingleLiveEvent<Fault>()

    /**
     * An event to request logging out.
     */
    val logout = SingleLiveEvent<Unit>()

    /**
     * An event to request leaving the study.
     */
    val leave = SingleLiveEvent<Unit>()

    /**
     * An event to request the user to change the language.
     */
    val changeLanguage = SingleLiveEvent<Unit>()

    /**
     * An event to request viewing documents.
     */
    val documents = SingleLiveEvent<Unit>()

    /**
     * Builds the date of birth row only when showAccountDob is true and the current user has a
     * dob. The date is formatted through dateFormatFactory with a style chosen from the preferred
     * locale.
     */
    private fun buildDobRow(): ProfileRow? {
        val study = studyRepository.study

        return if (study == null || study.displayConfig?.showAccountDob != true) null else
            userRepository.getCurrentUser()?.let { user ->
                user.dob?.let { dob ->
                    val preferredLocale = preferences.preferredLocale
                    // Only a preference that converts exactly to Locale.JAPAN (ja_JP) picks LONG.
                    // Any other locale, or a null preference (null?.toLocale() is null), falls
                    // back to MEDIUM.
                    val style = if (preferredLocale?.toLocale() == Locale.JAPAN) java.time.format.FormatStyle.LONG else java.time.format.FormatStyle.MEDIUM

                    ProfileRow(
                        getLocalizedString(R.string.fragment_profile_dob),
                        dateFormatFactory.formatDateOnlyFromResponse(style, dob)
                    )
                }
            }
    }

    /**
     * The current user's email wins. The public user's email is used whenever the current user is
     * missing or has no email, and the row is skipped only when both are null.
     */
    private fun buildEmailRow(): ProfileRow? {
        val study = studyRepository.study
        return if (study == null || study.displayConfig?.showAccountEmail != true) null else
            (userRepository.getCurrentUser()?.email
                ?: userRepository.getPublicUser()?.email)
                ?.let { email -> ProfileRow(getLocalizedString(R.string.login_email_hint_text), email) }
    }

    /**
     * Unlike most builders, this one adds the row whenever the flag is true, even with no current
     * user.
     */
    private fun buildGenderRow(): ProfileRow? {
        val study = studyRepository.study
        return if (study == null || study.displayConfig?.showAccountGender != true) null else {
            // The value is the gender's name property, which is null when there is no current user
            // or no gender.
            ProfileRow(getLocalizedString(R.string.fragment_profile_gender), userRepository.getCurrentUser()?.gender?.name)
        }
    }

    /**
     * Shows the raw preferredLocale string as stored. The row appears whenever the flag is true,
     * even if the preference is null.
     */
    private fun buildLocaleRow(): ProfileRow? {
        val study = studyRepository.study
        return if (study == null || study.displayConfig?.showAccountLocale != true) null else
            ProfileRow(getLocalizedString(R.string.fragment_profile_locale), preferences.preferredLocale)
    }

    /**
     * Produces the name row for any current user when showAccountName is true, formatting first
     * and last name through a two-argument string resource.
     */
    private fun buildNameRow(): ProfileRow? {
        val study = studyRepository.study
        return if (study == null || study.displayConfig?.showAccountName != true) null else
            userRepository.getCurrentUser()?.let { user ->
                val name = when {
                    // A missing name part is replaced with "" so the format string always gets two
                    // arguments. When both parts are null, the else branch formats two empty
                    // strings and the row is still added.
                    user.firstName == null && user.lastName != null -> {
                        getLocalizedString(R.string.fragment_profile_user_name, "", user.lastName!!)
                    }
                    user.lastName == null && user.firstName != null -> {
                        getLocalizedString(R.string.fragment_profile_user_name, user.firstName!!, "")
                    }
                    else -> {
                        getLocalizedString(R.string.fragment_profile_user_name, user.firstName ?: "", user.lastName ?: "")
                    }
                }
                ProfileRow(getLocalizedString(R.string.fragment_profile_name), name)
            }
    }

    /**
     * Phone row values go through formatPhoneNumber, so a number that cannot be parsed is shown
     * exactly as stored.
     */
    private fun buildPhoneNumberRow(): ProfileRow? {
        val study = studyRepository.study
        return if (study == null || study.displayConfig?.showAccountMobile != true) null else
            userRepository.getCurrentUser()?.let { user ->
                user.mobile?.let { mobile ->
                    ProfileRow(
                        getLocalizedString(R.string.fragment_profile_phone),
                        formatPhoneNumber(mobile))
                }
            }
    }

    /**
     * Subject ID lookup differs from email. When a current user exists, only its getSubjectId() is
     * consulted, with no fallback to the public user. The public user is read only when there is
     * no current user at all.
     */
    private fun buildSubjectIdRow(): ProfileRow? {
        val study = studyRepository.study
        return if (study == null || study.displayConfig?.showAccountSubjectNumber != true) null else {
            if (userRepository.getCurrentUser() != null) {
                // current user may or may not have this
                userRepository.getCurrentUser()?.let { user ->
                    user.getSubjectId()?.let { id ->
                        ProfileRow(getLocalizedString(R.string.fragment_profile_subject_id), id)
                    }
                }
            } else {
                // public user may or may not have this
                userRepository.getPublicUser()?.let { user ->
                    user.subjectId?.let { id ->
                        ProfileRow(getLocalizedString(R.string.fragment_profile_subject_id), id)
                    }
                }
            }
        }
    }

    /**
     * Time zone is shown as the raw tz string from the current user, with no formatting.
     */
    private fun buildTzRow(): ProfileRow? {
        val study = studyRepository.study
        return if (study == null || study.displayConfig?.showAccountTimeZone != true) null else
            userRepository.getCurrentUser()?.let { user ->
                user.tz?.let { tz ->
                    ProfileRow(getLocalizedString(R.string.fragment_profile_timezone), tz)
                }
            }
    }

    /**
     * Username row requires both the showAccountUsername flag and a non-null username on the
     * current user.
     */
    private fun buildUserNameRow(): ProfileRow? {
        val study = studyRepository.study
        return if (study == null || study.displayConfig?.showAccountUsername != true) null else
            userRepository.getCurrentUser()?.let { user ->
                user.username?.let { username ->
                    ProfileRow(getLocalizedString(R.string.fragment_profile_username), username)
                }
            }
    }

    /**
     * Reading this throws IllegalStateException on every access while the repository has no
     * configuration. Callers must only touch it after the study configuration has been loaded.
     */
    val studyConfiguration: StudyConfiguration
        get() {
            return studyRepository.studyConfiguration ?: throw IllegalStateException("studyConfiguration cannot be null.")
        }

    /**
     * An event emitting the user's [ProfileRow]s, which should be displayed and updated by a
     * [Fragment] observing this event.
     */
    val profile = MutableLiveData<List<ProfileRow>>()

    /**
     * Numbers without a leading + and country code are parsed against the device's default country
     * (Locale.getDefault()), not the preferred locale. Parsed numbers are rendered in
     * INTERNATIONAL format, and any NumberParseException returns the input unchanged.
     */
    private fun formatPhoneNumber(number: String): String {
        return try {
            phoneNumberUtil.format(phoneNumberUtil.parse(number, Locale.getDefault().country), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
        } catch (e: NumberParseException) {
            number
        }
    }

    /**
     * Leaves the study, posting the result to [leaveStudySuccess] or [leaveStudyFailure].
     */
    fun leaveStudy() {
        // A null fault from studyRepository.leaveStudy() means success. Any non-null fault is
        // localized and posted to leaveStudyFailure instead.
        viewModelScope.launch {
            val fault = studyRepository.leaveStudy()
            if (fault == null) {
                leaveStudySuccess.postValue(Unit)
            } else {
                postFaultTo(leaveStudyFailure, fault)
            }
        }
    }

    /**
     * Obtains all profile data needed to populate rows in the [profile] event.
     */
    fun loadProfile() {
        // The user is read once here only to decide whether the action rows are added. Each
        // builder re-reads the repository on its own.
        val user = userRepository.getCurrentUser()
        val studyName = preferences.currentStudyName

        // Call order below is display order: subject ID, username, name, email, phone, date of
        // birth, gender, time zone, locale, then the language selector and the action rows.
        val rows = mutableListOf<ProfileRow>()

        buildSubjectIdRow()?.let { row: ProfileRow ->
            rows.add(row)
        }

        buildUserNameRow()?.let { row: ProfileRow ->
            rows.add(row)
        }
        buildNameRow()?.let { row: ProfileRow ->
            rows.add(row)
        }
        buildEmailRow()?.let { row: ProfileRow ->
            rows.add(row)
        }
        buildPhoneNumberRow()?.let { row: ProfileRow ->
            rows.add(row)
        }
        buildDobRow()?.let { row: ProfileRow ->
            rows.add(row)
        }
        buildGenderRow()?.let { row: ProfileRow ->
            rows.add(row)
        }
        buildTzRow()?.let { row: ProfileRow ->
            rows.add(row)
        }
        buildLocaleRow()?.let { row: ProfileRow ->
            rows.add(row)
        }

        // The row title is the preferred locale's language name written in that same language,
        // capitalized; for a French preference this is "Français". It is empty when no locale is
        // preferred. The localized "language" label goes in the second slot, and a click fires
        // changeLanguage.
        if (preferences.displayLanguageSelector) {
            rows.add(ProfileRow(
                (preferences.preferredLocale?.toLocale()?.let { it.getDisplayLanguage(it) }?.capitalize() ?: ""),
                getLocalizedString(R.string.fragment_profile_language),
                R.drawable.ic_globe,
                { changeLanguage.value = Unit }))
        }

        // Only a current user gets the signed consents, leave study and logout rows. A public-only
        // session has none.
        if (user != null) {
            // These rows have a null value and an icon. Their lambdas set the event value directly
            // when clicked instead of posting it.
            rows.add(ProfileRow(getLocalizedString(R.string.fragment_profile_documents), null, R.drawable.ic_document, { documents.value = Unit }))
            rows.add(ProfileRow(getLocalizedString(R.string.fragment_profile_leave_study), null, R.drawable.ic_business, { leave.value = Unit }))
            rows.add(ProfileRow(getLocalizedString(R.string.fragment_profile_logout), null, R.drawable.ic_signout, { logout.value = Unit }))
        }
        // Posts a freshly built list, so calling loadProfile again replaces every row rather than
        // merging with the previous ones.
        profile.postValue(rows)
    }

    /**
     * Logs out, posting the result to [logoutSuccess] or [logoutFailure].
     */
    fun logout() {
        viewModelScope.launch {
            // Only on a null fault is the site locale check reset. This happens before
            // logoutSuccess is posted, so observers that react to the logout already see the
            // cleared state.
            val fault = userRepository.logout()
            if (fault == null) {
                userRepository.resetSiteLocaleCheck()
                logoutSuccess.postValue(Unit)
            } else {
                postFaultTo(logoutFailure, fault)
            }
        }
    }

    /**
     * The fault is localized with the preferred locale read at the moment of failure, so both
     * failure events always carry localized faults.
     */
    private fun postFaultTo(liveEvent: SingleLiveEvent<Fault>, fault: Fault) =
        liveEvent.postValue(localizationHelper.localizeFault(fault, preferences.preferredLocale))

    /**
     * Obtains a localized string for [stringId].
     */
    fun getLocalizedString(@StringRes stringId: Int): String =
        context.getLocalizedString(preferences.preferredLocale, stringId)

    /**
     * Obtains a localized string for [stringId] with formatting [formatArgs].
     */
    fun getLocalizedString(@StringRes stringId: Int, vararg formatArgs: Any): String =
        context.getLocalizedString(preferences.preferredLocale, stringId, *formatArgs)
}
